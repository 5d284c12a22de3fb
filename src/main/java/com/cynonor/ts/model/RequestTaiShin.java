/*
 * Request envelope sent to the gateway as JSON. Gson maps each field to the snake_case name in its
 * annotation, and the payment details nest as a JSON object under "params".
 */
package com.cynonor.ts.model;

import com.google.gson.annotations.SerializedName;

public class RequestTaiShin {
	@SerializedName("sender")
	private String sender;
	
	@SerializedName("version")
	private String version;
	
	@SerializedName("merchant_id")
	private String merchantId;
	
	@SerializedName("terminal_id")
	private String terminalId;
	
	@SerializedName("tx_type")
	private int txType;
	
	@SerializedName("pay_type")
	private int payType;
	
	/**
	 * Serialized as a nested object built from PaymentTaiShin's own field mappings, not as a flat
	 * string.
	 */
	@SerializedName("params")
	private PaymentTaiShin params;

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}

	/**
	 * payType is the only field with a getter, so it is the only one a caller can read back; the
	 * others can only be set.
	 */
	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setParams(PaymentTaiShin params) {
		this.params = params;
	}
}
