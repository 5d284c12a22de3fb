package com.cynonor.ts.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

/**
 * Obtains keys through the NEXT_KEY stored procedure. The caller supplies the connection and
 * remains responsible for closing it.
 */
public class KeyUtil {

	private Connection connection;
	private String tableName;
	private String columnName;
	private int totalKey;
	
	private static final String STORED_PROC_NEXT_KEY = "NEXT_KEY";

	/**
	 * @return the totalKey
	 */
	public int getTotalKey() {
		//Default to 1 if totalKey is not set
		return totalKey == 0 ? 1 : totalKey;
	}

	/**
	 * @param totalKey the totalKey to set
	 */
	public void setTotalKey(int totalKey) {
		this.totalKey = totalKey;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return the connection
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Calls NEXT_KEY(tableName, count, OUT key) and returns the OUT integer. An unset or zero
	 * totalKey is sent as 1.
	 */
	public int getKeysByTableName() throws Exception {		
		CallableStatement callStmt = null;		
		String mySQL = null;
		int nextKey = 0;
		
		try {
			mySQL = new StringBuffer("CALL ").append(STORED_PROC_NEXT_KEY)
					.append("(?, ?, ?)").toString();
	
			callStmt = this.getConnection().prepareCall(mySQL);
			callStmt.setString(1, getTableName());
			callStmt.setInt(2, getTotalKey());
			callStmt.registerOutParameter(3, Types.INTEGER);
			callStmt.execute();
			nextKey = callStmt.getInt(3);
			
		} catch (Exception e) {
			throw e;
			
		} finally{
			// The statement is closed even when the call fails. The connection is left open.
			if (callStmt != null) {				
				callStmt.close();
			}		
		}
		return nextKey;
	}
}
