package com.alsaza.merchantsdk.model;

/**
 * Receives the outcome of a payment from SIXAppSwitch.handleResult.
 */
public interface ResultCallback {
	void onSuccess(SuccessResult result);

	void onFailure(FailureResult result);
}
