/*
 * Carries the order-specific parameters of a gateway request. TaiShinService fills one, passes it
 * to RequestTaiShin.setParams and serializes the request with Gson, so each annotated field is
 * written under the JSON key named in its SerializedName.
 */
package com.cynonor.ts.model;

import com.google.gson.annotations.SerializedName;

public class PaymentTaiShin extends CommonTaiShin {
	@SerializedName("layout")
	private String layout;
	
	@SerializedName("order_desc")
	private String description;
	
	@SerializedName("capt_flag")
	private String captFlag;
	
	/**
	 * TaiShinService.queryStatus sets this to PARAM_RESULT_FLAG_WITH_DETAILS for the status query
	 * whose reply is parsed for approval code, status, pay date and installment fields.
	 */
	@SerializedName("result_flag")
	private String resultFlag;
	
	@SerializedName("post_back_url")
	private String browserReturnURL;
	
	@SerializedName("result_url")
	private String serverReturnURL;
	
	/**
	 * Marked transient, so Gson neither writes it into the request JSON nor reads it from JSON; it
	 * stays 0 until set.
	 */
	private transient int shopperRefNo;
	
	/**
	 * For UnionPay orders getURL fills this from properties only when the caller left it empty.
	 */
	@SerializedName("cardholder_ip")
	private String cardHolderIP;
	
	/**
	 * Kept as a String of minutes; for UnionPay, getURL always overwrites it with the configured
	 * timeout.
	 */
	@SerializedName("order_timeout")
	private String orderTimeoutInMinute;
	
	@SerializedName("install_period")
	private String installPeriod;
	
	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCaptFlag() {
		return captFlag;
	}

	public void setCaptFlag(String captFlag) {
		this.captFlag = captFlag;
	}

	public String getResultFlag() {
		return resultFlag;
	}

	public void setResultFlag(String resultFlag) {
		this.resultFlag = resultFlag;
	}

	public String getBrowserReturnURL() {
		return browserReturnURL;
	}

	public void setBrowserReturnURL(String browserReturnURL) {
		this.browserReturnURL = browserReturnURL;
	}

	public String getServerReturnURL() {
		return serverReturnURL;
	}

	public void setServerReturnURL(String serverReturnURL) {
		this.serverReturnURL = serverReturnURL;
	}

	public int getShopperRefNo() {
		return shopperRefNo;
	}

	public void setShopperRefNo(int shopperRefNo) {
		this.shopperRefNo = shopperRefNo;
	}

	public String getCardHolderIP() {
		return cardHolderIP;
	}

	public void setCardHolderIP(String cardHolderIP) {
		this.cardHolderIP = cardHolderIP;
	}

	public String getOrderTimeoutInMinute() {
		return orderTimeoutInMinute;
	}

	public void setOrderTimeoutInMinute(String orderTimeoutInMinute) {
		this.orderTimeoutInMinute = orderTimeoutInMinute;
	}

	public String getInstallPeriod() {
		return installPeriod;
	}

	public void setInstallPeriod(String installPeriod) {
		this.installPeriod = installPeriod;
	}
}
