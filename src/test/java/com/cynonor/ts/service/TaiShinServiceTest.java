/*
 * Runs TaiShinService against a fresh Derby database and the shared GatewayStub from TestGateway.
 * The tests check that getURL records an order and gives a payment page only once, that a
 * PARAM_PAY_TYPE_UNION_PAY request carries the configured timeout and client IP, and that
 * queryStatus answers for an unknown order and for one opened through the stub's page, including
 * the instalment split.
 */
package com.cynonor.ts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynonor.ts.TestDatabase;
import com.cynonor.ts.TestGateway;
import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.model.PaymentTaiShin;
import com.cynonor.ts.model.ResponseTaiShin;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import tspg.GatewayStub;

class TaiShinServiceTest {

	private static final GatewayStub STUB = TestGateway.STUB;
	private final TaiShinService service = new TaiShinService();

	/**
	 * Builds an authorisation at the stub; the browser return URL is never followed in these
	 * tests.
	 */
	static PaymentTaiShin payment(String orderId, int payType) {
		PaymentTaiShin pay = new PaymentTaiShin();
		pay.setOrderId(orderId);
		pay.setTrxType(String.valueOf(CommonConstants.TS_TRANSACTION_TYPE_AUTH));
		pay.setTsPaymentMethod(payType);
		pay.setCurrency(CommonConstants.CURRENCY_CODE_TAIWAN);
		pay.setAmount(100000);
		pay.setBrowserReturnURL("http://127.0.0.1:1/result");
		return pay;
	}

	/**
	 * Sets only the order ID and payment method, which is all that queryStatus is given here.
	 */
	static ResponseTaiShin order(String orderId, int payType) {
		ResponseTaiShin res = new ResponseTaiShin();
		res.setOrderId(orderId);
		res.setTsPaymentMethod(payType);
		return res;
	}

	@Test
	void getURLRecordsTheOrderAndReturnsThePaymentPageOnce() throws Exception {
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			String url = service.getURL(conn, payment("C1", CommonConstants.PARAM_PAY_TYPE_CREDIT_CARD));
			assertTrue(url.startsWith("http://127.0.0.1:" + STUB.getPort() + "/"), url);
			assertEquals("N", TestDatabase.isValid(conn, "C1"));
			// After the first call has recorded C1, asking again for the same order yields null.
			assertNull(service.getURL(conn, payment("C1", CommonConstants.PARAM_PAY_TYPE_CREDIT_CARD)));
		}
	}

	@Test
	void getURLForUnionPaySendsTheSettingsTimeoutAndIP() throws Exception {
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			assertNotNull(service.getURL(conn, payment("U1", CommonConstants.PARAM_PAY_TYPE_UNION_PAY)));
			JsonObject received = STUB.getOrder("U1");
			assertEquals("15", received.get("order_timeout").getAsString());
			assertEquals("127.0.0.1", received.get("cardholder_ip").getAsString());
		}
	}

	@Test
	void queryStatusAnswersUnknownOrdersAndPaidOnes() throws Exception {
		// No database is involved here: Q0 was never sent to the stub, so the stub reports it as
		// missing.
		assertEquals(CommonConstants.RESPONSE_CODE_TRANSACTION_NOT_EXIST,
				service.queryStatus(order("Q0", CommonConstants.PARAM_PAY_TYPE_CREDIT_CARD)).getErrorCode());

		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			PaymentTaiShin pay = payment("Q1", CommonConstants.PARAM_PAY_TYPE_UNION_PAY);
			pay.setInstallPeriod("3");
			// The stub's page answers 302, and the query afterwards finds Q1 authorised.
			HttpURLConnection page = (HttpURLConnection) new URL(service.getURL(conn, pay)).openConnection();
			page.setInstanceFollowRedirects(false);
			assertEquals(302, page.getResponseCode());
		}
		ResponseTaiShin res = service.queryStatus(order("Q1", CommonConstants.PARAM_PAY_TYPE_UNION_PAY));
		JsonObject paid = STUB.getOrder("Q1");
		assertEquals("00", res.getErrorCode());
		assertEquals(CommonConstants.STATUS_AUTHORIZED, res.getStatus());
		assertNotNull(res.getPayDate());
		assertEquals(paid.get("tran_id").getAsString(), res.getTranId());
		assertEquals(paid.get("auth_id_resp").getAsString(), res.getAppCode());
		assertEquals(3, res.getInstallPeriod());
		// For amount 100000 over 3 periods: 333.34 + 333.33 + 333.33 = 1000.00, with the extra
		// cent on the first part.
		assertEquals(333.34, res.getInstallDownPay());
		assertEquals(333.33, res.getInstallPay());
	}
}
