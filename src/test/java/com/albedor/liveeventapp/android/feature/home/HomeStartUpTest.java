/*
 * Checks what HomeActivity does on start-up, with BackendServer recording what the app sends. One
 * test opens a deep link whose data parameter is a Base64 URL, then checks that a load error falls
 * back to the menu item named in the link. Another marks the build as rooted and expects both a
 * rooted-device notice and the resending of a locally stored failed payment status. A third checks
 * that the update dialog appears only when the backend's minimum version is above the app's, never
 * from IntroActivity, and that its button opens the store page and finishes the screen.
 */
package com.albedor.liveeventapp.android.feature.home;

import static com.albedor.liveeventapp.android.ScreenTestHelper.shownFragment;
import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.intro.IntroActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeStartUpTest {

    /**
     * Each test instance keeps its own reference to the backend for reading what it recorded,
     * while setUp resets its state before every test.
     */
    private final BackendServer backend = BackendServer.start();

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Before
    public void setUp() {
        backend.reset();
    }

    @Test
    public void deepLinkOpensItsUrlWithTheMenuItemAsFallback() {
        LeaApp.getInstance().getAccountManager().logIn("U3", "fan");
        // NO_WRAP keeps the Base64 text on one line, so no newline lands inside the query
        // parameter; the {userId} placeholder is filled in by the app, which gives U3 below.
        String data = Base64.encodeToString("https://webapp.venue.example/news/42?user={userId}".getBytes(), Base64.NO_WRAP);
        Uri link = new Uri.Builder().scheme("hallenstadion").authority("open")
                .appendQueryParameter("data", data).appendQueryParameter("menu", "news").build();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();

        WebView webView = (WebView) shownFragment(home).getView().findViewById(R.id.web_view);
        assertEquals("https://webapp.venue.example/news/42?user=U3", shadowOf(webView).getLastLoadedUrl());
        // Reporting an error for the loaded URL makes the screen fall back to the "news" menu
        // item's page, built with the same user id.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://webapp.venue.example/news?userId=U3", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rootedDeviceIsReportedAndFailedStatusChangesResent() throws Exception {
        String transactionId = backend.addTransactionToTopUp("U1", "QR1", 20, "PAYMIT");
        FailedTransactionsStorage storage = new FailedTransactionsStorage();
        // The stored status change names the backend transaction, so a resend can be matched to it
        // through the transactionId that the backend records.
        storage.addFailedTransaction(new FailedPaymitModel(transactionId, "SUCCESS", "PAYMIT", "E1", "H1", "20.00", "CHF"));
        // The "test-keys" build tag is what marks the device as rooted for this start-up.
        ShadowBuild.setTags("test-keys");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Both effects come from background work, so the test polls until the stored failures are
        // gone and at least one notice has arrived.
        waitFor(() -> storage.readFailedTransactions().isEmpty() && backend.getRootedDeviceNotices().size() > 0);
        assertEquals(transactionId, backend.getStatusChanges().get(0).get("transactionId"));
        assertEquals(1, backend.getRootedDeviceNotices().size());
    }

    @Test
    public void updateDialogOnlyWhenUnsupportedAndNeverInTheIntro() throws Exception {
        // A minimum equal to the app's version of 1.5.3 still counts as supported, so this first
        // start must only record a check and show no dialog.
        backend.setMinimumSupportedVersion("1.5.3");
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> backend.getVersionChecks().size() == 1);
        backend.setMinimumSupportedVersion("1.6");
        // IntroActivity is started while 1.6 is the minimum; the two recorded checks, both sending
        // the app's 1.5.3, come from the two HomeActivity starts, so the intro sends none.
        Robolectric.buildActivity(IntroActivity.class).setup();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Exactly one dialog has been shown in total, the one from the second home start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("1.5.3", "1.5.3"), backend.getVersionChecks());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's queued work run before the started activity and the finishing
        // state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }
}
