/*
 * Tracks payment orders in TSPG_INTERFACE against gateway responses. insertTransaction writes the
 * request with IS_VALID N. updateStatusByOrderNo later stores the gateway response and sets
 * IS_VALID from its error code and status. getTrxValid reads the validity, type and installment
 * columns back into a response object. Each method uses the caller's connection and closes only
 * its own statement and result set.
 */
package com.cynonor.ts.dao;

import com.cynonor.ts.common.CommonConstants;
import com.cynonor.ts.model.PaymentTaiShin;
import com.cynonor.ts.model.ResponseTaiShin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class TaiShinInterface {

	private Logger log = Logger.getLogger(TaiShinInterface.class);
	
	private static final String TABLE_INTERFACE =  "TSPG_INTERFACE";

	/**
	 * Returns the executeUpdate count, 1 for this single-row insert; the row starts at N, so
	 * updateStatusByOrderNo must later mark it Y.
	 */
	public int insertTransaction(Connection conn, PaymentTaiShin pay) throws SQLException {
		int updatedRecords = 0;
		int i = 0;
		PreparedStatement sqlStatement = null;
        StringBuilder sb = null;

		try {
			sb = new StringBuilder("INSERT INTO ");
			sb.append(TABLE_INTERFACE);
			sb.append(" (ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CURRENCY, CHARGE_AMT, TSPG_PAYMENT_TYPE, IS_VALID, CREATE_DATETIME) ");
			// CREATE_DATETIME comes from the database clock rather than a bound parameter, leaving
			// seven placeholders.
			sb.append("VALUES (?,?,?,?,?,?,?,CURRENT TIMESTAMP) ");
			sqlStatement = conn.prepareStatement(sb.toString());
			sqlStatement.setString(++i, pay.getOrderId());
			sqlStatement.setString(++i, pay.getTrxType());
			sqlStatement.setInt(++i, pay.getShopperRefNo());
			sqlStatement.setString(++i, pay.getCurrency());  
			sqlStatement.setDouble(++i, pay.getAmount());
			sqlStatement.setInt(++i, pay.getTsPaymentMethod());
			sqlStatement.setString(++i, CommonConstants.IS_VALID_N);

			updatedRecords = sqlStatement.executeUpdate();
			log.info(updatedRecords + "  transaction record inserted. Order ID[" + pay.getOrderId() + "]");

			return updatedRecords;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (sqlStatement != null) {
				sqlStatement.close();
			}
		}
	}
	
	/**
	 * Updates rows for the order unless they are already Y, so a later failed response cannot
	 * downgrade a valid row. Errors are printed and rethrown. The result is 0 when no row matches.
	 */
	public int updateStatusByOrderNo(Connection conn, ResponseTaiShin res) throws SQLException, ParseException {
		int updatedRecords = 0;
		PreparedStatement sqlStatement = null;
		int i = 0;
        StringBuilder sb = null;

		try {
			sb = new StringBuilder("UPDATE ");
			sb.append(TABLE_INTERFACE);
			sb.append(" SET ");
			sb.append("APP_CODE=?, STATUS=?, ERROR_CODE=?, ERROR_DESC=?, ");
			sb.append("IS_VALID=?, PAY_DATE=?, TRAN_ID=?, MODIFY_DATETIME=CURRENT TIMESTAMP, ");
			sb.append("INST_ORDER_ID=?, INST_PERIOD=?, INST_DOWN_PAY=?, INST_PAY=? ");
			sb.append("WHERE ORDER_ID=? ");
			sb.append("AND IS_VALID != ? "); //Do not overwrite records already marked valid
			sqlStatement = conn.prepareStatement(sb.toString());
			sqlStatement.setString(++i, res.getAppCode());
			sqlStatement.setString(++i, res.getStatus());
			sqlStatement.setString(++i, res.getErrorCode());
			sqlStatement.setString(++i, res.getErrorDesc());

			// Validity needs both checks: error code "00" in any case and a status in
			// LIST_SUCCESS_STATUS. For example, "00" with "03" gives Y, while "00" with "01" gives
			// N. A null error code throws NullPointerException here before the update runs.
			if (res.getErrorCode().equalsIgnoreCase(CommonConstants.RESPONSE_CODE_SUCCESS)
			&& CommonConstants.LIST_SUCCESS_STATUS.contains(res.getStatus())) {
				sqlStatement.setString(++i, CommonConstants.IS_VALID_Y);
			} else {
				sqlStatement.setString(++i, CommonConstants.IS_VALID_N);
			}
									
			// A missing pay date is written as SQL NULL instead of calling getTime on null.
			if (res.getPayDate() == null) {
				sqlStatement.setNull(++i, Types.TIMESTAMP);
			} else {
				sqlStatement.setTimestamp(++i, new Timestamp(res.getPayDate().getTime()));
			}
			
			sqlStatement.setString(++i, res.getTranId());
			sqlStatement.setString(++i, res.getInstallOrderId());
			sqlStatement.setInt(++i, res.getInstallPeriod());
			sqlStatement.setDouble(++i, res.getInstallDownPay());
			sqlStatement.setDouble(++i, res.getInstallPay());
			sqlStatement.setString(++i, res.getOrderId());
			// Binds the last of thirteen placeholders; under SQL comparison rules a row whose
			// IS_VALID is NULL also fails IS_VALID != 'Y' and is not updated.
			sqlStatement.setString(++i, CommonConstants.IS_VALID_Y);
			
					
			updatedRecords = sqlStatement.executeUpdate();
			System.out.println(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");
			log.info(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");
			
			return updatedRecords;
		} catch (SQLException e) {
			System.out.println("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			e.printStackTrace();
			throw e;
		} catch (ParseException e) {
			System.out.println("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			e.printStackTrace();
			throw e;
		} finally {
			if (sqlStatement != null) {
				// A close failure is swallowed so it cannot replace the update's result or its
				// original exception.
				try {
					sqlStatement.close();
				} catch (SQLException e) { /** ignore */}
			}
		}
	}

	/**
	 * Fills res from the row matching its order ID and returns the same object. When no row
	 * matches, res comes back unchanged, and a SQLException is logged and swallowed, so callers
	 * cannot tell a database error from a missing row.
	 */
	public ResponseTaiShin getTrxValid(Connection conn, ResponseTaiShin res) {
		PreparedStatement sqlStatement = null;
		ResultSet rs = null;
        StringBuilder sb = null;

		try {
			sb = new StringBuilder("SELECT IS_VALID, TRX_TYPE, TSPG_PAYMENT_TYPE, ");
			sb.append("INST_ORDER_ID, INST_PERIOD, INST_DOWN_PAY, INST_PAY ");
			sb.append("FROM ").append(TABLE_INTERFACE);
			sb.append(" WHERE ORDER_ID=? ");

			sqlStatement = conn.prepareStatement(sb.toString());
			sqlStatement.setString(1, res.getOrderId());
            rs = sqlStatement.executeQuery();

            // Only the first matching row is read. A NULL IS_VALID makes getObject return null and
            // equals throw NullPointerException, which is not caught here; NULL numeric columns
            // read as 0 or 0.0 under JDBC rules.
            if (rs.next()) {
            	res.setValid(rs.getObject("IS_VALID").equals(CommonConstants.IS_VALID_Y));
            	res.setTrxType(rs.getString("TRX_TYPE"));
            	res.setTsPaymentMethod(rs.getInt("TSPG_PAYMENT_TYPE"));

            	res.setInstallOrderId(rs.getString("INST_ORDER_ID"));
            	res.setInstallPeriod(rs.getInt("INST_PERIOD"));
            	res.setInstallDownPay(rs.getDouble("INST_DOWN_PAY"));
            	res.setInstallPay(rs.getDouble("INST_PAY"));
            }
        } catch (SQLException e) {
        	log.error(e.getMessage(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (sqlStatement != null) {
					sqlStatement.close();
				}
			} catch (SQLException e) { /** ignore */}
		}
		return res;
	}
	
}
