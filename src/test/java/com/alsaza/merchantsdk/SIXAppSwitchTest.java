package com.alsaza.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.alsaza.common.Constants;
import com.alsaza.common.SIXAmount;
import com.alsaza.merchantsdk.model.FailureResult;
import com.alsaza.merchantsdk.model.ResultCallback;
import com.alsaza.merchantsdk.model.SIXPayment;
import com.alsaza.merchantsdk.model.SuccessResult;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.ISO9796d2PSSSigner;
import org.spongycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SIXAppSwitchTest {
    private static final String KEY = "00112233445566778899aabbccddeeff";
    private final SIXAppSwitch sdk = SIXAppSwitch.getInstance();
    private Activity activity;
    private AsymmetricCipherKeyPair keys;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.init("shop", KEY, "01");
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        keys = generator.generateKeyPair();
        String modulus = ((RSAKeyParameters) keys.getPublic()).getModulus().toString(16);
        sdk.setAcquirers("01", modulus, "02", modulus);
    }

    private void installPaymentApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.payapp";
        info.activityInfo.name = "Pay";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.alsaza.action.PAYMENT"), info);
    }

    private static SIXPayment payment(String orderId, String amount) {
        return new SIXPayment(orderId, new SIXAmount(new BigDecimal(amount), "CHF"), 60, 5);
    }

    private static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Hex.decode(KEY), "HmacSHA256"));
        return Hex.toHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private String sign(String data) throws Exception {
        ISO9796d2PSSSigner signer = new ISO9796d2PSSSigner(new RSAEngine(), new SHA256Digest(), 32);
        signer.init(true, keys.getPrivate());
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        return Hex.toHexString(signer.generateSignature());
    }

    @Test
    public void beginPaymentSendsThePaymentIntentWithItsHmac() throws Exception {
        installPaymentApp();
        sdk.beginPayment(activity, 7, payment("A1", "12.5"));
        Intent first = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.alsaza.action.PAYMENT", first.getAction());
        assertEquals("A1", first.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID));
        assertEquals(12.5, first.getDoubleExtra(Constants.INTENT_INPUT_TRANSACTION_PRICE_MONETARY, 0), 0);
        assertEquals("shop", first.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ALIAS));
        assertEquals(activity.getPackageName(), first.getStringExtra(Constants.INTENT_INPUT_MERCHANT_APP_ID));
        assertEquals(hmac("12.50#CHF#01#01#A1#shop#1.0.0#01#android#"),
                first.getStringExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE));

        sdk.beginPayment(activity, 7, payment("B2", "1000"));
        Intent second = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(hmac("1000.00#CHF#01#01#B2#shop#1.0.0#01#android#"),
                second.getStringExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE));

        sdk.beginPayment(activity, 7, payment("C3", "3"), "server-hmac");
        assertEquals("server-hmac", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE));
    }

    @Test
    public void withoutAPaymentAppTheWebPageOpens() {
        sdk.beginPayment(activity, 7, payment("A1", "12.5"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.paymit.com/", intent.getDataString());
    }

    @Test
    public void anAmountBeyondFifteenTwoIsRefusedAndThePendingOrderStays() throws Exception {
        installPaymentApp();
        sdk.beginPayment(activity, 7, payment("A1", "12.5"));
        for (String amount : new String[] {"1.234", "1234567890123456"}) {
            try {
                sdk.beginPayment(activity, 7, payment("X9", amount));
                fail(amount);
            } catch (AssertionError expected) {
                assertEquals("Payment amount out of range (15:2)", expected.getMessage());
            }
        }
        Recorder recorder = new Recorder();
        sdk.handleResult(activity, Activity.RESULT_OK, receipt("A1", "T1", sign("A1#shop#T1#12.50#CHF#")), recorder);
        assertEquals("T1", recorder.success.getTransactionId());
    }

    private static Intent receipt(String orderId, String transactionId, String signature) {
        return new Intent()
                .putExtra(Constants.INTENT_RESULT_MERCHANT_ORDER_ID, orderId)
                .putExtra(Constants.INTENT_RESULT_TRANSACTION_ID, transactionId)
                .putExtra(Constants.INTENT_RESULT_ACQUIRER_SIGNATURE, signature)
                .putExtra(Constants.INTENT_RESULT_ACQUIRER_KEY_VERSION, "01")
                .putExtra(Constants.INTENT_RESULT_RESPONSE_CODE, Constants.SERVER_CODE_APPROVED);
    }

    @Test
    public void aSignedReceiptForThePendingOrderSucceeds() throws Exception {
        installPaymentApp();
        sdk.beginPayment(activity, 7, payment("A1", "12.5"));
        Recorder recorder = new Recorder();
        sdk.handleResult(activity, Activity.RESULT_OK, receipt("A1", "T1", sign("A1#shop#T1#12.50#CHF#")), recorder);
        assertEquals("A1", recorder.success.getMerchantOrderId());
        assertEquals("T1", recorder.success.getTransactionId());
        assertNull(recorder.failure);
    }

    @Test
    public void aWrongOrderOrABadSignatureFailsWithReasonTen() throws Exception {
        installPaymentApp();
        String invalid = activity.getString(R.string.error_code_receipt_signature_invalid);
        assertNotEquals("", invalid);
        String good = sign("A1#shop#T1#12.50#CHF#");
        String[][] cases = {{"B2", good}, {"A1", sign("A1#shop#T2#12.50#CHF#")}, {"A1", "zz"}};
        for (String[] c : cases) {
            sdk.beginPayment(activity, 7, payment("A1", "12.5"));
            Recorder recorder = new Recorder();
            sdk.handleResult(activity, Activity.RESULT_OK, receipt(c[0], "T1", c[1]), recorder);
            assertEquals(Constants.ERROR_RESULT_CODE_ACQUIRER_SIGNATURE_INVALID, recorder.failure.getReason());
            assertEquals(invalid, recorder.failure.getMessage());
            assertNull(recorder.success);
        }
    }

    @Test
    public void cancelledAndOtherResultsFail() {
        Recorder noData = new Recorder();
        sdk.handleResult(activity, Activity.RESULT_CANCELED, null, noData);
        assertEquals(Constants.ERROR_RESULT_CODE_USER_CANCELLED, noData.failure.getReason());
        assertEquals("The payment was cancelled.", noData.failure.getMessage());
        assertEquals("", noData.failure.getMerchantOrderId());

        Recorder withData = new Recorder();
        sdk.handleResult(activity, Activity.RESULT_CANCELED, new Intent()
                .putExtra(Constants.INTENT_RESULT_MERCHANT_ORDER_ID, "A1")
                .putExtra(Constants.INTENT_RESULT_RESPONSE_CODE, Constants.SERVER_CODE_TECHNICAL)
                .putExtra(Constants.INTENT_RESULT_RESPONSE_REASON, Constants.ERROR_RESULT_CODE_LIMIT_BREACHED), withData);
        assertEquals(Constants.SERVER_CODE_TECHNICAL, withData.failure.getResponseCode());
        assertEquals(Constants.ERROR_RESULT_CODE_LIMIT_BREACHED, withData.failure.getReason());
        assertEquals(activity.getString(R.string.error_code_issuer_limit_breached), withData.failure.getMessage());
        assertEquals("A1", withData.failure.getMerchantOrderId());

        Recorder other = new Recorder();
        sdk.handleResult(activity, 42, new Intent(), other);
        assertEquals(Constants.SERVER_CODE_DECLINED, other.failure.getResponseCode());
        assertEquals(Constants.ERROR_RESULT_CODE_USER_CANCELLED, other.failure.getReason());
    }

    private static class Recorder implements ResultCallback {
        SuccessResult success;
        FailureResult failure;

        @Override
        public void onSuccess(SuccessResult result) {
            success = result;
        }

        @Override
        public void onFailure(FailureResult result) {
            failure = result;
        }
    }
}
