/*
 * Loads the URL from the intent into a web view with JavaScript enabled. A WebViewClient decides
 * for each navigation: URLs that the Commander, built from config keys web_app.commandUrl and
 * web_app.commandUrlExt, recognises are executed instead of loaded, and all others load in this
 * view. The progress bar hides when a page finishes.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.web_app.commander.Commander;
import com.typesafe.config.Config;

/**
 * Shows the KPS payment page given under "kps-url". The page stays in this web view; its result
 * arrives as the app's command URL, which goes to the Commander ("kpspayment").
 */
public class KpsWebViewActivity extends ToolbarActivity {

    public static final String INTENT_KPS_URL = "kps-url";

    @Override
    protected void setupContentView() {
        setContentView(R.layout.kps_web_view);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setTitle(getString(R.string.payment_kps));
        final View progressBar = findViewById(R.id.progressBar);
        Config config = LeaApp.getInstance().getConfig();
        final Commander commander = new Commander(this, config.getString("web_app.commandUrl"),
                config.getString("web_app.commandUrlExt"), progressBar);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the command URL itself; returning
                // false lets the page load inside this view.
                if (commander.isUrlWithCommand(url)) {
                    commander.executeCommand(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each finished load, redirects included; nothing here shows the bar
                // again.
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(INTENT_KPS_URL));
    }
}
