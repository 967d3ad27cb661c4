/*
 * Wraps whatever client is set, so each overridden callback reaches that client and a load error
 * also triggers at most one reload from the fallback URL. The URL is cleared before it is loaded,
 * so a failing fallback page stops there instead of looping. Calling setFallBackUrl again arms one
 * more retry.
 */
package com.albedor.liveeventapp.android.feature.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that replaces a page which fails to load by its fallback URL (once). It sees the
 * failure by passing the client it is given through a client of its own.
 */
public class CustomWebView extends WebView {
    private String fallBackUrl;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFallBackUrl(String fallBackUrl) {
        this.fallBackUrl = fallBackUrl;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The given client must not be null, since each callback of the wrapper calls it directly.
        super.setWebViewClient(new FallbackWebViewClient(client));
    }

    /**
     * Only the overridden callbacks reach the wrapped client; any other WebViewClient callback
     * gets the base class's default behaviour.
     */
    private class FallbackWebViewClient extends WebViewClient {
        private final WebViewClient client;

        FallbackWebViewClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The caller's client sees the error before the fallback load starts.
            client.onReceivedError(view, errorCode, description, failingUrl);
            if (fallBackUrl != null) {
                // Copied and cleared before loading: if the fallback page fails too, this callback
                // runs again, finds null, and does nothing more.
                String url = fallBackUrl;
                fallBackUrl = null;
                view.loadUrl(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return client.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            client.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }
    }
}
