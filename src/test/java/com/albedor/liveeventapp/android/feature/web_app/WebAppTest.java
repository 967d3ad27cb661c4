package com.albedor.liveeventapp.android.feature.web_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

/**
 * The web app on the home screen; a test plays the page's part by calling the screen's
 * WebViewClient with the URLs the page would load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebAppTest {
    protected static final String BASE = "https://webapp.venue.example/";
    protected static final String COMMAND = BASE + "app-command?commandName=";

    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Before
    public void resetBackend() {
        BackendServer.start().reset();
    }

    protected HomeActivity openHome() {
        return openHome(null);
    }

    protected HomeActivity openHome(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    protected WebView webView() {
        return (WebView) home.findViewById(R.id.web_view);
    }

    protected WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** The web page's own progress bar. */
    protected View progressBar() {
        return ((View) webView().getParent()).findViewById(R.id.progressBar);
    }

    protected String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The page follows a link; true when the web view does not load it. */
    protected boolean open(String url) {
        return client().shouldOverrideUrlLoading(webView(), url);
    }

    protected boolean command(String nameAndParameters) {
        return open(COMMAND + nameAndParameters);
    }

    protected void finishPage(String url) {
        client().onPageFinished(webView(), url);
    }
}
