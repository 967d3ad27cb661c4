package com.alsaza.merchantsdk.model;

/**
 * A payment that failed or was cancelled: the server code, the reason (Constants.ERROR_RESULT_*),
 * its text and the order id.
 */
public class FailureResult {
	private final String responseCode;
	private final int reason;
	private final String message;
	private final String merchantOrderId;

	public FailureResult(String responseCode, int reason, String message, String merchantOrderId) {
		this.responseCode = responseCode;
		this.reason = reason;
		this.message = message;
		this.merchantOrderId = merchantOrderId;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public int getReason() {
		return reason;
	}

	public String getMessage() {
		return message;
	}

	public String getMerchantOrderId() {
		return merchantOrderId;
	}
}
