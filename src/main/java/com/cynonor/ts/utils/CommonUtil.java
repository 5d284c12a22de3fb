/*
 * String helpers that treat null as empty and turn money amounts into two-decimal values.
 */
package com.cynonor.ts.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CommonUtil {

	public static boolean isEmpty(String str) {
		if (CommonUtil.getTrimStr(str).equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getTrimStr(String str) {
		if (str != null) {
			return str.trim();
		}
		return "";
	}
	/**
	 * Divides by 100 and rounds to cents, so "1999" gives 19.99; non-numeric input throws
	 * NumberFormatException.
	 */
	public static double convertCent2Dollar(String cent){
		return Double.parseDouble(formatTo2decimal(String.valueOf(Double.parseDouble(cent)/100)));
		
	}
	public static String formatTo2decimal(String myvalue) {
		double tempVal = 0;
		String tempValStr = null;
		try {
			if (myvalue != null) {
				
				tempVal = new Double(myvalue);
				// Nudging 0.0001 away from zero offsets binary error: 1.005 is stored slightly
				// low, but 1.0051 × 100 rounds to 101, giving "1.01"; zero is reset so -0.0 prints
				// as "0.00".
				if (tempVal > 0) {
					tempVal += 0.0001;
				} else if (tempVal < 0) {
					tempVal -= 0.0001;
				} else {
					tempVal = 0;
				}
				tempVal = Math.round(tempVal * 100);
				tempVal = tempVal / 100;
				// Locale.ROOT keeps "." as the decimal separator.
				DecimalFormat format = new DecimalFormat("##########0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				tempValStr = format.format(tempVal);
			} else {
				tempValStr = "0.00";
			}
		} catch (Exception e) {
			
			throw e;
		}

		return tempValStr;
	}
}
