/*
 * Holds the gateway's answer for one order by adding error code and description, transaction and
 * approval identifiers, status, payment date, instalment figures and a validity flag to the shared
 * order fields. None of the added fields carries SerializedName, so Gson uses the Java names as
 * JSON keys; that is why the servlet's /result JSON has keys such as errorCode and valid next to
 * order_no.
 */
package com.cynonor.ts.model;

import java.text.ParseException;
import java.util.Date;

public class ResponseTaiShin extends CommonTaiShin {
	private String errorCode;
	private String errorDesc;
	private String tranId;
	private String appCode;
	private String status;
	private Date payDate;
	private String installOrderId;
	private int installPeriod;
	/**
	 * These are decimal amounts: TaiShinServiceTest expects 333.34 down and 333.33 per period for
	 * a 3-period order, and 333.34 + 333.33 + 333.33 = 1000.00.
	 */
	private double installDownPay;
	private double installPay;
	/**
	 * Filled from the stored row; TaiShinInterfaceTest expects true once IS_VALID holds Y and
	 * false while it holds N.
	 */
	private boolean valid;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public String getTranId() {
		return tranId;
	}

	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getPayDate() throws ParseException {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public String getInstallOrderId() {
		return installOrderId;
	}

	public void setInstallOrderId(String installOrderId) {
		this.installOrderId = installOrderId;
	}

	public int getInstallPeriod() {
		return installPeriod;
	}

	public void setInstallPeriod(int installPeriod) {
		this.installPeriod = installPeriod;
	}

	public double getInstallDownPay() {
		return installDownPay;
	}

	public void setInstallDownPay(double installDownPay) {
		this.installDownPay = installDownPay;
	}

	public double getInstallPay() {
		return installPay;
	}

	public void setInstallPay(double installPay) {
		this.installPay = installPay;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
