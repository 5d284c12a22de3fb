package com.cynonor.ts.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The body of the NEXT_KEY stored procedure (schema.sql), run inside the database.
 */
public class NextKey {

	/**
	 * Reserves keyCount keys for the table in KEY_TABLE and returns the first of them in firstKey[0].
	 */
	public static void nextKey(String tableName, int keyCount, int[] firstKey) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:default:connection");
		
		try (PreparedStatement updateStmt = conn.prepareStatement("UPDATE KEY_TABLE SET LAST_KEY = LAST_KEY + ? WHERE TABLE_NAME = ?");
				PreparedStatement selectStmt = conn.prepareStatement("SELECT LAST_KEY FROM KEY_TABLE WHERE TABLE_NAME = ?")) {
			updateStmt.setInt(1, keyCount);
			updateStmt.setString(2, tableName);
			if (updateStmt.executeUpdate() == 0) {
				throw new SQLException(new StringBuilder("No key for table[").append(tableName).append("]").toString());
			}
			
			selectStmt.setString(1, tableName);
			try (ResultSet rs = selectStmt.executeQuery()) {
				rs.next();
				firstKey[0] = rs.getInt(1) - keyCount + 1;
			}
		} catch (SQLException e) {
			throw e;
		}
	}
}
