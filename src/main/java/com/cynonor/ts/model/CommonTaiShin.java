/*
 * Holds the order fields that requests and responses share. Gson writes orderId, currency and
 * amount under the names in their SerializedName annotations, while the transient trxType and
 * tsPaymentMethod stay in Java only.
 */
package com.cynonor.ts.model;

import com.google.gson.annotations.SerializedName;

public class CommonTaiShin {
	@SerializedName("order_no")
	private String orderId;
	
	/**
	 * Being transient, Gson neither writes nor reads this field, so the transaction type never
	 * appears in the JSON.
	 */
	private transient String trxType;
	
	@SerializedName("currency")
	private String currency;
	
	@SerializedName("amount")
	private double amount;
	
	//1: credit card, 2: UnionPay
	private transient int tsPaymentMethod;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTrxType() {
		return trxType;
	}

	public void setTrxType(String trxType) {
		this.trxType = trxType;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getTsPaymentMethod() {
		return tsPaymentMethod;
	}

	public void setTsPaymentMethod(int tsPaymentMethod) {
		this.tsPaymentMethod = tsPaymentMethod;
	}
}
