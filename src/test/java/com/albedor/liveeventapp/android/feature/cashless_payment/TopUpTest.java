/*
 * Tests topping up a card through two payment routes: an app-switch payment answered with a signed
 * receipt, and a KPS web page. Also covers reporting, storing and retrying transaction status
 * changes. The class generates one RSA key pair and registers its modulus as the acquirer key, so
 * sign produces receipts the payment library accepts, or rejects when the signed order differs.
 * Each test opens the top-up screen through openTopUp, starts a payment and hands the result back
 * by hand. It then checks the toasts, dialogs, status changes and saldo the backend records. Saldo
 * arithmetic starts from card C1 at 120.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.AutoRetryHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsWebViewActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.alsaza.common.Constants;
import com.alsaza.merchantsdk.SIXAppSwitch;
import com.google.common.util.concurrent.FutureCallback;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.ISO9796d2PSSSigner;
import org.spongycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    /**
     * Created once and shared by all tests, and setUp registers the same public modulus for every
     * test.
     */
    private static AsymmetricCipherKeyPair acquirerKeys;
    private BackendServer backend;
    private String userId;

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537, a 2048-bit modulus and certainty 80 for the prime tests.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        acquirerKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() {
        backend = BackendServer.start();
        backend.reset();
        userId = backend.addUser("guest", "secret");
        // Every test in this class starts logged in as the guest, with card C1 holding 120.
        LeaApp.getInstance().getAccountManager().logIn(userId, "guest");
        backend.addCard(userId, "C1", "My card", 120, 200, "ACTIVATED");
        // The Paymit app is installed, and its receipts are signed with the test's acquirer key.
        String modulus = ((RSAKeyParameters) acquirerKeys.getPublic()).getModulus().toString(16);
        // The same modulus is registered for key versions 01 and 02. receipt names version 01.
        SIXAppSwitch.getInstance().setAcquirers("01", modulus, "02", modulus);
        ResolveInfo paymit = new ResolveInfo();
        paymit.activityInfo = new ActivityInfo();
        paymit.activityInfo.packageName = "com.example.paymit";
        paymit.activityInfo.name = "Pay";
        // Registers an activity for the payment action, so the package manager can resolve the
        // intent that payWithPaymit expects to be started.
        shadowOf(LeaApp.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent("com.alsaza.action.PAYMENT"), paymit);
    }

    @Test
    public void topUpScreenShowsTheCardRefusesBadAmountsAndStartsTheChosenTopUp() throws Exception {
        // This waiting top-up of 30 shows as the pending amount on the screen.
        backend.addTransactionToTopUp(userId, "C1", 30, "KPS");
        TopUpCardActivity top = openTopUp();
        assertEquals("My card", text(top, R.id.card_title));
        assertEquals("C1", text(top, R.id.card_item_number));
        assertEquals("120.0", text(top, R.id.card_amount));
        assertEquals("30.0", text(top, R.id.card_pending_status));
        // A dialog is already showing as soon as the screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Each pair is an amount and the toast it must produce. Empty and non-numeric input get
        // the generic message, and 51 gets the card limit message.
        String[][] refused = {{"", "Enter valid amount"}, {"abc", "Enter valid amount"}, {"51", top.getString(R.string.card_limit)}};
        for (String[] amount : refused) {
            ((EditText) top.findViewById(R.id.top_up_amount)).setText(amount[0]);
            top.findViewById(R.id.payment_paymit_button).performClick();
            assertEquals(amount[1], ShadowToast.getTextOfLatestToast());
            // After a refused amount, no progress bar is left showing.
            assertEquals(View.GONE, top.findViewById(R.id.progressBar).getVisibility());
        }
        // An amount of 50 is accepted, and the intent sent out carries the payment action.
        assertEquals("com.alsaza.action.PAYMENT", payWithPaymit(top, "50").getAction());
        ((EditText) top.findViewById(R.id.top_up_amount)).setText("50");
        // The same amount through the KPS button opens the web page activity instead, once the
        // backend has answered.
        top.findViewById(R.id.payment_kps_button).performClick();
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        assertEquals(KpsWebViewActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedPaymitPaymentIsReportedAndAllWaitingTransactionsAreToppedUp() throws Exception {
        backend.addTransactionToTopUp(userId, "C1", 30, "KPS");
        // Each app-switch top-up in this test gets a bonus of 5 on top.
        backend.setTopUpBonus(5);
        TopUpCardActivity top = openTopUp();
        Intent request = payWithPaymit(top, "50");
        String orderId = request.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID);
        // The order id comes from the backend. The merchant signature sent with it is the
        // backend's auth token for that order.
        assertEquals(backend.getAuthToken(orderId), request.getStringExtra(Constants.INTENT_INPUT_MERCHANT_SIGNATURE));

        // The signed text is the order id, merchant, payment P1, amount with two decimals and
        // currency, separated by #. It must match what the library rebuilds from the receipt for
        // the payment to count as signed.
        String signature = sign(orderId + "#@ExampleMerchant#P1#50.00#CHF#");
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, receipt(orderId, signature));
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        // The screen reports the payment as ready to top up, with the payment id and the receipt
        // signature as hmac.
        Map<String, String> change = backend.getStatusChanges().get(0);
        assertEquals("READY_TO_TOP_UP", change.get("status"));
        assertEquals(orderId, change.get("transactionId"));
        assertEquals("P1", change.get("extTransactionId"));
        assertEquals(signature, change.get("hmac"));
        assertTrue(top.isFinishing());

        Intent success = shadowOf(top).getNextStartedActivity();
        TopUpSuccessActivity screen = Robolectric.buildActivity(TopUpSuccessActivity.class, success).setup().get();
        assertEquals("My card", text(screen, R.id.success_card_title));
        // 120 on the card, plus the waiting 30, the new 50 and the bonus of 5, gives 205.
        assertEquals("205.0 CHF", text(screen, R.id.success_card_saldo));
        LinearLayout lines = screen.findViewById(R.id.success_transactions);
        // One line per credited amount, in order: the waiting 30, then the 50, then the bonus.
        assertEquals(3, lines.getChildCount());
        assertEquals("Topped up: 30.0 CHF", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("Topped up: 50.0 CHF", ((TextView) lines.getChildAt(1)).getText().toString());
        assertEquals("Paymit bonus: 5.0 CHF", ((TextView) lines.getChildAt(2)).getText().toString());
    }

    @Test
    public void aCancelledOrBadlySignedPaymitPaymentIsReportedAsFailed() throws Exception {
        TopUpCardActivity top = openTopUp();
        // Round one cancels with no result. Round two returns a receipt whose signature covers
        // order T9 instead of the order being paid, so verification fails.
        Intent[] results = {null, receipt("T9", sign("T9#@ExampleMerchant#P1#10.00#CHF#"))};
        for (int i = 0; i < results.length; i++) {
            Intent request = payWithPaymit(top, "10");
            shadowOf(top).receiveResult(request, results[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
            // Toasts accumulate across rounds, so round i waits for i + 1 toasts in total.
            int toasts = i + 1;
            waitFor(() -> ShadowToast.shownToastCount() == toasts);
            assertEquals("Money transfer failed", ShadowToast.getTextOfLatestToast());
            Map<String, String> change = backend.getStatusChanges().get(i);
            assertEquals("MONEY_TRANSFERED_FAILED", change.get("status"));
            // Each failure is reported under the order id that its own payment request sent.
            assertEquals(request.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID), change.get("transactionId"));
        }
    }

    @Test
    public void theKpsPagesOwnLinksTopNothingUpAndAPaidResultIsToppedUp() throws Exception {
        TopUpCardActivity top = openTopUp();
        // The rounds follow the page's cancel link, its pay link as it is, and the pay link turned
        // into a paid result.
        String[] links = {"cancel", "pay", "paid"};
        for (int i = 0; i < links.length; i++) {
            ((EditText) top.findViewById(R.id.top_up_amount)).setText("20");
            top.findViewById(R.id.payment_kps_button).performClick();
            waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
            Intent pageIntent = shadowOf(top).getNextStartedActivity();
            KpsWebViewActivity page = Robolectric.buildActivity(KpsWebViewActivity.class, pageIntent).setup().get();
            WebView webView = page.findViewById(R.id.web_view);
            String url = pageIntent.getStringExtra(KpsWebViewActivity.INTENT_KPS_URL);
            // The page activity loads exactly the URL the top-up screen passed to it.
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            // The stand-in's page never reports paid: the test makes the command URL a paid page ends in.
            String target = i < 2 ? link(url, links[i]) : link(url, "pay").replace("success=false", "success=true&paymentId=P7");
            // The web view client takes over the link and returns true, and the page finishes. A
            // cancel link or an unpaid pay link reports failure and leaves the saldo at 120.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target));
            assertTrue(page.isFinishing());
            if (i < 2) {
                int toasts = i + 1;
                waitFor(() -> ShadowToast.shownToastCount() == toasts);
                assertEquals("Money transfer failed", ShadowToast.getTextOfLatestToast());
                assertEquals(120.0, backend.getSaldo("C1"), 0.001);
            }
        }
        // After the paid round, the top-up screen starts the success screen.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        List<Map<String, String>> changes = backend.getStatusChanges();
        assertEquals("MONEY_TRANSFERED_FAILED", changes.get(0).get("status"));
        assertEquals("MONEY_TRANSFERED_FAILED", changes.get(1).get("status"));
        assertEquals("READY_TO_TOP_UP", changes.get(2).get("status"));
        // The paid report carries the payment id written into the link.
        assertEquals("P7", changes.get(2).get("paymentId"));
        assertEquals(TopUpSuccessActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // Only the paid round credits the card: 120 + 20 = 140.
        assertEquals(140.0, backend.getSaldo("C1"), 0.001);
    }

    @Test
    public void aFailureReportStoresNothingOfAnEarlierPayment() throws Exception {
        // With the top-up call failing, the payment still gets its status change but ends in an
        // error dialog.
        backend.setFailing("paymentUrls.topUpUrl", true);
        TopUpCardActivity top = openTopUp();
        // The dialog shown at start is the baseline for spotting the next dialog.
        AlertDialog paymitAd = ShadowAlertDialog.getLatestAlertDialog();
        Intent paid = payWithPaymit(top, "50");
        String orderId = paid.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID);
        shadowOf(top).receiveResult(paid, Activity.RESULT_OK, receipt(orderId, sign(orderId + "#@ExampleMerchant#P1#50.00#CHF#")));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != paymitAd);
        AlertDialog topUpError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("READY_TO_TOP_UP", backend.getStatusChanges().get(0).get("status"));

        backend.setFailing("paymentUrls.changeTransactionStateUrl", true);
        // A cancelled payment whose failure report also fails to reach the backend.
        shadowOf(top).receiveResult(payWithPaymit(top, "10"), Activity.RESULT_CANCELED, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != topUpError);
        // Storage stays empty: neither the failed report nor the earlier payment is stored.
        assertTrue(new FailedTransactionsStorage().readFailedTransactions().isEmpty());
    }

    @Test
    public void aFailedStatusReportIsStoredAndResentUntilItGoesThrough() throws Exception {
        // The status report fails from the start, so the ready-to-top-up report is stored for a
        // later retry.
        backend.setFailing("paymentUrls.changeTransactionStateUrl", true);
        TopUpCardActivity top = openTopUp();
        Intent request = payWithPaymit(top, "50");
        String orderId = request.getStringExtra(Constants.INTENT_INPUT_MERCHANT_ORDER_ID);
        String signature = sign(orderId + "#@ExampleMerchant#P1#50.00#CHF#");
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, receipt(orderId, signature));
        FailedTransactionsStorage storage = new FailedTransactionsStorage();
        // The stored report appears asynchronously, so the count is polled.
        waitFor(() -> storage.readFailedTransactions().size() == 1);
        assertEquals(top.getString(R.string.dialog_technicalError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A report the backend refuses stays stored; the Paymit one goes through and is removed.
        FailedKpsModel refused = new FailedKpsModel("T99", new KpsPaymentDetails("K1", "P1"));
        // This KPS report for T99 is added to storage by hand. The backend refuses it, so it is
        // the entry expected to remain.
        refused.setStatus("READY_TO_TOP_UP");
        storage.addFailedTransaction(refused);
        backend.setFailing("paymentUrls.changeTransactionStateUrl", false);
        // The retry resends the stored reports. The one for the real order goes through and is
        // removed.
        new AutoRetryHandler().startAutoRetry();
        // Finished when exactly one entry is left and it is the KPS one.
        waitFor(() -> storage.readFailedTransactions().size() == 1 && storage.readFailedTransactions().get(0) instanceof FailedKpsModel);
        Map<String, String> change = backend.getStatusChanges().get(0);
        assertEquals(orderId, change.get("transactionId"));
        assertEquals("READY_TO_TOP_UP", change.get("status"));
        // The resent report carries the same order, status and signature as the first attempt.
        assertEquals(signature, change.get("hmac"));
    }

    @Test
    public void waitingTopUpsAreOfferedListedAndRetried() throws Exception {
        // Two waiting top-ups of 30 and 20, one per payment route.
        backend.addTransactionToTopUp(userId, "C1", 30, "PAYMIT");
        backend.addTransactionToTopUp(userId, "C1", 20, "KPS");
        // A bare activity hosts the footer, so the footer is tested without the card list.
        Activity cards = Robolectric.buildActivity(Activity.class).setup().get();
        View footer = new CardOverviewFooterComponent(cards).getView();
        // The footer shows its top-up area only after the backend reports waiting top-ups.
        waitFor(() -> footer.findViewById(R.id.top_up_container).getVisibility() == View.VISIBLE);
        assertEquals("2 paid top-ups are waiting to be credited.", text(footer, R.id.top_up_text));
        footer.findViewById(R.id.top_up_button).performClick();

        Intent intent = shadowOf(cards).getNextStartedActivity();
        ActivityController<FailedTransactionsActivity> controller = Robolectric.buildActivity(FailedTransactionsActivity.class, intent).setup();
        // Going through stop and restart checks that the list is still filled after coming back to
        // the screen.
        FailedTransactionsActivity list = controller.pause().stop().restart().start().resume().get();
        ListView listView = list.findViewById(R.id.list_view);
        // Three entries for the two waiting top-ups. The retry button is taken from the entry at
        // index 2.
        assertEquals(3, listView.getAdapter().getCount());
        View retry = listView.getAdapter().getView(2, null, listView).findViewById(R.id.transaction_button);
        backend.setFailing("paymentUrls.topUpUrl", true);
        // With the top-up call failing, retry shows an error dialog and keeps both the screen and
        // all three entries.
        retry.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(list.isFinishing());
        assertEquals(3, listView.getAdapter().getCount());

        backend.setFailing("paymentUrls.topUpUrl", false);
        retry.performClick();
        waitFor(list::isFinishing);
        // The successful retry credits both waiting amounts: 120 + 30 + 20 = 170.
        assertEquals(170.0, backend.getSaldo("C1"), 0.001);

        // Opened with nothing left waiting, the screen shows a toast and finishes at once.
        FailedTransactionsActivity none = Robolectric.buildActivity(FailedTransactionsActivity.class).setup().get();
        waitFor(none::isFinishing);
        assertEquals("No failed transactions at the moment", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The top-up screen for card C1, as the card list opens it with the backend's card.
     */
    private TopUpCardActivity openTopUp() throws InterruptedException {
        CardIdModel cardId = new CardIdModel();
        cardId.setCardQrCode("C1");
        // getCardStatus answers through a callback, so the card is kept in an AtomicReference and
        // polled until set.
        AtomicReference<RegisteredCardModel> card = new AtomicReference<>();
        LeaApp.getInstance().getPaymentManager().getCardStatus(cardId, new FutureCallback<RegisteredCardModel>() {
            @Override
            public void onSuccess(RegisteredCardModel result) {
                card.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed lookup is raised as an assertion error instead of leaving the poll to
                // time out quietly.
                throw new AssertionError(t);
            }
        });
        waitFor(() -> card.get() != null);
        // The top-up screen reads the card from INTENT_CARD, with its current saldo and pending
        // amount from the backend.
        Intent intent = new Intent(LeaApp.getInstance(), TopUpCardActivity.class).putExtra(TopUpCardActivity.INTENT_CARD, card.get());
        return Robolectric.buildActivity(TopUpCardActivity.class, intent).setup().get();
    }

    /**
     * Enters the amount, presses Paymit and returns the payment intent sent to the Paymit app.
     */
    private static Intent payWithPaymit(TopUpCardActivity top, String amount) throws InterruptedException {
        ((EditText) top.findViewById(R.id.top_up_amount)).setText(amount);
        top.findViewById(R.id.payment_paymit_button).performClick();
        // The payment is started for a result only after the backend returns an order, so the
        // request is polled for.
        waitFor(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        // Robolectric also puts an activity started for a result into the plain started list. That
        // copy is dropped, so later waits on peekNextStartedActivity see only the next screen.
        shadowOf(top).getNextStartedActivity();
        return shadowOf(top).getNextStartedActivityForResult().intent;
    }

    /**
     * The Paymit app's answer to a successful payment P1 of the order.
     */
    private static Intent receipt(String orderId, String signature) {
        // An approved response for payment P1 with key version 01, matching the modulus registered
        // in setUp. The order id and signature come from the caller.
        return new Intent()
                .putExtra(Constants.INTENT_RESULT_MERCHANT_ORDER_ID, orderId)
                .putExtra(Constants.INTENT_RESULT_TRANSACTION_ID, "P1")
                .putExtra(Constants.INTENT_RESULT_ACQUIRER_SIGNATURE, signature)
                .putExtra(Constants.INTENT_RESULT_ACQUIRER_KEY_VERSION, "01")
                .putExtra(Constants.INTENT_RESULT_RESPONSE_CODE, Constants.SERVER_CODE_APPROVED);
    }

    private static String sign(String data) throws Exception {
        // ISO 9796-2 PSS over SHA-256 with a 32-byte salt, signed with the private half of the
        // class's key pair.
        ISO9796d2PSSSigner signer = new ISO9796d2PSSSigner(new RSAEngine(), new SHA256Digest(), 32);
        signer.init(true, acquirerKeys.getPrivate());
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signer.update(bytes, 0, bytes.length);
        // Hex-encoded, which is how the receipt carries the signature.
        return Hex.toHexString(signer.generateSignature());
    }

    /**
     * The target of the KPS page's link with that id, as the web view would be asked to load it.
     */
    private static String link(String pageUrl, String id) throws Exception {
        // Fetches the page's HTML from its own URL.
        try (InputStream in = new URL(pageUrl).openStream()) {
            // Finds the anchor whose id attribute comes directly before href, and captures the
            // href value.
            Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(matcher.find());
            // HTML attributes escape & as &amp;, so it is undone to get the URL the web view would
            // receive.
            return matcher.group(1).replace("&amp;", "&");
        }
    }

    /**
     * Reads a text field from the activity's window, such as the top-up and success screens.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text field from a single view, such as the footer.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
