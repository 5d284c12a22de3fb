/*
 * Queues one alert email row for an order in SEND_EMAIL, taking the sender, recipients and
 * regeneration link from CommonProperties. saveEmail first reserves a key through KeyUtil's
 * NEXT_KEY procedure on the caller's connection and then inserts the row with status P. The
 * connection is neither committed nor closed here.
 */
package com.cynonor.ts.dao;

import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.common.CommonProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class SaveEmailData {
		
	public static final String SEND_EMAIL_TABLE = "SEND_EMAIL";

	public void saveEmail(Connection conn, String orderId, CommonProperties prop) throws Exception {	
		PreparedStatement insertStmt = null;
		StringBuilder mySQL = null;
		KeyUtil keyUtil = null;
		int emailRefNo = 0;
		int rowInserted = 0;
		int index = 1;
		
		try {
			//Get next key
			keyUtil = new KeyUtil();
			keyUtil.setConnection(conn);		
			keyUtil.setTableName(SEND_EMAIL_TABLE);	
			// totalKey is left at 0, which KeyUtil's getter turns into 1, so one key is requested;
			// the procedure's output value becomes EMAIL_REF_NO.
			emailRefNo = keyUtil.getKeysByTableName();
			
			// The body is a Java-serialized String, not plain text: for order "A1" it serializes
			// "<regen URL>?order_no=XXA1".
			byte[] body = getBinaryStream(new StringBuilder(prop.getEmailRegenURL()).append("?order_no=XX").append(orderId).toString());
			byte[] attachment = getBinaryStream("");
			
			mySQL = new StringBuilder("INSERT INTO ").append(SEND_EMAIL_TABLE).append(" ");
			mySQL.append("(EMAIL_REF_NO, CREATE_DATETIME, SENDER, RECIPIENT, RECIPIENT_BCC, ");
			mySQL.append("SUBJECT, BODY, ATTACHMENT1, STATUS, TRX_CODE, LOCALE) VALUES ");						
			mySQL.append("(?,CURRENT TIMESTAMP,?,?,?,?,?,?,?,?,?) ");	

			insertStmt = conn.prepareStatement(mySQL.toString());			
			// Parameters are bound in the same order as the column list, with CREATE_DATETIME
			// filled by the database, so index runs from 1 to 10.
			insertStmt.setInt(index++, emailRefNo);		
			insertStmt.setString(index++, prop.getEmailFrom());
			insertStmt.setString(index++, prop.getEmailTo());			
			insertStmt.setString(index++, prop.getEmailCc());
			// For order "A1" the subject reads "TSPG (-323) : OrderID[A1]".
			insertStmt.setString(index++, new StringBuilder("TSPG (")
					.append(CommonConstants.RESPONSE_CODE_TRANSACTION_NOT_EXIST)			
					.append(") : OrderID[").append(orderId).append("]").toString());
			insertStmt.setBinaryStream(index++, new ByteArrayInputStream(body), body.length);			
			insertStmt.setBinaryStream(index++, new ByteArrayInputStream(attachment), attachment.length);			
			insertStmt.setString(index++, "P");
			insertStmt.setString(index++, "00");	//Trx Code
			insertStmt.setString(index++, "en_US");	//Locale			
			rowInserted = insertStmt.executeUpdate();
			
			if (rowInserted == 0) {
				throw new Exception("Error inserting " + SEND_EMAIL_TABLE + " table!");
			}
	
		} catch (Exception e) {
			throw e;
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}
	
	private byte[] getBinaryStream(Object obj) throws Exception {
        ByteArrayOutputStream byteoutstream = new ByteArrayOutputStream();
        new ObjectOutputStream(byteoutstream).writeObject(obj);
        return byteoutstream.toByteArray();
    }
	
}
