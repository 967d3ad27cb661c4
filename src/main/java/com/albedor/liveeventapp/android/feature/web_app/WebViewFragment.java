/*
 * Navigation-drawer fragment that hosts a CustomWebView. prepareBundles decides which URL goes
 * into the argument bundle: a one-shot last-screen URL from the activity intent, or else the menu
 * item's URL with web-app parameters added. onCreateViewExceptionSafe reads that URL, prepares the
 * web view and loads it. On resume, it consumes the shared-preferences markers left by
 * MessageBoardPermissionChecker to reopen a report page or reload with the current user id. It
 * also adds a styled search menu when the config asks for one, lets the host send back presses
 * into web history, and returns file-chooser results to CustomWebChromeClient.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.CustomWebChromeClient;
import com.albedor.liveeventapp.android.base.CustomWebViewClient;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerFragment;
import com.albedor.liveeventapp.android.feature.home.CustomWebView;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.typesafe.config.ConfigException;

public class WebViewFragment extends NavigationDrawerFragment {

    private static final String LOG_TAG = WebViewFragment.class.toString();
    public static final String URL_ARGUMENT_KEY = "URL_ARGUMENT_KEY";
    public static final String URL_FALLBACK_KEY = "URL_FALLBACK_KEY";
    public static final String URL_OF_LAST_SCREEN_KEY = "URL_OF_LAST_SCREEN_KEY";
    public static final String SHOULD_APPEND_SHOW_BACK_BUTTON_KEY = "SHOULD_APPEND_SHOW_BACK_BUTTON_KEY";

    private CustomWebView webView;
    private String url;
    private String fallbackKey;

    private CustomWebChromeClient customWebChromeClient;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // Without this, the framework would not call the options-menu callback below for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenuExceptionSafe(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenuExceptionSafe(menu, inflater);
        Activity activity = getActivity();
        // The host activity must be a NavigationDrawerActivity, because its selected item name
        // picks the config entry.
        NavigationDrawerActivity navDrawerActivity = (NavigationDrawerActivity) activity;
        String menuType;

        // If the config lookup throws ConfigException, the method returns early and no extra menu
        // is added.
        try {
            //Checks if this menu item has a specified menu in the config, thus can be search view
            menuType = LeaApp.getInstance().getConfig().getConfig(navDrawerActivity.getSelectedItemName()).getString("menu");
        } catch (ConfigException ignore) {
            return;
        }
        if ("search_menu".equals(menuType)) {
            inflater.inflate(R.menu.search_menu, menu);
            //Gets the searchView to add text styling
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            // Add Searchable Configuration
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            // Search submissions are routed to HomeActivity through its searchable info rather
            // than handled here.
            ComponentName componentName = new ComponentName(activity, HomeActivity.class);
            // HomeActivity is the searchable activity
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(componentName);
            searchView.setSearchableInfo(searchableInfo);
            //Sets styling to the searchView
            EditText searchSrcText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchSrcText.setTextColor(getResources().getColor(R.color.searchTextColor));
            searchSrcText.setHintTextColor(getResources().getColor(R.color.introEditTextHint));
        }
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);
        // This key is filled by prepareBundles when the drawer builds the fragment's arguments.
        url = getArguments().getString(URL_ARGUMENT_KEY);

        // The fallback is optional; when the key is absent, fallbackKey is left untouched.
        if (getArguments().containsKey(URL_FALLBACK_KEY)) {
            fallbackKey = getArguments().getString(URL_FALLBACK_KEY);
        }
        // Order matters: prepareWebView reads url and fallbackKey and creates webView, the
        // subclass hook runs before the first load, and loadUrl needs webView to exist.
        prepareWebView(rootView);
        performActionBeforeCreateViewFinished();
        loadUrl(url);
        return rootView;
    }

    /**
     * Hook for subclasses to act on the prepared web view before the initial URL is loaded.
     */
    protected void performActionBeforeCreateViewFinished() {
        // DO nothing here
    }

    protected void prepareWebView(View rootView) {
        webView = (CustomWebView) rootView.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        View progressBar = rootView.findViewById(R.id.progressBar);
        Activity activity = getActivity();

        // For example, with url "a" and fallback "b", the view gets fallback "b" and the client
        // opens "b"; with fallback "a", the view gets no fallback, but the client still gets "a".
        boolean isFallBackUrl = (fallbackKey != null && !url.equals(fallbackKey));
        webView.setFallBackUrl(isFallBackUrl ? fallbackKey : null);
        String urlToOpen = fallbackKey != null ? fallbackKey : url;
        webView.setWebViewClient(new CustomWebViewClient(progressBar, activity, urlToOpen));

        // The chrome client is attached only when a connection is reported; the instance is kept
        // across view rebuilds so onActivityResult talks to the same client.
        if (LoginUtils.hasInternetConnection(getActivity(), false)) {
            if (customWebChromeClient == null) {
                customWebChromeClient = new CustomWebChromeClient(getActivity());
            }
            webView.setWebChromeClient(customWebChromeClient);
            Log.d(LOG_TAG, String.format("Preparing WebViewFragment with URL [%s]", url));
        }
    }

    @Override
    public void onResumeExceptionSafe() {
        String reportUrl = LeaApp.getInstance().getSharedPreferencesStorage().readString(MessageBoardPermissionChecker.SHARED_PREFS_REPORT_URL, null);
        if (reportUrl != null) {
            // The stored report URL is cleared before loading so it is opened only once per login
            // redirect.
            LeaApp.getInstance().getSharedPreferencesStorage().storeString(MessageBoardPermissionChecker.SHARED_PREFS_REPORT_URL, null);
            loadUrl(reportUrl);
        }

        boolean reloadPage = LeaApp.getInstance().getSharedPreferencesStorage().readBoolean(MessageBoardPermissionChecker.SHARED_PREFS_RELOAD_URL, false);
        if (reloadPage) {
            LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(MessageBoardPermissionChecker.SHARED_PREFS_RELOAD_URL, false);
            // Keeps everything before "userId=" and appends the current user id, dropping any
            // later parameters; for example, "h/x?a=1&userId=5&b=2" becomes "h/x?a=1&userId=42"
            // for user 42, so url must contain "userId=".
            String reloadUrl = url.substring(0, url.indexOf("userId="));
            reloadUrl += "userId=" + LeaApp.getInstance().getAccountManager().getUserId();
            loadUrl(reloadUrl);
        }
        // The parent's resume logic runs only after any pending reload has been started.
        super.onResumeExceptionSafe();
    }


    /**
     * Only usable after onCreateViewExceptionSafe has created webView.
     */
    public void loadUrl(String url) {
        Log.i(LOG_TAG, "Loading URL " + url);
        webView.loadUrl(url);
    }

    /**
     * Returns true when the web view's own history consumed the press; false leaves the press to
     * the caller.
     */
    public boolean consumeBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public Bundle prepareBundles(MenuItemDataModel menuItemDataModel, Activity activity) {
        String urlToLoad = null;

        // The last-screen URL is one-shot: removing it from the intent means later builds fall
        // back to the menu item's URL.
        if (activity != null && activity.getIntent() != null && activity.getIntent().hasExtra(URL_OF_LAST_SCREEN_KEY)) {
            urlToLoad = activity.getIntent().getStringExtra(URL_OF_LAST_SCREEN_KEY);
            activity.getIntent().removeExtra(URL_OF_LAST_SCREEN_KEY);
        }

        // isEmpty covers both a missing and an empty last-screen URL.
        if (TextUtils.isEmpty(urlToLoad)) {
            urlToLoad = new UrlHelper().appendWebAppUrlParams(menuItemDataModel.getUrl());
            if (activity.getIntent().getBooleanExtra(SHOULD_APPEND_SHOW_BACK_BUTTON_KEY, false)) {
                // The back-button flag applies only to menu URLs and is also removed after one
                // use.
                urlToLoad += "&showbackbutton=true";
                activity.getIntent().removeExtra(SHOULD_APPEND_SHOW_BACK_BUTTON_KEY);
            }

        }

        // The URL is added on top of whatever the parent puts into the bundle.
        Bundle args = super.prepareBundles(menuItemDataModel, activity);
        args.putString(URL_ARGUMENT_KEY, urlToLoad);

        return args;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CustomWebChromeClient.FILE_CHOOSER_REQUEST_CODE) {
            // A result is handled here only if the chrome client has a pending chooser: either the
            // Uri-array callback or an older single-Uri upload with a captured image.
            if (customWebChromeClient.getCapturedImageURI() != null || customWebChromeClient.getFilePathCallback() != null) {
                if (customWebChromeClient.getFilePathCallback() != null) {
                    Uri[] result = null;
                    if (resultCode == Activity.RESULT_OK) {
                        // A successful result with no intent is treated as a camera capture, so
                        // the stored photo path is returned.
                        if (intent == null) {
                            if (customWebChromeClient.getCameraPhotoPath() != null) {
                                result = new Uri[]{Uri.parse(customWebChromeClient.getCameraPhotoPath())};
                            }
                        } else {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                result = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                    // The callback always receives a value, null when cancelled or empty, so the
                    // page's file chooser completes.
                    customWebChromeClient.getFilePathCallback().onReceiveValue(result);
                    // Cleared so a later result does not call the same callback again.
                    customWebChromeClient.setFilePathCallback(null);
                } else if (customWebChromeClient.getCapturedImageURI() != null) {
                    // For the single-Uri path, picked content wins; otherwise the captured image
                    // URI is sent.
                    if (intent != null && intent.getData() != null) {
                        customWebChromeClient.getUploadMessage().onReceiveValue(intent.getData());
                    } else {
                        customWebChromeClient.getUploadMessage().onReceiveValue(customWebChromeClient.getCapturedImageURI());
                    }
                }
            } else {
                // No chooser is pending, so the result is passed to the parent.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
