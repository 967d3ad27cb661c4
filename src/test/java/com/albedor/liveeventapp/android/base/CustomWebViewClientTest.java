/*
 * Tests CustomWebViewClient through the WebAppTest base, which supplies the home activity, its
 * controller, web view, client and helpers such as open, finishPage and lastLoadedUrl. The cases
 * cover four areas: links leaving the web app and the confirm dialog, progress bar and toolbar
 * icon while pages load, HTTP auth and SSL errors, and login-required actions that reload the page
 * after login. The answers list records what fake handlers were called with.
 */
package com.albedor.liveeventapp.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;

import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebAppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CustomWebViewClientTest extends WebAppTest {
    private final List<String> answers = new ArrayList<>();

    @Test
    public void linksOutsideTheWebAppAskBeforeTheBrowserOpensAndInAppLinksLoadInPlace() {
        openHome();
        // open returns the client's answer. The web app's own pages and the ticket shop return
        // false and raise no dialog.
        assertFalse(open(BASE + "news"));
        assertFalse(open("https://tickets.venue.example/shop"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String outside = "https://elsewhere.example/page";
        assertTrue(open(outside));
        // The negative button starts nothing, and opening the same link again asks again.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(open(outside));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());
    }

    @Test
    public void aLoadingPageShowsTheProgressBarAndEachFinishedPageSetsTheIconAndIsLoggedWithItsReferrer() {
        openHome();
        // The URL ends in "userId=" with an empty value, as appendWebAppUrlParams produces when
        // nobody is logged in.
        String start = BASE + "artists?userId=";
        client().onPageStarted(webView(), start, null);
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        finishPage(start);
        assertEquals(View.GONE, progressBar().getVisibility());
        assertTrue(showsDrawerIcon());
        // The artist detail page replaces the drawer icon with the back arrow. The viewartist page
        // brings the drawer icon back.
        finishPage(BASE + "artists/3");
        assertFalse(showsDrawerIcon());
        finishPage(BASE + "liveeventapp-geneveservette/artists/viewartist?id=3");
        assertTrue(showsDrawerIcon());

        List<String> referrers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CustomWebViewClient.class.toString())) {
            if (item.msg.contains("event: pageOpen")) {
                // The regex keeps the referrer value up to the next comma or brace. The first page
                // logs "N/A", and each later page logs the previous page's URL.
                referrers.add(item.msg.replaceAll(".*referrer=([^,}]*).*", "$1"));
            }
        }
        assertEquals(List.of("N/A", start, BASE + "artists/3"), referrers);
    }

    @Test
    public void basicAuthOfTheWebAppIsAnsweredWithTheDecryptedPasswordWhenEnabledAndAnSslErrorCancelsTheLoad() {
        openHome();
        HttpAuthHandler challenge = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }
        };
        client().onReceivedHttpAuthRequest(webView(), challenge, "webapp.venue.example", "preview");
        assertTrue(answers.isEmpty());

        // the app started again with basic authentication enabled
        System.setProperty("web_app.basicAuthentication.enabled", "true");
        try {
            LeaApp.getInstance().onCreate();
        } finally {
            System.clearProperty("web_app.basicAuthentication.enabled");
        }
        // The host outside the web app gets no answer; only the web app host gets the user
        // "preview" with its decrypted password.
        client().onReceivedHttpAuthRequest(webView(), challenge, "cdn.elsewhere.example", "preview");
        client().onReceivedHttpAuthRequest(webView(), challenge, "webapp.venue.example", "preview");
        assertEquals(List.of("preview:venue-preview"), answers);

        client().onReceivedSslError(webView(), new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.add("cancelled");
            }
        }, null);
        // Index 1, because index 0 holds the basic-auth answer.
        assertEquals("cancelled", answers.get(1));
    }

    @Test
    public void aLoggedOutUserIsSentToLoginWhenReportingOrPostingAndThePageFollowsAfterLogin() {
        // News is the current drawer item, and it is the page reloaded after the second login
        // below.
        openHome().selectItemFromDrawer("news");
        shadowOf(Looper.getMainLooper()).idle();
        String report = BASE + "spotting/addreport?messageId=4";
        assertTrue(open(report));
        logInAndReturn(assertLoginStarted(), "U3");
        // Once login returns, the report page that required it is loaded again.
        assertEquals(report, lastLoadedUrl());

        LeaApp.getInstance().getAccountManager().logOut();
        // A request to the message-posting page also sends a logged-out user to login. After login
        // the current drawer item reloads with the new userId.
        client().shouldInterceptRequest(webView(), BASE + "spotting/message?text=hello");
        logInAndReturn(assertLoginStarted(), "U4");
        assertEquals(BASE + "news?userId=U4", lastLoadedUrl());
    }

    private void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean showsDrawerIcon() {
        return home.getToolbar().getNavigationIcon() instanceof DrawerArrowDrawable;
    }

    private Intent assertLoginStarted() {
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request code is the value login results are matched on.
        assertEquals(8695, login.requestCode);
        return login.intent;
    }

    /** The login screen answers with the positions it was given; no drawer item asked for it. */
    private void logInAndReturn(Intent login, String userId) {
        LeaApp.getInstance().getAccountManager().logIn(userId, "fan");
        // The result is delivered while paused and handled on resume, as in a real round trip
        // through another activity.
        controller.pause();
        // The login intent is passed back as the result data, so the extras it was started with
        // come back unchanged.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, login);
        controller.resume();
    }
}
