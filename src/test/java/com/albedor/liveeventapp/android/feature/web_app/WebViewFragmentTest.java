/*
 * Robolectric tests of the home screen's web view, driven through the WebAppTest helpers that call
 * the screen's WebViewClient and WebChromeClient directly. They check which URL is loaded for an
 * item, a deep link, a search and a web error. They also check how back presses walk the web
 * history, which items show the search menu, and how a file chooser's answer reaches the page.
 * Each test opens the home screen itself.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.Menu;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class WebViewFragmentTest extends WebAppTest {

    @Test
    public void loadsTheItemsUrlForTheUserAndBackGoesBackInTheWebHistoryFirst() {
        // Logging in before the screen opens puts "U7" into the loaded URL; with nobody logged in
        // the parameter stays empty, as in "news?userId=".
        LeaApp.getInstance().getAccountManager().logIn("U7", "fan");
        openHome();
        assertEquals(BASE + "artists?userId=U7", lastLoadedUrl());

        shadowOf(webView()).pushEntryToHistory(BASE + "artists?userId=U7");
        shadowOf(webView()).pushEntryToHistory(BASE + "artists/3");
        // With two history entries, the first back press is expected to go back in the web view,
        // not finish; the second finishes the activity.
        home.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aDeepLinkedPageThatFailsIsReplacedByItsItemsPage() {
        String page = BASE + "news/12";
        // The link carries the page URL Base64-encoded and then URL-encoded in "data", while
        // "menu" names its item.
        String data = Uri.encode(Base64.encodeToString(page.getBytes(), Base64.NO_WRAP));
        openHome(new Intent(Intent.ACTION_VIEW, Uri.parse("hallenstadion://open?menu=news&data=" + data)));
        assertEquals(page, lastLoadedUrl());

        // A host lookup failure on the deep-linked page makes the screen load the news item's own
        // URL instead.
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        assertEquals(BASE + "news?userId=", lastLoadedUrl());

        // the link opens once: the user's next choice stays when the screen comes back
        home.selectItemFromDrawer("artists");
        // A full stop-and-restart cycle, then idling the main looper so that posted work runs
        // before the check.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "artists?userId=", lastLoadedUrl());
    }

    @Test
    public void aSubmittedSearchLoadsTheShowingItemsPageWithTheQuery() {
        LeaApp.getInstance().getAccountManager().logIn("U7", "fan");
        openHome();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock & roll"));
        // The query comes after "userId", encoded: the space as %20 and "&" as %26.
        assertEquals(BASE + "artists?userId=U7&query=rock%20%26%20roll", lastLoadedUrl());
    }

    @Test
    public void theSearchMenuShowsOnlyOnItemsWhoseConfigAsksForIt() {
        openHome();
        Menu menu = home.getToolbar().getMenu();
        assertTrue(menu.findItem(R.id.menu_search).getActionView() instanceof SearchView);

        home.selectItemFromDrawer("news");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getToolbar().getMenu().findItem(R.id.menu_search));
    }

    @Test
    public void theFileChoosersResultReachesThePage() {
        openHome();
        List<Uri[]> answers = new ArrayList<>();
        // Each answer the page receives is appended, so index 0 belongs to the first chooser and
        // index 1 to the second.
        ValueCallback<Uri[]> form = answers::add;

        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), form, null);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(11111, chooser.requestCode);
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/ticket.pdf")));
        assertEquals(Uri.parse("content://docs/ticket.pdf"), answers.get(0)[0]);

        // the camera answers with no data: the photo file made for it goes to the page
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), form, null);
        // The result has no data intent.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(answers.get(1)[0].toString().startsWith("content://ch.melrenia.liveevent.hallenstadion.fileprovider/"));
    }
}
