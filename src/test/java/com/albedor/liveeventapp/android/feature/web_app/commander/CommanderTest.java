package com.albedor.liveeventapp.android.feature.web_app.commander;

import static com.albedor.liveeventapp.android.ScreenTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsWebViewActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.pdf_viewer.PDFViewerActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebAppTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

public class CommanderTest extends WebAppTest {

    @Test
    public void titleDrawerItemMessageAndSpinnerCommandsActOnTheScreenAndAnUnknownOneIsRefused() {
        openHome();
        assertTrue(command("setActionBarTitle&title=" + Uri.encode("Line-up 2024")));
        assertEquals("Line-up 2024", home.getTitle().toString());
        assertTrue(command("changeNavigationDrawerSelectedItem&item=news"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("news", home.getSelectedItemName());
        assertEquals(BASE + "news?userId=", lastLoadedUrl());

        assertTrue(open("leaapp://command?commandName=showMessage&title=Gates&message=" + Uri.encode("Doors open at 7")));
        assertEquals("Doors open at 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(command("showSpinner&show=true"));
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        assertTrue(command("showSpinner&show=false"));
        assertEquals(View.GONE, progressBar().getVisibility());

        Commander commander = new Commander(home, BASE + "app-command", "leaapp://command", progressBar());
        assertThrows(RuntimeException.class, () -> commander.executeCommand(COMMAND + "dance"));
    }

    @Test
    public void openImageShowsTheImageOfTheCommandsUrlUntilTapped() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        BackendServer.start().putFile("poster.png", png.toByteArray());
        openHome();
        assertTrue(command("openImage&url=" + Uri.encode(BackendServer.start().getBaseUrl() + "/files/poster.png")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoPdfAndFacebookCommandsOpenTheirScreensAndTheLinkAfterAVideoIsDroppedOnce() {
        openHome();
        assertTrue(command("openVideo&videoId=abc123"));
        assertEquals("https://www.youtube.com/watch?v=abc123", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(command("setActionBarTitle&title=Dropped"));
        assertEquals("Artists", home.getTitle().toString());
        assertTrue(command("setActionBarTitle&title=Kept"));
        assertEquals("Kept", home.getTitle().toString());

        String pdf = BASE + "files/site-map.pdf";
        assertTrue(command("openPDF&name=site-map.pdf&url=" + Uri.encode(pdf)));
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName() + " site-map.pdf " + pdf, viewer.getComponent().getClassName()
                + " " + viewer.getStringExtra(PDFViewerActivity.PDF_NAME) + " " + viewer.getStringExtra(PDFViewerActivity.PDF_URL));

        // granted on install, as a normal permission the manifest asks for
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(command("shareWithFacebook&url=" + Uri.encode(BASE + "news/12")));
        assertEquals("com.facebook.FacebookActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ticSsoLoginLogsTheTicketShopsUserIn() throws InterruptedException {
        String userId = BackendServer.start().addUser("fan", "pass 1");
        openHome();
        assertTrue(command("ticSsoLogin&username=fan&password=" + Uri.encode("pass 1")));
        waitFor(() -> userId.equals(LeaApp.getInstance().getAccountManager().getUserId()));
    }

    @Test
    public void theKpsPaymentPagesResultReachesTheKpsHandlerAndClosesThePage() throws InterruptedException {
        String userId = BackendServer.start().addUser("fan", "pass");
        BackendServer.start().addCard(userId, "QR-1", "My card", 10, 200, "ACTIVATED");
        LeaApp.getInstance().getAccountManager().logIn(userId, "fan");
        openHome();
        CardIdModel card = new CardIdModel();
        card.setCardQrCode("QR-1");
        LeaApp.getInstance().getPaymentManager().getKpsHandler().startKpsProcess(home, card, 20);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        KpsWebViewActivity page = Robolectric.buildActivity(KpsWebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        WebView webView = (WebView) page.findViewById(R.id.web_view);
        String orderId = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("orderId");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "leaapp://command?commandName=kpspayment&orderId=" + orderId + "&success=true&paymentId=P9"));
        assertTrue(page.isFinishing());
        waitFor(() -> !BackendServer.start().getStatusChanges().isEmpty());
        Map<String, String> change = BackendServer.start().getStatusChanges().get(0);
        assertEquals("READY_TO_TOP_UP " + orderId + " P9", change.get("status") + " " + change.get("orderId") + " " + change.get("paymentId"));
    }

    @Test
    public void theRateAppPageOpensOnceAfterEnoughPagesAndShowPreviousScreenReturnsToThePageBefore() {
        openHome();
        for (int i = 1; i < 20; i++) {
            finishPage(BASE + "artists/" + i);
        }
        assertNull(shadowOf(home).peekNextStartedActivity());
        finishPage(BASE + "artists/20");
        controller.newIntent(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rateApp", home.getSelectedItemName());
        assertEquals(BASE + "rate-app?userId=&showbackbutton=true", lastLoadedUrl());

        finishPage(BASE + "rate-app");
        assertTrue(command("showPreviousScreen"));
        controller.newIntent(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("artists", home.getSelectedItemName());
        assertEquals(BASE + "artists/20", lastLoadedUrl());
        finishPage(BASE + "artists/21");
        assertNull(shadowOf(home).peekNextStartedActivity());
    }
}
