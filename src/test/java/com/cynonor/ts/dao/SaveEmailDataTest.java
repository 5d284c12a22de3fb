/*
 * Checks that saveEmail writes exactly one SEND_EMAIL row, using key 1 from the fresh database,
 * with a subject naming the order and a body holding a Java-serialized String built from the
 * configured regen URL.
 */
package com.cynonor.ts.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynonor.ts.TestDatabase;
import com.cynonor.ts.TestGateway;
import com.cynonor.ts.common.CommonProperties;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SaveEmailDataTest {

	@Test
	void saveEmailQueuesTheRegenLinkUnderTheNextKey() throws Exception {
		CommonProperties prop = TestGateway.properties();
		try (Connection conn = DriverManager.getConnection(TestDatabase.create()); Statement stmt = conn.createStatement()) {
			new SaveEmailData().saveEmail(conn, "123", prop);
			ResultSet rs = stmt.executeQuery("SELECT EMAIL_REF_NO, SUBJECT, BODY FROM SEND_EMAIL");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("TSPG (-323) : OrderID[123]", rs.getString(2));
			// BODY holds a serialized object, so it is read back with ObjectInputStream and not as
			// text.
			try (ObjectInputStream in = new ObjectInputStream(rs.getBinaryStream(3))) {
				assertEquals(prop.getEmailRegenURL() + "?order_no=XX123", in.readObject());
			}
			// One call queues exactly one email.
			assertFalse(rs.next());
		}
	}
}
