/*
 * Starts card or UnionPay payments with the gateway and reconciles their results. getURL records
 * the order, posts an auth request built from shared header fields and the PaymentTaiShin params
 * to the URL for the pay type, and returns the hosted page URL from the reply. updateTransaction
 * parses the browser or server return. The private queryStatus then checks that result against the
 * stored transaction and, when it is not valid, calls the public queryStatus to ask the gateway,
 * then updates the row or saves email data. Each call builds its own properties, Gson and
 * HttpManager, and the caller supplies the Connection.
 */
package com.cynonor.ts.service;

import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.common.CommonProperties;
import com.cynonor.ts.dao.SaveEmailData;
import com.cynonor.ts.dao.TaiShinInterface;
import com.cynonor.ts.model.PaymentTaiShin;
import com.cynonor.ts.model.RequestTaiShin;
import com.cynonor.ts.model.ResponseTaiShin;
import com.cynonor.ts.utils.CommonUtil;
import com.cynonor.ts.utils.HttpManager;
import com.google.gson.Gson;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class TaiShinService {
	
	/**
	 * Keys of the gateway's JSON fields and browser callback parameters; updateTransaction and
	 * getResponseTaiShinFromJson look values up by these names.
	 */
	private static final String PARAM_NAME_RESPONSE_CODE = "ret_code";
	private static final String PARAM_NAME_RESPONSE_MESSAGE = "ret_msg";
	private static final String PARAM_NAME_TRX_TYPE = "tx_type";
	private static final String PARAM_NAME_ORDER_ID = "order_no";
	private static final String PARAM_NAME_AUTHORIZED_CODE = "auth_id_resp";
	private static final String PARAM_NAME_TS_TRANSACTION_ID = "rrn";
	private static final String PARAM_NAME_UP_TRANSACTION_ID= "qid";
	private static final String PARAM_NAME_ORDER_STATUS = "order_status";
	private static final String PARAM_NAME_PAY_DATE = "purchase_date";
	private static final String PARAM_NAME_INSTALL_ORDER_NO = "install_order_no";
	private static final String PARAM_NAME_INSTALL_PERIOD = "install_period";
	private static final String PARAM_NAME_INSTALL_DOWN_PAY = "install_down_pay";
	private static final String PARAM_NAME_INSTALL_PAY = "install_pay";
	
	/**
	 * Returns the reply's hpp_url, or null when the gateway sends no body or a ret_code other than
	 * success; exceptions are logged and rethrown.
	 */
	public String getURL(Connection conn, PaymentTaiShin bean) throws Exception {
		String url = null;
		
		CommonProperties prop = null;
		Gson gson = new Gson();
		RequestTaiShin requestBean = null;
		Map<String,String> responseMap = null;
		String paymentURL = null;
		HttpManager httpManager = null;
		String responseString = null;
		
		try {
			prop = new CommonProperties();
			// The transaction is recorded before the request is built or sent, so it is stored
			// even when the gateway call later fails.
			new TaiShinInterface().insertTransaction(conn, bean);
			httpManager = new HttpManager();
			
			requestBean = getDefaultRequestTaiShin(prop);
			
			requestBean.setTxType(CommonConstants.TS_TRANSACTION_TYPE_AUTH);
			requestBean.setPayType(bean.getTsPaymentMethod());
			
			//Payment URL depends on payment method (1: credit card, 2: UnionPay)
			if (requestBean.getPayType() == CommonConstants.PARAM_PAY_TYPE_CREDIT_CARD) {
				
				paymentURL = prop.getPaymentURLCreditCard();
				
			} else if (requestBean.getPayType() == CommonConstants.PARAM_PAY_TYPE_UNION_PAY) {
				
				paymentURL = prop.getPaymentURLUnionPay();
				
				// UnionPay requests always take the configured timeout. A cardholder IP supplied
				// by the caller is kept, and only an empty one is replaced by the configured IP.
				bean.setOrderTimeoutInMinute(prop.getUnionPayTimeoutInMinute());
				
				if (CommonUtil.isEmpty(bean.getCardHolderIP())) {
					bean.setCardHolderIP(prop.getUnionPayCardHolderIP());
				}
				
			}
			
			// Attached after the UnionPay adjustments so the overwritten timeout and IP are part
			// of the serialized request.
			requestBean.setParams(bean);
			
			System.out.println("TS - Payment[" + gson.toJson(requestBean) + "]");
			responseString = httpManager.httpPost(paymentURL, gson.toJson(requestBean), prop);
			
			System.out.println(new StringBuilder("responseString[").append(responseString).append("].").toString());
			
			if (responseString != null) {
				// Gson decodes the reply object into a Map, and its nested params object comes
				// back as another map, from which ret_code and hpp_url are read.
				responseMap = (Map<String, String>) gson.fromJson(responseString, Map.class).get("params");
				
				if (responseMap.get(PARAM_NAME_RESPONSE_CODE).equalsIgnoreCase(CommonConstants.RESPONSE_CODE_SUCCESS)) {
					url = responseMap.get("hpp_url");
				}
			}

		} catch (Exception ex) {
			System.err.println(ex);
			throw ex;
		}
		
		System.out.println(new StringBuilder("URL[").append(url).append("]").toString());
		return url;
	}
	
	/**
	 * A request carrying order_no as a parameter is treated as the browser redirect and read from
	 * its parameters; otherwise the body is read as the gateway's JSON. Either way the parsed
	 * result goes through the private queryStatus, which reconciles it with the stored
	 * transaction.
	 */
	public ResponseTaiShin updateTransaction(Connection conn, HttpServletRequest request) throws Exception {
		ResponseTaiShin res = null;
		TaiShinInterface db = null;
		
		try {
			res = new ResponseTaiShin();
			db = new TaiShinInterface();
			System.out.println(new StringBuilder("Front OrderID[").append(request.getParameter(PARAM_NAME_ORDER_ID)).append("]. Method[").append(request.getMethod()).append("]").toString());
			
			if (!CommonUtil.isEmpty(request.getParameter(PARAM_NAME_ORDER_ID))) { //From Browser
				System.out.println(new StringBuilder("TS post_back_url[").append(request.getQueryString()).append("]").toString());
				res.setOrderId(request.getParameter(PARAM_NAME_ORDER_ID));
				res.setErrorCode(request.getParameter(PARAM_NAME_RESPONSE_CODE));
				res.setErrorDesc(request.getParameter(PARAM_NAME_RESPONSE_MESSAGE));
				
			} else { //From Server
				
				res = getResponseTaiShinFromJson(request.getReader().lines().collect(Collectors.joining()), res);

			}
			
			res = queryStatus(db, conn, res);
			
			System.out.println(new StringBuilder("ResponseTaiShin[").append(new Gson().toJson(res)).append("]").toString());

		} catch (Exception ex) {
			System.err.println(ex);
			throw ex;
		}
		
		return res;
	}
	
	/**
	 * The query carries only the order id and the with-details result flag. It is sent to the
	 * query URL for res's payment method, and the reply is parsed into a fresh ResponseTaiShin.
	 */
	public ResponseTaiShin queryStatus(ResponseTaiShin res) throws Exception {
		ResponseTaiShin resQuery = new ResponseTaiShin();
		String queryURL = null;
		Gson gson = new Gson();
		CommonProperties prop = new CommonProperties();
		PaymentTaiShin bean = new PaymentTaiShin();
		String responseTaiShinJson = null;
		
		RequestTaiShin requestBean = getDefaultRequestTaiShin(prop);
		requestBean.setTxType(CommonConstants.TS_TRANSACTION_TYPE_QUERY);
		requestBean.setPayType(res.getTsPaymentMethod());
		
		bean.setOrderId(res.getOrderId());
		bean.setResultFlag(CommonConstants.PARAM_RESULT_FLAG_WITH_DETAILS);
		
		requestBean.setParams(bean);
		
		if (requestBean.getPayType() == CommonConstants.PARAM_PAY_TYPE_CREDIT_CARD) {
			queryURL = prop.getQueryURLCreditCard();
		} else if (requestBean.getPayType() == CommonConstants.PARAM_PAY_TYPE_UNION_PAY) {
			queryURL = prop.getQueryURLUnionPay();
		}
		
		responseTaiShinJson = new HttpManager().httpPost(queryURL, gson.toJson(requestBean), prop);
		
		resQuery = getResponseTaiShinFromJson(responseTaiShinJson, resQuery);
		
		System.out.println(new StringBuilder("Query Status[").append(gson.toJson(resQuery)).append("]").toString());
		return resQuery;
	}
	
	/**
	 * Fills the header fields that every outgoing request shares, all read from properties;
	 * callers then set the transaction type, pay type and params.
	 */
	private RequestTaiShin getDefaultRequestTaiShin(CommonProperties prop) throws Exception {
		RequestTaiShin requestBean = new RequestTaiShin();
		
		requestBean.setSender(prop.getSender());
		requestBean.setVersion(prop.getVersion());
		requestBean.setMerchantId(prop.getMerchantId());
		requestBean.setTerminalId(prop.getTerminalId());
		
		return requestBean;
	}
	
	private ResponseTaiShin getResponseTaiShinFromJson(String jsonString, ResponseTaiShin res) throws ParseException {
		Gson gson = new Gson();
		
		Map<String, Object> mainMap = null;
		Map<String, String> paramsMap = null;
		
		System.out.println(new StringBuilder("TS result_url[").append(jsonString).append("]").toString());
		// When tx_type arrives as a JSON number Gson yields a Double, so 7 becomes 7.0. The type
		// check below therefore uses contains, and "7.0" still matches the query type.
		mainMap = gson.fromJson(jsonString, HashMap.class);
		// The params object is serialized back to JSON and parsed again so it comes out as its own
		// HashMap.
		paramsMap = gson.fromJson( gson.toJson(mainMap.get("params")) , HashMap.class);

		//Transaction type 7 is a status query
		if (mainMap.get(PARAM_NAME_TRX_TYPE).toString().contains(String.valueOf(CommonConstants.TS_TRANSACTION_TYPE_QUERY))) {
			if (paramsMap.get(PARAM_NAME_TS_TRANSACTION_ID) != null) {
				res.setTranId(paramsMap.get(PARAM_NAME_TS_TRANSACTION_ID).toString());
			}
			
			// When both ids are present, the UnionPay qid overrides the rrn already stored as the
			// transaction id.
			if (paramsMap.get(PARAM_NAME_UP_TRANSACTION_ID) != null) {
				res.setTranId(paramsMap.get(PARAM_NAME_UP_TRANSACTION_ID).toString());
			}
			
			if (paramsMap.get(PARAM_NAME_RESPONSE_CODE) != null) {
				res.setErrorCode(paramsMap.get(PARAM_NAME_RESPONSE_CODE));
			}
			
			if (paramsMap.get(PARAM_NAME_RESPONSE_MESSAGE) != null) {
				res.setErrorDesc(paramsMap.get(PARAM_NAME_RESPONSE_MESSAGE).toString());
			}
			
			// Approval code, status, pay date and installment fields are copied only for a
			// successful query; a failed one leaves them unset on res.
			if (res.getErrorCode().equalsIgnoreCase(CommonConstants.RESPONSE_CODE_SUCCESS)) {
				if (paramsMap.get(PARAM_NAME_AUTHORIZED_CODE) != null) {
					res.setAppCode(paramsMap.get(PARAM_NAME_AUTHORIZED_CODE).toString());
				}
				
				if (paramsMap.get(PARAM_NAME_ORDER_STATUS) != null) {
					res.setStatus(paramsMap.get(PARAM_NAME_ORDER_STATUS));
				}
				
				if (paramsMap.get(PARAM_NAME_PAY_DATE) != null) {
					// The pay date text must match this pattern, or parse throws a ParseException
					// that propagates to the caller.
					res.setPayDate(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(paramsMap.get(PARAM_NAME_PAY_DATE)));
				}
				
				if (paramsMap.get(PARAM_NAME_INSTALL_ORDER_NO) != null) {
					res.setInstallOrderId(paramsMap.get(PARAM_NAME_INSTALL_ORDER_NO));
				}
				
				if (paramsMap.get(PARAM_NAME_INSTALL_PERIOD) != null) {
					res.setInstallPeriod(Integer.parseInt(paramsMap.get(PARAM_NAME_INSTALL_PERIOD)));
				}
				
				if (paramsMap.get(PARAM_NAME_INSTALL_DOWN_PAY) != null) {
					res.setInstallDownPay(CommonUtil.convertCent2Dollar(paramsMap.get(PARAM_NAME_INSTALL_DOWN_PAY)));
				}
				
				if (paramsMap.get(PARAM_NAME_INSTALL_PAY) != null) {
					res.setInstallPay(CommonUtil.convertCent2Dollar(paramsMap.get(PARAM_NAME_INSTALL_PAY)));
				}
				
			}
			
		} else {
			// Replies that are not queries, such as the body posted to updateTransaction, set only
			// the order id, ret_code and ret_msg.
			res.setOrderId(paramsMap.get(PARAM_NAME_ORDER_ID).toString());
			res.setErrorCode(paramsMap.get(PARAM_NAME_RESPONSE_CODE).toString());
			res.setErrorDesc(paramsMap.get(PARAM_NAME_RESPONSE_MESSAGE).toString());
		}
		
		return res;
	}
	
	/**
	 * The result of getTrxValid replaces res. Only when it is not valid is the gateway queried and
	 * the stored status updated, after which the transaction is read again.
	 */
	private ResponseTaiShin queryStatus(TaiShinInterface db, Connection conn, ResponseTaiShin res) throws Exception {
		ResponseTaiShin resQuery = null;
		CommonProperties prop = null;
		
		res = db.getTrxValid(conn, res);
		System.out.println(new StringBuilder("res[").append(res.getErrorCode()).append("]").toString());

		if (res.isValid() == false) { //QueryStatus again
			resQuery = queryStatus(res);
			System.out.println(new StringBuilder("resQuery[").append(resQuery.getErrorCode()).append("]").toString());
			System.out.println(new StringBuilder("res[").append(res.getErrorCode()).append("]").toString());

			// The gateway has no record of the order. A callback that reported success triggers
			// only the optional email, and the query result, with the callback's order id, becomes
			// the object re-read below. A failed callback is written as it is.
			if (resQuery.getErrorCode().equalsIgnoreCase(CommonConstants.RESPONSE_CODE_TRANSACTION_NOT_EXIST)) {
				if (res.getErrorCode().equalsIgnoreCase(CommonConstants.RESPONSE_CODE_SUCCESS)) {
					prop = new CommonProperties();
					System.out.println(new StringBuilder("getEmailSent[").append(prop.getEmailSent()).append("]").toString());
					if (prop.getEmailSent() == true) {
						new SaveEmailData().saveEmail(conn, res.getOrderId(), prop);
					}
					resQuery.setOrderId(res.getOrderId());
					res = resQuery;
				} else {
					db.updateStatusByOrderNo(conn, res);
				}
			} else {
				// The gateway knows the order, so its status is stored, keeping the callback's
				// order id and error description.
				resQuery.setOrderId(res.getOrderId());
				resQuery.setErrorDesc(res.getErrorDesc());
				db.updateStatusByOrderNo(conn, resQuery);
			}
			
			// Re-read so the returned object reflects the database after any update.
			res = db.getTrxValid(conn, res);
		}
		
		return res;
	}
}
