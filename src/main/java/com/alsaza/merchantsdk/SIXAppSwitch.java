/*
 * Drives one payment round trip with another app through a shared singleton. init stores the
 * merchant alias, an optional key and the key versions and loads the acquirer public moduli;
 * beginPayment signs the request with HMAC-SHA256, or takes an HMAC made elsewhere, and starts the
 * payment activity; handleResult later checks the reply. The reply check relies on state left by
 * beginPayment: the pending order id, the formatted amount and the currency, which are rebuilt
 * into a payload and compared with the message recovered from an ISO 9796-2 PSS RSA signature. So
 * init must come before the other calls, and handleResult must run on the same instance after
 * beginPayment.
 */
package com.alsaza.merchantsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alsaza.common.Constants;
import com.alsaza.common.SIXAmount;
import com.alsaza.merchantsdk.model.FailureResult;
import com.alsaza.merchantsdk.model.ResultCallback;
import com.alsaza.merchantsdk.model.SIXPayment;
import com.alsaza.merchantsdk.model.SuccessResult;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.ISO9796d2PSSSigner;
import org.spongycastle.util.encoders.Hex;

public class SIXAppSwitch {
	private static final String SDK_VERSION = "1.0.0";
	private static final String SIGNATURE_VERSION = "01";
	private static final String RETURN_URL = "android";

	private static final String TAG = "AppSwitchSDK";
	
	/**
	 * Double-checked locking: the volatile field makes the fully built instance visible to other
	 * threads once the second null check inside the lock has created it.
	 */
	private static volatile SIXAppSwitch instance = null;
	protected SIXAppSwitch() {}
	public static SIXAppSwitch getInstance() {
		if (instance == null) {
			synchronized (SIXAppSwitch.class) {
				if (instance == null) {
					instance = new SIXAppSwitch();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Only read and never set by any method here, so requests always name acquirer key version 01,
	 * while replies choose their own version.
	 */
	private String acquirerKeyVersion = "01";
	private String signatureVersion = SIGNATURE_VERSION;
	private String merchantAlias;
	private String merchantKey;
	private String merchantKeyVersion = "01";
	private String sdkVersion = SDK_VERSION;
	/**
	 * Snapshot of the request, taken by beginPayment and read back by buildSignaturePayload when
	 * the reply arrives. handleResult clears pendingOrderId at its end, so a second reply for the
	 * same request fails the order id check.
	 */
	private String pendingOrderId, amountString, currencyCode;
	/**
	 * Set only by setSDKVersion. Once true, computeHmac signs the overridden sdkVersion instead of
	 * the built-in one, and configure logs the tester banner.
	 */
	private boolean testMode = false;
	
	/**
	 * Maps a key version string to a hexadecimal RSA modulus. It is created only in configure, so
	 * setAcquirers and setupAsTestEnvironment need init to have run first.
	 */
	Map<String, String> acquirerKeys;
	
	public synchronized void init(@NonNull String alias, @NonNull String keyVersion) {
		configure(alias, null, keyVersion);
	}

	public synchronized void init(@NonNull String alias, @NonNull String key, @NonNull String keyVersion) {
		configure(alias, key, keyVersion);
	}
	
	private synchronized void configure(String alias, String key, String keyVersion) {
		if (testMode) {
			Log.d(TAG, "*** Tester started ***");
		} else {
			Log.d(TAG, "*** Demo started ***");
		}

		// Every init resets the SDK version and rebuilds the acquirer key map with the production
		// moduli, so an earlier setSDKVersion, setAcquirers or setupAsTestEnvironment is undone
		// and must be repeated after init.
		sdkVersion = SDK_VERSION;
		merchantAlias = alias;
		merchantKey = key;
		merchantKeyVersion = keyVersion;

		// Prod
		acquirerKeys = new HashMap<String,String>();
		acquirerKeys.put("01", "BAF8646449543D4646F3AE6ABCE8C784ABAD723A21ADACEB21229B2EB051D11CFF4742728B5ACF105F9D53008547D7DF37A4EA503C88E0077792199C20C8E903C6186AA042CF64975E163F630155F9C507EDF4EA66DF7A5E991FF654DA7B11EF7A8C883625A7880E7D3F30F7024400350B5C8E904B7063BE21371F31965951B71D39F9CACAE5DF66994E84938394C13A612DB25A24981AE01841A8F55EF8492CFD1CD1D0DA387367AE198E61D8922FCC02B491AEE599E3629FED8C3A1AC8F09135C925E6D90EDECC5A0D59B8D7DCC4AB6E37A9AB66D69108D22087FD000225675DCE0945AA0FC1576C879E3DBE9246F961A89AD6A5FFE1F945D5D3F63A354281");
		acquirerKeys.put("02", "D852D0F5ABC009DC9691375AA12A978443AC3A47F089C3913E638DCEE07F63800490D756ABCFF6B2E6307BE680D1BADAADC74738EDD3D2BEB6287B0C6F9D8983B6E1013F13C4AEA3FD115E572C468F2227CD9B1A6C5B4D71B977172D2F5E2CBA51DA388EABCDECD7955A99182DD72928B78ADADCC354DBA1EB2D15ED187679C7DDA883D68EB60671162D4915936D5A013DAC159D7FE525239D14CC0D92E3C850FFCFBEB85631A9867BCC51DBB2871AABC542E4180C01BC31217897C9277758C36CA8E2936699AE6E380D257100FB8CD06FEFDF29F037FFBBC08809D3E1DBE343A679A3EA7E882230433511651D6CBD13F14E4B34A544C31452DC3AE75B784863");
	}

	/**
	 * Also switches on testMode, which stays on for the rest of the process because nothing here
	 * resets it.
	 */
	public void setSDKVersion(String version) {
		sdkVersion = version;
		testMode = true;
	}
	
	public void setSignatureVersion(String version) {
		signatureVersion = version;
	}
	
	/**
	 * Replaces all acquirer keys with exactly two entries; if both keys are equal, the second
	 * value wins and one entry remains.
	 */
	public void setAcquirers(String key1, String value1, String key2, String value2) {
		acquirerKeys.clear();
		
		acquirerKeys.put(key1, value1);
		acquirerKeys.put(key2, value2);
	}
	
	/**
	 * Sets up the SIXAppSwitch SDK to use the acquirer keys of the test environment.
	 * @param test_environment whether the test environment is used
	 */
	public void setupAsTestEnvironment(boolean test_environment) {
		Log.d(TAG, "SDK was toggled as test environment: " + test_environment);
		// Passing false leaves the current map as it is rather than restoring the production keys;
		// only a new init does that.
		if (test_environment) {
			acquirerKeys.clear();
			acquirerKeys.put("01", "A27FA82997DDC9659BCF2D9A96508DD56218EB235C6F47F5C7CF61690C16F8A8A2FE7EA8D34709B55A05F38B8E23FACD4D69ECCF95F0FD0F4BB3A32FF9FFCB99E9BEC308E0D3A4CB72912C565D4F5B33A827E37BB333EA76FCE157DD7D0824CBB10A2FEF49A8CE083137A881631231AAC94ECBCC2384B783BD66D701FC99F9A072A3F5A1659CD3A70818244D52A002D67F431613F4E3493B46408612D8C929742E7C46BE7954BEA35886F1B97BA85DC95A0B1AEB72321722A49DE1CF12E6AFF331D5E7CD070DCF585D93F7DB4437798263DEFB190BF059DCACD9DB25C07D7F510E87DADEF6A3BE26C74E06A75811379C2647D59BDB3E8D3973BBA10AE5656F11");
			acquirerKeys.put("02", "A27FA82997DDC9659BCF2D9A96508DD56218EB235C6F47F5C7CF61690C16F8A8A2FE7EA8D34709B55A05F38B8E23FACD4D69ECCF95F0FD0F4BB3A32FF9FFCB99E9BEC308E0D3A4CB72912C565D4F5B33A827E37BB333EA76FCE157DD7D0824CBB10A2FEF49A8CE083137A881631231AAC94ECBCC2384B783BD66D701FC99F9A072A3F5A1659CD3A70818244D52A002D67F431613F4E3493B46408612D8C929742E7C46BE7954BEA35886F1B97BA85DC95A0B1AEB72321722A49DE1CF12E6AFF331D5E7CD070DCF585D93F7DB4437798263DEFB190BF059DCACD9DB25C07D7F510E87DADEF6A3BE26C74E06A75811379C2647D59BDB3E8D3973BBA10AE5656F11");
		}
	}

	
	/**
	 * Make a payment.
	 * @param activity that is invoking
	 * @param requestCode for the startActivityForResult
	 * @param payment the SIXPayment containing all the required information to make a payment
	 * @param hmac  use to generate HMAC signatures from the server
	 * @return void, the result will come on activity onActivityResult to be handled with {@link SIXAppSwitch#handleResult(android.content.Context, int, Intent, ResultCallback)}
	 */
	public void beginPayment(@NonNull Activity activity, int requestCode, @NonNull SIXPayment payment, String hmac) throws ActivityNotFoundException {
		Log.d(TAG, "Payment started for " + payment.getPrice().getMonetaryValue() +
				" " + payment.getPrice().getCurrencyCode());

		Intent intent = new Intent("com.alsaza.action.PAYMENT");

		// Runs before anything is stored or launched, so an out-of-range amount leaves the
		// previous request snapshot untouched. The error is an AssertionError, not a checked
		// exception.
		if (!payment.isAmountWithinRange()) {
			Log.i(TAG, "Payment amount out of range (15:2)");
			throw new AssertionError("Payment amount out of range (15:2)");
		}
		
		// A null key becomes an empty string so that Hex.decode in computeHmac receives a non-null
		// value; a non-empty hmac argument skips computeHmac entirely.
		if (TextUtils.isEmpty(merchantKey)) {
			Log.d(TAG, "Merchant information not set. Server generated HMAC is used: " + !TextUtils.isEmpty(hmac));
			merchantKey = "";
		}

		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID, payment.getMerchantOrderId());
		intent.putExtra(Constants.INTENT_INPUT_SHOW_RECEIPT_TIME, payment.getShowReceiptTime());
		intent.putExtra(Constants.INTENT_INPUT_USER_TIMEOUT, payment.getUserTimeout());
		// The amount travels as a double, while the form that is signed and later verified is the
		// two-decimal string from formatAmount.
		intent.putExtra(Constants.INTENT_INPUT_TRANSACTION_PRICE_MONETARY, payment.getPrice().getMonetaryDouble());
		intent.putExtra(Constants.INTENT_INPUT_TRANSACTION_PRICE_CURRENCY, payment.getPrice().getCurrencyCode());
		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_ALIAS, merchantAlias);
		intent.putExtra(Constants.INTENT_INPUT_ACQUIRER_KEY_VERSION, acquirerKeyVersion);
		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_KEY_VERSION, merchantKeyVersion);
		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_SDK_VERSION, sdkVersion);
		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_APP_ID, activity.getPackageName());
		intent.putExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE_VERSION, signatureVersion);
		intent.putExtra(Constants.INTENT_INPUT_RETURN_URL, RETURN_URL);

        // The hmac argument wins whenever it is non-empty; otherwise the request is signed locally
        // with the merchant key over the fields that computeHmac joins.
        if(TextUtils.isEmpty(hmac)) {
			intent.putExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE,
					computeHmac(payment.getMerchantOrderId(),
							payment.getPrice(), acquirerKeyVersion));
		}
		else {
			intent.putExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE, hmac);
		}
		// Stored before the launch so that handleResult can rebuild the same amount, currency and
		// order id that this request carried.
		amountString = formatAmount(payment.getPrice().getMonetaryValue());
		currencyCode = payment.getPrice().getCurrencyCode();
        pendingOrderId = payment.getMerchantOrderId();

		// Looks for a matching activity first, so the usual case raises no
		// ActivityNotFoundException. When none exists a web page is opened instead, any failure
		// there is swallowed, and no result callback follows.
		if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.paymit.com/"));
			try {
				activity.startActivity(marketIntent);
			} catch (Exception e) {}
		}

	}

	/**
	 * Make a payment.
	 * @param activity that is invoking
	 * @param requestCode for the startActivityForResult
	 * @param payment the SIXPayment containing all the required information to make a payment
     * @return void, the result will come on activity onActivityResult to be handled with {@link SIXAppSwitch#handleResult(android.content.Context, int, Intent, ResultCallback)}
     */
	public void beginPayment(@NonNull Activity activity, int requestCode, @NonNull SIXPayment payment) throws ActivityNotFoundException {
		beginPayment(activity,requestCode, payment, null);
	}

	/**
	 * For a cancel or any other result code the callback is called once; for RESULT_OK it is
	 * called only when data is present. A null callback returns early without clearing
	 * pendingOrderId.
	 */
	public void handleResult(Context context, int resultCode, Intent data, ResultCallback callback) {
		Log.d(TAG,"----------------------------------------------------------------------------");
		
		if (callback == null) {
			Log.d(TAG,"Result missing callback");
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG,"Returned with result OK");
			
			if (null != data) {
				String orderId = data.getStringExtra(Constants.INTENT_RESULT_MERCHANT_ORDER_ID);
				final String transactionId = data.getStringExtra(Constants.INTENT_RESULT_TRANSACTION_ID);
				final Date transactionDateTime = (Date) data.getSerializableExtra(Constants.INTENT_RESULT_TRANSACTION_DATETIME);
				final String transactionSignature = data.getStringExtra(Constants.INTENT_RESULT_ACQUIRER_SIGNATURE);
				// The reply chooses its own acquirer key version, and that version selects the
				// modulus used to check its signature.
				final String acquirerKeyVersion = data.getStringExtra(Constants.INTENT_RESULT_ACQUIRER_KEY_VERSION);

				final String responseCode = data.getStringExtra(Constants.INTENT_RESULT_RESPONSE_CODE);
				// A missing reason extra defaults to the generic code 1.
				final int responseReason = data.getIntExtra(Constants.INTENT_RESULT_RESPONSE_REASON, Constants.ERROR_RESULT_CODE_GENERIC);

				Log.d(TAG,"Success with response/reason: " + responseCode + "/" + responseReason);
				
				// Both checks must pass, and a wrong or missing order id is reported with the same
				// acquirer-signature reason as a bad signature. The payload pairs the returned
				// order and transaction ids with the alias, amount and currency saved by
				// beginPayment.
				boolean validOrderId = orderId != null && orderId.equals(pendingOrderId);
				boolean validSignature = verifySignature(transactionSignature,
						buildSignaturePayload(orderId, transactionId), acquirerKeyVersion);
				
				if (!validOrderId || !validSignature) {
					callback.onFailure(new FailureResult(Constants.SERVER_CODE_DECLINED,
							Constants.ERROR_RESULT_CODE_ACQUIRER_SIGNATURE_INVALID,
							getErrorMessage(context, Constants.ERROR_RESULT_CODE_ACQUIRER_SIGNATURE_INVALID),
							orderId));
				} else {
					callback.onSuccess(new SuccessResult(orderId, transactionId, transactionDateTime,
							responseCode, responseReason));
				}
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG,"Returned with result cancelled");
			
			// Without data, a user-cancel failure with an empty order id is reported; with data,
			// the returned code and reason are passed on unchanged.
			if (null == data) {
				callback.onFailure(new FailureResult(Constants.SERVER_CODE_DECLINED,
						Constants.ERROR_RESULT_CODE_USER_CANCELLED, 
						getErrorMessage(context, Constants.ERROR_RESULT_CODE_USER_CANCELLED),
						""));
			} else {
				final String orderId = data.getStringExtra(Constants.INTENT_RESULT_MERCHANT_ORDER_ID);
				final String responseCode = data.getStringExtra(Constants.INTENT_RESULT_RESPONSE_CODE);
				final int responseReason = data.getIntExtra(Constants.INTENT_RESULT_RESPONSE_REASON, Constants.ERROR_RESULT_CODE_GENERIC);

				Log.d(TAG,"Cancelled with response/reason: " + responseCode + "/" + responseReason);

				callback.onFailure(new FailureResult(responseCode, responseReason, 
						getErrorMessage(context, responseReason), orderId));
			}
		} else {
			Log.d(TAG,"Returned with result failure");

			callback.onFailure(new FailureResult(Constants.SERVER_CODE_DECLINED,
					Constants.ERROR_RESULT_CODE_USER_CANCELLED, 
					getErrorMessage(context, Constants.ERROR_RESULT_CODE_USER_CANCELLED),
					""));
		}

		// Cleared on every path past the callback check, so a repeated or late reply can no longer
		// match an order id.
		pendingOrderId = null;
	}

	/**
	 * Joins the signed fields with '#', each followed by one, then computes HMAC-SHA256 over the
	 * UTF-8 bytes with the hex-decoded merchant key and returns lowercase hex. For 10 CHF, key
	 * versions 01 and 01, order A1, alias shop, SDK 1.0.0 and signature version 01, the input is
	 * 10.00#CHF#01#01#A1#shop#1.0.0#01#android#.
	 */
	private String computeHmac(String orderId, SIXAmount amount, String acquirerKeyVersion) {
		StringBuilder buffer = new StringBuilder();

		buffer.append(formatAmount(amount.getMonetaryValue()));
		buffer.append("#");
		buffer.append(amount.getCurrencyCode());
		buffer.append("#");
		buffer.append(merchantKeyVersion);
		buffer.append("#");
		buffer.append(acquirerKeyVersion);
		buffer.append("#");
		buffer.append(orderId);
		buffer.append("#");
		buffer.append(merchantAlias);
		buffer.append("#");
		if (testMode) {
			buffer.append(sdkVersion);
		} else {
			buffer.append(SDK_VERSION);
		}
		buffer.append("#");
		buffer.append(signatureVersion);
		buffer.append("#");
		buffer.append(RETURN_URL);
		buffer.append("#");

		byte[] dataToSign;
		try {
			String dataToSignString = buffer.toString();
			Log.d(TAG, "HMAC generated with data: " + dataToSignString);
			dataToSign = dataToSignString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			dataToSign = buffer.toString().getBytes();
		}
		final byte[] keyBytes = Hex.decode(merchantKey);
		byte[] hmac = computeHmacSha256(keyBytes, dataToSign);

		return Hex.toHexString(hmac);
	}

    /**
     * Rebuilds the data the acquirer is expected to have signed: order id, alias, transaction id,
     * the saved amount string and the currency, each followed by '#'. For order A1, alias shop,
     * transaction T9 and 10 CHF it yields A1#shop#T9#10.00#CHF#, and any null value appears as the
     * text null.
     */
    private byte[] buildSignaturePayload(String orderId, String transactionId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(orderId);
        buffer.append("#");
        buffer.append(merchantAlias);
        buffer.append("#");
        buffer.append(transactionId);
        buffer.append("#");
        buffer.append(amountString);
        buffer.append("#");
        buffer.append(currencyCode);
        buffer.append("#");

        byte[] data;
        try {
            String dataString = buffer.toString();
            Log.d(TAG, "Signature data: " + dataString);
            data = dataString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = buffer.toString().getBytes();
        }
        return data;
    }

	/**
	 * Any provider or key error, such as a rejected key, is rethrown unchecked, so beginPayment
	 * fails instead of sending an unsigned request.
	 */
	private byte[] computeHmacSha256(byte[] key, byte[] data) {
		byte[] result = null;
		try {
			Mac mac = Mac.getInstance("hmacSHA256");
			SecretKeySpec spec = new SecretKeySpec(key, "HmacSHA256");
			mac.init(spec);
			result = mac.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException("Error doing hmac", e);
		}
		return result;
	}

	/**
	 * Formats an amount with exactly two decimals, '.' as separator and no grouping.
	 */
	private String formatAmount(BigDecimal value) {
		// The separator and digit limits are forced so the text does not depend on the device
		// locale. 1234.5 gives 1234.50 and 7 gives 7.00, never 1,234.50 or 7,00, and extra
		// decimals round half-even, so 0.125 gives 0.12.
		DecimalFormat f = new DecimalFormat();
		DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');

		f.setDecimalFormatSymbols(dfs);
		f.setDecimalSeparatorAlwaysShown(true);
		f.setMinimumFractionDigits(2);
		f.setMaximumFractionDigits(2);
		f.setGroupingUsed(false);
		
		return f.format(value);
	}

	/**
	 * Unknown codes, including gaps such as 7, end in the generic message.
	 */
	private String getErrorMessage(Context ctx, int reason) {
		String message;
		
		switch (reason) {
		case Constants.ERROR_RESULT_CODE_USER_CANCELLED:
			message = ctx.getResources().getString(R.string.error_code_user_cancelled);
			break;
		case Constants.ERROR_RESULT_CODE_ACQUIRER_SIGNATURE_INVALID:
			message = ctx.getResources().getString(R.string.error_code_receipt_signature_invalid);
			break;
		case Constants.ERROR_RESULT_CODE_PARAMETERS_INVALID:
			message = ctx.getResources().getString(R.string.error_code_request_invalid);
			break;
		case Constants.ERROR_RESULT_CODE_HMAC_SIGNATURE_INVALID:
			message = ctx.getResources().getString(R.string.error_code_request_signature_invalid);
			break;
		case Constants.ERROR_RESULT_CODE_MERCHANT_APP_TIMEOUT:
			message = ctx.getResources().getString(R.string.error_code_merchant_app_timeout);
			break;
		case Constants.ERROR_RESULT_CODE_MERCHANT_SDK_OUTDATED:
			message = ctx.getResources().getString(R.string.error_code_merchant_sdk_outdated);
			break;
		case Constants.ERROR_RESULT_CODE_USER_NOT_REGISTERED:
			message = ctx.getResources().getString(R.string.error_code_user_not_signed_up);
			break;
		case Constants.ERROR_RESULT_CODE_ISSUER_APP_VERSION:
			message = ctx.getResources().getString(R.string.error_code_issuer_app_outdated);
			break;
		case Constants.ERROR_RESULT_CODE_ISSUER_APP_TIMEOUT:
			message = ctx.getResources().getString(R.string.error_code_issuer_app_timeout);
			break;
		case Constants.ERROR_RESULT_CODE_LIMIT_BREACHED:
			message = ctx.getResources().getString(R.string.error_code_issuer_limit_breached);
			break;
		case Constants.ERROR_RESULT_CODE_ALIAS_INVALID:
			message = ctx.getResources().getString(R.string.error_code_merchant_invalid);
			break;
		case Constants.ERROR_RESULT_CODE_GENERIC:
		default:
			message = ctx.getResources().getString(R.string.error_code_generic);
			break;
		}
		
		return message;
	}
	
	private boolean verifySignature(String signature, byte[] data, String keyVersion) {
		Log.d(TAG,"Verifying signature: " + signature);
		Log.d(TAG,"with key version: " + keyVersion);
		// An unknown key version or a missing signature fails verification before any crypto code
		// runs.
		String modulusHex = acquirerKeys.get(keyVersion);
		if (modulusHex == null || signature == null) {
			return false;
		}
        BigInteger modulus = new BigInteger(modulusHex, 16);
		// The public exponent is fixed at 65537 (0x010001); only the modulus varies with the key
		// version.
		BigInteger publicExponent = new BigInteger("010001", 16);

		RSAKeyParameters keyParams = new RSAKeyParameters(false,
				modulus, publicExponent);

		RSAEngine engine = new RSAEngine();
		engine.init(true, keyParams);

		SHA256Digest digest = new SHA256Digest();

		// PSS signer with SHA-256 and a 32-byte salt. The signature carries part of the message,
		// which updateWithRecoveredMessage extracts before verification.
		ISO9796d2PSSSigner signer = new ISO9796d2PSSSigner(engine, digest, 32);

		boolean verified = false;
		signer.init(false, keyParams);
		signer.update(data, 0, data.length);

		byte[] signed;
		try {
			// Malformed hex, or a signature the engine rejects at this stage, yields false rather
			// than an exception.
			signed = Hex.decode(signature);
			signer.updateWithRecoveredMessage(signed);
		}catch (Exception e){
			return false;
		}
		signer.getRecoveredMessage();

		verified = signer.verifySignature(signed);
		Log.d(TAG,"Valid signature: " + verified);
		
		// A passing signature check is not enough: the recovered message must also equal the
		// rebuilt payload, compared as strings decoded with the default charset.
		boolean validData = (new String(data).equals(new String(signer.getRecoveredMessage())));
		Log.d(TAG,"Valid signed data: " + validData);

		return verified && validData;
	}
}
