/*
 * An immutable value passed to ResultCallback.onSuccess. The constructor sets the order id,
 * transaction id and time, and the response code and numeric reason once, and the getters return
 * them as stored.
 */
package com.alsaza.merchantsdk.model;

import java.util.Date;

/**
 * A payment the payment app approved, with a valid acquirer signature.
 */
public class SuccessResult {
	private final String merchantOrderId;
	private final String transactionId;
	private final Date transactionDateTime;
	private final String responseCode;
	private final int responseReason;

	/**
	 * No argument is checked, so null values are kept and returned as given.
	 */
	public SuccessResult(String merchantOrderId, String transactionId, Date transactionDateTime,
			String responseCode, int responseReason) {
		this.merchantOrderId = merchantOrderId;
		this.transactionId = transactionId;
		this.transactionDateTime = transactionDateTime;
		this.responseCode = responseCode;
		this.responseReason = responseReason;
	}

	public String getMerchantOrderId() {
		return merchantOrderId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public Date getTransactionDateTime() {
		return transactionDateTime;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public int getResponseReason() {
		return responseReason;
	}
}
