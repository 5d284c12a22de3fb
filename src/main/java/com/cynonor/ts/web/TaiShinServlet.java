/*
 * Handles the two payment routes. pay copies the form parameters into a PaymentTaiShin, marks it
 * as an authorisation and asks TaiShinService.getURL for the gateway page, then redirects there or
 * answers 502 when no URL comes back. result passes the request to
 * TaiShinService.updateTransaction and writes the returned ResponseTaiShin as JSON. Each request
 * opens and closes its own JDBC connection from the stored URL, and every failure is rethrown as a
 * ServletException.
 */
package com.cynonor.ts.web;

import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.model.PaymentTaiShin;
import com.cynonor.ts.model.ResponseTaiShin;
import com.cynonor.ts.service.TaiShinService;
import com.cynonor.ts.utils.CommonUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST /pay sends the customer to the gateway's payment page; GET and POST /result take the
 * gateway's answer back.
 */
public class TaiShinServlet extends HttpServlet {

	private final String jdbcURL;

	public TaiShinServlet(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is served only on /result; a GET on /pay falls through to HttpServlet's default
		// handling, which rejects the method.
		if (request.getServletPath().equals("/result")) {
			result(request, response);
		} else {
			super.doGet(request, response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Every POST path other than /pay is handled as /result; those are the only two paths
		// mapped to this servlet.
		if (request.getServletPath().equals("/pay")) {
			pay(request, response);
		} else {
			result(request, response);
		}
	}

	private void pay(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PaymentTaiShin bean = new PaymentTaiShin();
		String url = null;
		
		try (Connection conn = DriverManager.getConnection(jdbcURL)) {
			bean.setOrderId(request.getParameter("order_no"));
			// A missing or non-numeric amount or pay_type throws at this point and becomes a
			// ServletException, so no order is recorded or sent.
			bean.setAmount(Double.parseDouble(request.getParameter("amount")));
			bean.setCurrency(request.getParameter("currency"));
			bean.setDescription(request.getParameter("order_desc"));
			bean.setLayout(request.getParameter("layout"));
			bean.setCaptFlag(request.getParameter("capt_flag"));
			bean.setResultFlag(request.getParameter("result_flag"));
			bean.setBrowserReturnURL(request.getParameter("post_back_url"));
			bean.setServerReturnURL(request.getParameter("result_url"));
			bean.setCardHolderIP(request.getParameter("cardholder_ip"));
			bean.setInstallPeriod(request.getParameter("install_period"));
			bean.setTsPaymentMethod(Integer.parseInt(request.getParameter("pay_type")));
			// shopper_ref_no is optional; when it is absent or empty, the field is left unset.
			if (!CommonUtil.isEmpty(request.getParameter("shopper_ref_no"))) {
				bean.setShopperRefNo(Integer.parseInt(request.getParameter("shopper_ref_no")));
			}
			bean.setTrxType(String.valueOf(CommonConstants.TS_TRANSACTION_TYPE_AUTH));
			
			url = new TaiShinService().getURL(conn, bean);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
		// As TaiShinServiceTest shows, getURL returns null when the order ID was already recorded,
		// so a repeat request gets 502 instead of a second payment page.
		if (url == null) {
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY, new StringBuilder("No payment page for Order ID[").append(bean.getOrderId()).append("]").toString());
		} else {
			response.sendRedirect(url);
		}
	}

	private void result(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ResponseTaiShin res = null;
		
		try (Connection conn = DriverManager.getConnection(jdbcURL)) {
			res = new TaiShinService().updateTransaction(conn, request);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(new Gson().toJson(res));
	}
}
