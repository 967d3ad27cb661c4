/*
 * Holds the shared keys and codes used by the payment hand-off between apps: integer reason codes
 * that the result handler maps to message strings, three-letter server response codes, and the
 * string keys under which request and result values travel as Intent extras. They are static final
 * fields of primitive and String type, so Java compiles them into callers as constants, and
 * changing a value means rebuilding every user.
 */
package com.alsaza.common;

public class Constants {
	/**
	 * Reason codes come back in the result Intent as an int extra. The values are not contiguous,
	 * and any value with no case in the message lookup, or a missing extra, ends in the generic
	 * message because the lookup defaults to code 1.
	 */
	public static final int ERROR_RESULT_CODE_GENERIC = 1;
	public static final int ERROR_RESULT_CODE_ISSUER_APP_VERSION = 2;
	public static final int ERROR_RESULT_CODE_ISSUER_APP_TIMEOUT = 3;
	public static final int ERROR_RESULT_CODE_LIMIT_BREACHED = 4;
	public static final int ERROR_RESULT_CODE_MERCHANT_APP_TIMEOUT = 5;
	public static final int ERROR_RESULT_CODE_PARAMETERS_INVALID = 6;
	public static final int ERROR_RESULT_CODE_ALIAS_INVALID = 8;
	public static final int ERROR_RESULT_CODE_HMAC_SIGNATURE_INVALID = 9;
	public static final int ERROR_RESULT_CODE_ACQUIRER_SIGNATURE_INVALID = 10;
	public static final int ERROR_RESULT_CODE_MERCHANT_SDK_OUTDATED = 11;
	public static final int ERROR_RESULT_CODE_USER_NOT_REGISTERED = 12;
	public static final int ERROR_RESULT_CODE_USER_CANCELLED = 15;

	/**
	 * Server response codes; the result handler reports DECLINED itself when it rejects a reply or
	 * the user cancels.
	 */
	public static final String SERVER_CODE_APPROVED = "APPR";
	public static final String SERVER_CODE_DECLINED = "DECL";
	public static final String SERVER_CODE_TECHNICAL = "TECH";

    /**
     * Request extra keys written by beginPayment. The receiving app must read the same strings, so
     * changing a value breaks the hand-off without any compile error.
     */
    public static final String INTENT_INPUT_TRANSACTION_PRICE_MONETARY =
		"com.alsaza.merchantsdk.transactionpriceamount";
    public static final String INTENT_INPUT_TRANSACTION_PRICE_CURRENCY =
		"com.alsaza.merchantsdk.transactionpricecurrency";
    public static final String INTENT_INPUT_USER_TIMEOUT =
		"com.alsaza.merchantsdk.usertimeout";
    public static final String INTENT_INPUT_MERCHANT_APP_ID =
		"com.alsaza.merchantsdk.merchantappid";
    public static final String INTENT_INPUT_MERCHANT_ALIAS =
		"com.alsaza.merchantsdk.merchantalias";
    public static final String INTENT_INPUT_ACQUIRER_KEY_VERSION =
		"com.alsaza.merchantsdk.acquirerkeyversion";
    public static final String INTENT_INPUT_MERCHANT_KEY_VERSION =
		"com.alsaza.merchantsdk.merchantkeyversion";
    public static final String INTENT_INPUT_MERCHANT_SDK_VERSION =
		"com.alsaza.merchantsdk.merchantsdkversion";
    public static final String INTENT_INPUT_MERCHANT_SIGNATURE_VERSION =
		"com.alsaza.merchantsdk.merchantsignatureversion";
    public static final String INTENT_INPUT_MERCHANT_SIGNATURE =
		"com.alsaza.merchantsdk.merchantsignature";
    public static final String INTENT_INPUT_MERCHANT_ORDER_ID =
		"com.alsaza.merchantsdk.merchantorderid";
    public static final String INTENT_INPUT_SHOW_RECEIPT_TIME =
		"com.alsaza.merchantsdk.showreceipttime";
    public static final String INTENT_INPUT_RETURN_URL =
		"com.alsaza.merchantsdk.returnURL";

	public static final String INTENT_RESULT_RESPONSE_CODE = 
		"com.alsaza.merchantsdk.responsecode";
	public static final String INTENT_RESULT_RESPONSE_REASON = 
		"com.alsaza.merchantsdk.responsereason";
	/**
	 * The order id and acquirer key version result keys equal their input counterparts, so the
	 * same extra name carries the value in both directions.
	 */
	public static final String INTENT_RESULT_MERCHANT_ORDER_ID =
		"com.alsaza.merchantsdk.merchantorderid";
	public static final String INTENT_RESULT_ACQUIRER_KEY_VERSION =
		"com.alsaza.merchantsdk.acquirerkeyversion";
	public static final String INTENT_RESULT_TRANSACTION_ID = 
		"com.alsaza.merchantsdk.transactionid";
	public static final String INTENT_RESULT_ACQUIRER_SIGNATURE = 
		"com.alsaza.merchantsdk.acquirersignature";
	public static final String INTENT_RESULT_TRANSACTION_DATETIME = 
		"com.alsaza.merchantsdk.transactiondatetime";

}
