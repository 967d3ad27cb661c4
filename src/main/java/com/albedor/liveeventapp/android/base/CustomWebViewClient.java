package com.albedor.liveeventapp.android.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.web_app.EncryptionHelper;
import com.albedor.liveeventapp.android.feature.web_app.MessageBoardPermissionChecker;
import com.albedor.liveeventapp.android.feature.web_app.commander.Commander;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes WebView navigation. Command URLs go to the Commander. URLs outside baseUrl and the
 * configured in-app prefixes go to a confirmation dialog for the external browser. Everything else
 * loads in place.
 */
public class CustomWebViewClient extends WebViewClient {
    private static final String LOG_TAG = CustomWebViewClient.class.toString();
    private MessageBoardPermissionChecker messageBoardPermissionChecker;
    private Commander commander;
    private EncryptionHelper encryptionHelper = new EncryptionHelper();
    private Activity context;
    private View progressBar;
    private List<String> urlsOpenedInTheApp;
    private String baseUrl;
    private String previousUrl;
    private String startingUrl;
    private DialogHelper dialogHelper;

    /**
     * init runs before startingUrl is assigned, so an overriding init sees startingUrl as null.
     */
    public CustomWebViewClient(View progressBar, Activity context, String startingUrl) {
        init(progressBar, context);
        this.startingUrl = startingUrl;
    }

    protected void init(View progressBar, Activity context) {
        this.progressBar = progressBar;
        this.context = context;

        // getString throws if a key is missing, so construction fails without web_app.commandUrl,
        // web_app.commandUrlExt and web_app.baseUrl.
        Config config = LeaApp.getInstance().getConfig();
        String commanderUrl = config.getString("web_app.commandUrl");
        String commanderUrlExt = config.getString("web_app.commandUrlExt");
        this.commander = new Commander(context, commanderUrl, commanderUrlExt, this.progressBar);
        this.baseUrl = config.getString("web_app.baseUrl");
        this.messageBoardPermissionChecker = new MessageBoardPermissionChecker(context, baseUrl);

        // Without this list, only URLs starting with baseUrl stay inside the WebView.
        if (config.hasPath("urlsOpenedInTheApp")) {
            this.urlsOpenedInTheApp = config.getStringList("urlsOpenedInTheApp");
        } else {
            this.urlsOpenedInTheApp = new ArrayList<>();
        }

        this.dialogHelper = new DialogHelper();
    }

    /**
     * Answers basic authentication requests of the base URL's host using the configured
     * credentials; any other request is cancelled.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Config config = LeaApp.getInstance().getConfig();
        boolean enabled = false;
        String username, password, encryptedPassword;

        Config configBasicAuth = null;

        // enabled is only set inside this block, so configBasicAuth is non-null whenever the
        // branch below runs. A present section must contain an "enabled" key, or getBoolean
        // throws.
        if (config.hasPath("web_app.basicAuthentication")) {
            configBasicAuth = config.getConfig("web_app.basicAuthentication");
            enabled = configBasicAuth.getBoolean("enabled");
        }

        if (enabled && host.equals(Uri.parse(baseUrl).getHost())) {
            username = configBasicAuth.getString("username");
            encryptedPassword = configBasicAuth.getString("encryptedPassword");
            // The password is kept encrypted in the config and decrypted on each challenge.
            password = encryptionHelper.decryptString(encryptedPassword);
            handler.proceed(username, password);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Handler for received errors.
     *
     * Only logging for debugging purposes.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(LOG_TAG, String.format("onReceivedError with errorCode [%s] and description [%s]", errorCode, description));
    }

    /**
     * Handler for SSL errors.
     * <p/>
     * Logs the error and cancels the load.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(LOG_TAG, String.format("onReceivedError with error [%s]",
                error != null ? error.toString() : "N/A"));
        // Cancelling means a page with any certificate error never loads.
        handler.cancel();
    }

    /**
     * Check whether an URL that should be loaded is a command or if the
     * URL should be opened in an external browser.
     *
     * The first load after a started YouTube video only resets that flag.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlToBeLoaded) {
        // Returning true stops the WebView from loading the URL. The first navigation after a
        // video start is therefore dropped, not just used to reset the flag.
        if (LeaApp.getInstance().getSharedPreferencesStorage().readBoolean("youtube-video-started", false)) {
            LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean("youtube-video-started", false);
            return true;
        }
        Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + urlToBeLoaded);
        try {
            // The commander is checked first, and the || short-circuits, so a command URL is never
            // sent to the external browser.
            boolean handledExternalOrCommand = checkCommander(urlToBeLoaded) || checkForExternalLinks(urlToBeLoaded);
            if (handledExternalOrCommand) {
                // True is returned as soon as the dialog is shown, so the WebView drops the URL
                // whatever the user answers.
                return true;
            }
            boolean redirectedToLoginPage = messageBoardPermissionChecker.shouldRedirectToLoginWhenReportingMessage(urlToBeLoaded);
            if (redirectedToLoginPage) {
                return true;
            }
        } catch (RuntimeException ex) {
            // Any failure falls through to the default handling below instead of breaking
            // navigation.
            Log.e(LOG_TAG, "There was a problem in shouldOverrideUrlLoading", ex);
        }
        return super.shouldOverrideUrlLoading(webView, urlToBeLoaded);
    }

    /**
     * Check if the url points to an external link which has to be opened
     * in an external browser and opens it in the external browser.
     *
     * @param urlToBeLoaded the url which should be loaded in the webview.
     * @return true if the url is opened in an external browser.
     */
    protected boolean checkForExternalLinks(String urlToBeLoaded) {
        // Once isExternalLink turns false it stays false. A URL counts as external only if it
        // starts with neither baseUrl nor any in-app prefix, and an empty list leaves the baseUrl
        // test to decide alone. Example: with baseUrl "a/" and prefixes ["b/", "c/"], "c/x" is
        // internal and "d/x" is external.
        boolean isExternalLink = !urlToBeLoaded.startsWith(baseUrl);
        for (String url : urlsOpenedInTheApp) {
            if (isExternalLink && !urlToBeLoaded.startsWith(url)) {
                isExternalLink = true;
            } else {
                isExternalLink = false;
            }
        }

        if (isExternalLink) {
            openUrlInExternalBrowser(urlToBeLoaded);
        }

        return isExternalLink;
    }

    /**
     * Check if an url should be loaded is a command or not.
     * If it is, opens it using the commander and returns true.
     *
     * @param urlToBeLoaded the url which should be loaded in the webview.
     * @return true if the url is a command.
     */
    protected boolean checkCommander(String urlToBeLoaded) {
        Log.d(LOG_TAG, String.format("checkCommander with url [%s]", urlToBeLoaded));
        if (commander.isUrlWithCommand(urlToBeLoaded)) {
            this.commander.executeCommand(urlToBeLoaded);
            return true;
        }
        return false;
    }

    /**
     * @param url is the link of the page
     *            Shows a confirmation dialog if the user really wants to open an external browser
     */
    private void openUrlInExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));

        dialogHelper.showConfirmationDialog(context, R.string.dialog_openLinkInBrowser, intent);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            this.progressBar.setVisibility(View.VISIBLE);
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "There was a problem in onPageStarted", ex);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url != null) {
            // Called for every resource request, on a thread other than the UI thread. Nothing
            // here changes the request, which is always passed to the default handling.
            messageBoardPermissionChecker.shouldRedirectToLoginWhenPostingMessage(url);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        String currentSelectedItemViewName = null;
        if (context instanceof NavigationDrawerActivity) {
            currentSelectedItemViewName = ((NavigationDrawerActivity) context).getSelectedItemName();
        }
        // The rate dialog check runs outside the try, so an exception from it is not caught here.
        RateAppHelper rateAppHelper = new RateAppHelper(context, url, currentSelectedItemViewName);
        rateAppHelper.openRateAppIfPreconditionsAreMet();

        try {
            Log.d(LOG_TAG, String.format("Url [%s] finished loading", url));

            pushEventOnTagManager(view, url);
            this.progressBar.setVisibility(View.GONE);
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "There was a problem in onPageFinished", ex);
        }
        // This runs after the try, so the menu icon is still updated when tracking or hiding the
        // progress bar fails.
        resolveMenuIcon(view, url);
        super.onPageFinished(view, url);
    }

    /**
     * Enables the drawer indicator on artist pages, on the starting page,
     * or when there is no history to go back to.
     */
    private void resolveMenuIcon(final WebView view, final String url) {
        if (context instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) context;
            // An artist page always shows the drawer indicator, ahead of the starting-page check.
            if (isGSCHArtistUrl(url)) {
                homeActivity.setDrawerIndicatorEnabled(true);
            } else if (startingUrl != null) {
                boolean showHamburgerIcon = startingUrl.equals(url);
                if (showHamburgerIcon) {
                    // Clearing history on the starting page keeps Back from going past it.
                    view.clearHistory();
                }
                homeActivity.setDrawerIndicatorEnabled(showHamburgerIcon);
            } else {
                // Without a starting URL, the indicator shows only when there is no page to go
                // back to.
                homeActivity.setDrawerIndicatorEnabled(!view.canGoBack());
            }
        }
    }

    private boolean isGSCHArtistUrl(String url) {
        return url.contains("liveeventapp-geneveservette/artists/viewartist");
    }

    /**
     * pushes information about the pageview towards firebase analytics
     */
    private void pushEventOnTagManager(final WebView view, final String url) {
        String eventName = "pageOpen";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle analyticsBundle = new Bundle();
        // pageUrl comes from the WebView. referrer is the url of the previously finished page, and
        // the first page reports "N/A".
        analyticsBundle.putString("pageUrl", view.getUrl());
        analyticsBundle.putString("referrer", previousUrl != null ? previousUrl : "N/A");
        analyticsBundle.putString("pageTitle", view.getTitle());
        firebaseAnalytics.logEvent(eventName, analyticsBundle);
        // This is updated after logging, so the current event still carries the prior page as its
        // referrer.
        previousUrl = url;
        Log.i(LOG_TAG, "Logged Firebase Analytics event: " + eventName + ", " + analyticsBundle);

    }

}
