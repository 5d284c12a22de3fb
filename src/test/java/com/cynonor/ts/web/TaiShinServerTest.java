/*
 * Drives the full web flow over real HTTP, with one embedded Tomcat on a free port, one in-memory
 * database and the GatewayStub from TestGateway, all shared by every test. The tests follow /pay
 * through the stub's page back to /result, call /result for an unpaid order, post gateway-style
 * JSON to /result, ask about an order the stub never saw, and check that stopping and destroying a
 * server ends its RefreshSslConfigThread.
 */
package com.cynonor.ts.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynonor.ts.TestDatabase;
import com.cynonor.ts.TestGateway;
import com.cynonor.ts.dao.TaiShinInterface;
import com.cynonor.ts.model.PaymentTaiShin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tspg.GatewayStub;

class TaiShinServerTest {

	private static final GatewayStub STUB = TestGateway.STUB;
	private static String jdbcURL;
	private static Tomcat tomcat;
	private static String base;

	/**
	 * Runs once for the class, so the tests share one database and each uses its own order ID, S1
	 * through S4.
	 */
	@BeforeAll
	static void start() throws Exception {
		jdbcURL = TestDatabase.create();
		tomcat = TaiShinServer.start(0, jdbcURL);
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
	}

	/**
	 * follow decides whether HttpURLConnection follows redirects by itself, such as the 302 from
	 * /pay.
	 */
	private static HttpURLConnection post(String path, String contentType, String body, boolean follow) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setInstanceFollowRedirects(follow);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static JsonObject json(HttpURLConnection conn) throws Exception {
		assertEquals(200, conn.getResponseCode());
		return JsonParser.parseString(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/**
	 * Sends a form POST to /pay with pay_type 1 and this server's /result as post_back_url; when
	 * redirects are followed, the chain passes through the stub's page and ends at /result.
	 */
	private static HttpURLConnection pay(String orderId, boolean follow) throws Exception {
		return post("/pay", "application/x-www-form-urlencoded", "order_no=" + orderId
				+ "&amount=150000&currency=NTD&pay_type=1&post_back_url=" + base + "/result", follow);
	}

	/**
	 * Asserts that the order's row exists and returns the result set positioned on it.
	 */
	private static ResultSet row(Connection conn, String orderId) throws Exception {
		PreparedStatement stmt = conn.prepareStatement("SELECT IS_VALID, PAY_DATE, TRAN_ID FROM TSPG_INTERFACE WHERE ORDER_ID = ?");
		stmt.setString(1, orderId);
		ResultSet rs = stmt.executeQuery();
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void payThroughThePaymentPageAndBackToResultMakesTheOrderValid() throws Exception {
		// Following the redirects ends at /result, whose JSON carries the valid flag.
		assertTrue(json(pay("S1", true)).get("valid").getAsBoolean());
		try (Connection db = DriverManager.getConnection(jdbcURL)) {
			ResultSet rs = row(db, "S1");
			assertEquals("Y", rs.getString("IS_VALID"));
			assertNotNull(rs.getTimestamp("PAY_DATE"));
			assertEquals(STUB.getOrder("S1").get("tran_id").getAsString(), rs.getString("TRAN_ID"));
		}
		// A second /pay for the same order gets no page, so the answer is 502.
		assertEquals(502, pay("S1", false).getResponseCode());
	}

	@Test
	void resultForAnUnpaidOrderIsNotValid() throws Exception {
		assertEquals(302, pay("S2", false).getResponseCode());
		// A GET with ret_code 00 in the query is not enough: the order was never taken through the
		// stub's page, so it stays N.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/result?order_no=S2&ret_code=00&ret_msg=OK").openConnection();
		assertFalse(json(conn).get("valid").getAsBoolean());
		try (Connection db = DriverManager.getConnection(jdbcURL)) {
			assertEquals("N", TestDatabase.isValid(db, "S2"));
		}
	}

	@Test
	void theGatewaysJsonCallToResultTakesTheServerBranch() throws Exception {
		// Only the page is visited, and the browser return is not followed, so the result that
		// follows comes in through the JSON branch alone.
		HttpURLConnection page = (HttpURLConnection) new URL(pay("S3", false).getHeaderField("Location")).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// A body shaped like the gateway's server call: tx_type plus a params object holding
		// order_no, ret_code and ret_msg.
		JsonObject answer = json(post("/result", "application/json",
				"{\"tx_type\":1,\"params\":{\"order_no\":\"S3\",\"ret_code\":\"00\",\"ret_msg\":\"OK\"}}", false));
		assertEquals("S3", answer.get("order_no").getAsString());
		assertTrue(answer.get("valid").getAsBoolean());
	}

	@Test
	void resultForAnOrderTheGatewayLostQueuesAnEmail() throws Exception {
		try (Connection db = DriverManager.getConnection(jdbcURL); Statement stmt = db.createStatement()) {
			// Inserted straight into the table without /pay, so the stub never hears of S4;
			// /result then answers -323 and queues an email about the order.
			PaymentTaiShin lost = new PaymentTaiShin();
			lost.setOrderId("S4");
			lost.setTsPaymentMethod(1);
			new TaiShinInterface().insertTransaction(db, lost);
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/result?order_no=S4&ret_code=00&ret_msg=OK").openConnection();
			assertEquals("-323", json(conn).get("errorCode").getAsString());
			ResultSet rs = stmt.executeQuery("SELECT SUBJECT FROM SEND_EMAIL");
			assertTrue(rs.next());
			assertEquals("TSPG (-323) : OrderID[S4]", rs.getString(1));
		}
	}

	@Test
	void destroyingTheServerEndsItsSslRefresher() throws Exception {
		// Threads that existed before start are left out, so only the new server's refresher is
		// found.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Tomcat other = TaiShinServer.start(0, jdbcURL);
		Thread refresher = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("RefreshSslConfigThread")).findFirst().get();
		assertTrue(refresher.isDaemon());
		other.stop();
		other.destroy();
		// The 5-second limit keeps the test from hanging if the thread never ends.
		refresher.join(5000);
		assertFalse(refresher.isAlive());
	}
}
