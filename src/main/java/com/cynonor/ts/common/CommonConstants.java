/*
 * Shared flag, code and status values for the payment flow. The status list and the success code
 * decide whether TaiShinInterface marks a transaction row valid, and the not-exist response code
 * labels the subject of the alert email that SaveEmailData queues.
 */
package com.cynonor.ts.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonConstants {
	
	public static final String IS_VALID_Y = "Y";
	public static final String IS_VALID_N = "N";

	// Layout Constants
	public static final String PARAM_LAYOUT_NORMAL_WEB = "1";
	public static final String PARAM_LAYOUT_MOBILE_WEB = "2";
	
	// Capture Flag Constants
	public static final String PARAM_CAPT_FLAG_ASYNCHRONOUS = "0";
	public static final String PARAM_CAPT_FLAG_SYNCHRONOUS = "1";
	
	// Result Flag Constants
	public static final String PARAM_RESULT_FLAG_NO_DETAILS = "0";
	public static final String PARAM_RESULT_FLAG_WITH_DETAILS = "1";
	
	// Payment Type Constants
	public static final int PARAM_PAY_TYPE_CREDIT_CARD = 1;
	public static final int PARAM_PAY_TYPE_UNION_PAY = 2;
	
	// Currency Constants
	public static final String CURRENCY_CODE_TAIWAN = "NTD";
	
	// Response Code Constants
	public static final String RESPONSE_CODE_SUCCESS = "00";
	public static final String RESPONSE_CODE_TRANSACTION_NOT_EXIST = "-323"; 
		
	// Status Constants
	public static final String STATUS_AUTHORIZED = "02";
	public static final String STATUS_CAPTURE = "03";
	public static final String STATUS_CAPTURE_CLEAR = "04";
	/**
	 * A row is marked valid only when its response code is RESPONSE_CODE_SUCCESS and its status is
	 * one of these three codes; a status outside the list, such as "01", leaves it at N.
	 */
	public static final List<String> LIST_SUCCESS_STATUS = new ArrayList<>(Arrays.asList(
			STATUS_AUTHORIZED, 
			STATUS_CAPTURE, 
			STATUS_CAPTURE_CLEAR));
		
	// Transaction Type Constants
	public static final int TS_TRANSACTION_TYPE_AUTH = 1; //授權
	public static final int TS_TRANSACTION_TYPE_CAPT = 3; //請款
	public static final int TS_TRANSACTION_TYPE_QUERY = 7; //查詢

}
