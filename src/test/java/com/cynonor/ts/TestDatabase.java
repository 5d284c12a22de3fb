/*
 * Test helper that builds a separate in-memory Derby database on each call and reads an order's
 * validity flag. create runs schema.sql one statement at a time, so every caller starts from a
 * freshly built schema.
 */
package com.cynonor.ts;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new Derby database in memory, loaded from schema.sql.
 */
public class TestDatabase {

	private static final AtomicInteger COUNT = new AtomicInteger();

	public static String create() throws Exception {
		// The counter gives each call a new name (tspg1, tspg2, and so on), so databases in one
		// JVM never share state.
		String url = "jdbc:derby:memory:tspg" + COUNT.incrementAndGet();
		String schema;
		try (InputStream in = TestDatabase.class.getResourceAsStream("/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection conn = DriverManager.getConnection(url + ";create=true"); Statement stmt = conn.createStatement()) {
			// The script is split on every semicolon, so no statement may contain one inside a
			// literal; blank pieces, such as the one after the last semicolon, are skipped.
			for (String sql : schema.split(";")) {
				if (!sql.isBlank()) {
					stmt.execute(sql);
				}
			}
		}
		return url;
	}

	public static String isValid(Connection conn, String orderId) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT IS_VALID FROM TSPG_INTERFACE WHERE ORDER_ID = ?")) {
			stmt.setString(1, orderId);
			ResultSet rs = stmt.executeQuery();
			// Returns null when the order has no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
