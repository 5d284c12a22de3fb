/*
 * Runs TaiShinInterface against a fresh Derby database for each test. insertTransaction stores a
 * row with IS_VALID N, updateStatusByOrderNo records a gateway answer, and getTrxValid reads the
 * row back into a ResponseTaiShin. The tests fix when IS_VALID becomes Y and that it then stays Y,
 * that the read copies the type, payment method and instalment fields, and that statements are
 * closed and SQL errors are thrown.
 */
package com.cynonor.ts.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynonor.ts.TestDatabase;
import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.model.PaymentTaiShin;
import com.cynonor.ts.model.ResponseTaiShin;

import java.sql.Connection;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaiShinInterfaceTest {

	private final TaiShinInterface db = new TaiShinInterface();

	/**
	 * Sets only order, error code and status, the fields on which validity depends.
	 */
	private static ResponseTaiShin response(String orderId, String code, String status) {
		ResponseTaiShin res = new ResponseTaiShin();
		res.setOrderId(orderId);
		res.setErrorCode(code);
		res.setStatus(status);
		return res;
	}

	/**
	 * getTrxValid looks the row up by the response's orderId.
	 */
	private static ResponseTaiShin stored(TaiShinInterface db, Connection conn, String orderId) {
		ResponseTaiShin res = new ResponseTaiShin();
		res.setOrderId(orderId);
		return db.getTrxValid(conn, res);
	}

	@Test
	void insertWritesNotValidAndGetTrxValidReadsTheRowBack() throws Exception {
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			PaymentTaiShin pay = new PaymentTaiShin();
			pay.setOrderId("A1");
			pay.setTrxType("1");
			pay.setCurrency(CommonConstants.CURRENCY_CODE_TAIWAN);
			pay.setAmount(30000);
			pay.setTsPaymentMethod(CommonConstants.PARAM_PAY_TYPE_UNION_PAY);
			assertEquals(1, db.insertTransaction(conn, pay));
			assertEquals("N", TestDatabase.isValid(conn, "A1"));

			ResponseTaiShin res = response("A1", "00", CommonConstants.STATUS_CAPTURE);
			res.setPayDate(new Date());
			res.setInstallOrderId("I1");
			res.setInstallPeriod(3);
			// Amounts with cents check that instalment figures come back without losing decimals.
			res.setInstallDownPay(100.02);
			res.setInstallPay(99.99);
			assertEquals(1, db.updateStatusByOrderNo(conn, res));

			ResponseTaiShin read = stored(db, conn, "A1");
			assertTrue(read.isValid());
			assertEquals("1", read.getTrxType());
			assertEquals(CommonConstants.PARAM_PAY_TYPE_UNION_PAY, read.getTsPaymentMethod());
			assertEquals("I1", read.getInstallOrderId());
			assertEquals(3, read.getInstallPeriod());
			assertEquals(100.02, read.getInstallDownPay());
			assertEquals(99.99, read.getInstallPay());
		}
	}

	@Test
	void updateStoresYOnlyForSuccessWithASuccessStatusAndNeverTurnsYBack() throws Exception {
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			PaymentTaiShin pay = new PaymentTaiShin();
			pay.setOrderId("B1");
			db.insertTransaction(conn, pay);

			// Code 00 with status 01 stays N, and so does an authorised status with code 05: Y
			// needs both code 00 and a qualifying status.
			assertEquals(1, db.updateStatusByOrderNo(conn, response("B1", "00", "01")));
			assertEquals("N", TestDatabase.isValid(conn, "B1"));
			assertEquals(1, db.updateStatusByOrderNo(conn, response("B1", "05", CommonConstants.STATUS_AUTHORIZED)));
			assertEquals("N", TestDatabase.isValid(conn, "B1"));
			assertFalse(stored(db, conn, "B1").isValid());

			assertEquals(1, db.updateStatusByOrderNo(conn, response("B1", "00", CommonConstants.STATUS_AUTHORIZED)));
			assertEquals("Y", TestDatabase.isValid(conn, "B1"));
			// Once the row holds Y, an answer that would set N updates no rows (count 0), so a
			// later failing answer cannot clear it.
			assertEquals(0, db.updateStatusByOrderNo(conn, response("B1", "05", "01")));
			assertEquals("Y", TestDatabase.isValid(conn, "B1"));
		}
	}

	@Test
	void insertAndGetTrxValidCloseTheirStatementsAndAFailedUpdateThrows() throws Exception {
		List<Statement> opened = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(TestDatabase.create())) {
			// The dynamic proxy forwards every call to the real connection and records each
			// Statement it returns, so the test can check afterwards that they were closed.
			Connection tracked = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
				Object result = method.invoke(conn, args);
				if (result instanceof Statement) {
					opened.add((Statement) result);
				}
				return result;
			});
			PaymentTaiShin pay = new PaymentTaiShin();
			pay.setOrderId("D1");
			db.insertTransaction(tracked, pay);
			stored(db, tracked, "D1");
			// One statement for the insert and one for the read.
			assertEquals(2, opened.size());
			for (Statement stmt : opened) {
				assertTrue(stmt.isClosed());
			}

			// Closing the connection first forces the update to fail, and it must throw
			// SQLException instead of returning a count.
			conn.close();
			assertThrows(SQLException.class, () -> db.updateStatusByOrderNo(conn, response("D1", "00", CommonConstants.STATUS_AUTHORIZED)));
		}
	}
}
