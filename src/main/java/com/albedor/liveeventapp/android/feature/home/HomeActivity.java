/*
 * Hosts the members area on top of GoogleApiClientActivity. Creation logs the incoming intent and
 * sets up the Facebook SDK and a callback manager. When online, it also starts payment auto-retry
 * if configured, reports a rooted device and logs notification extras. Activity results go to the
 * web view fragment when shown and always to the callback manager. A deep link with data and menu
 * parameters opens once on resume, and a search intent reloads the current page with the query
 * appended.
 */
package com.albedor.liveeventapp.android.feature.home;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.AutoRetryHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.SecurityUtils;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.paymit_integration.PaymitResponseHandler;
import com.albedor.liveeventapp.android.feature.geofence.GoogleApiClientActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an activity container for the members area
 */
public class HomeActivity extends GoogleApiClientActivity {
    private static final String LOG_TAG = HomeActivity.class.getSimpleName();
    /**
     * Set in onCreateExceptionSafe; onActivityResult relies on it being set.
     */
    private CallbackManager callbackManager;
    private static final String FIREBASE_ATTRS = "FIREBASE_ACTIVITY";

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        final Intent receivedIntent = getIntent();
        if (receivedIntent.getData() != null) {
            Log.d(LOG_TAG, receivedIntent.getDataString());
        }

        if (receivedIntent.getExtras() != null) {
            Log.d(LOG_TAG, receivedIntent.getExtras().toString());
        }

        // Initialize facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Create a callback manager to handle the login responses.
        callbackManager = CallbackManager.Factory.create();

        // Auto-retry, the rooted check and the notification logging all need this check to pass;
        // offline, creation ends after the Facebook setup.
        if (LoginUtils.hasInternetConnection(this, false)) {
            // Auto-retry only runs when the app config defines paymentUrls.
            if (LeaApp.getInstance().getConfig().hasPath("paymentUrls")) {
                new AutoRetryHandler().startAutoRetry();
            }
            checkIfDeviceIsRooted();

            /**
             * NOTIFICATION LOGIC
             * Here you can set actions when app is opened from a notification
             */
            if (getIntent().hasExtra(FIREBASE_ATTRS)) {
                Log.d(LOG_TAG, getIntent().getExtras().getString(FIREBASE_ATTRS));
                Bundle b = getIntent().getExtras();
                // Every extra is logged as its key, its value and the value's runtime class name.
                for (String key : b.keySet()) {
                    Object value = b.get(key);
                    Log.d("DATA_SENT", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
            /**
             * NOTIFICATION LOGIC ENDS HERE
             */
        }
    }

    private void checkIfDeviceIsRooted() {
        if (SecurityUtils.isDeviceRooted()) {
            // The report is asynchronous and its callback only logs, so the activity does not wait
            // on it and a failed report is ignored.
            LeaApp.getInstance().getServices().sendRootedDeviceNotification().addCallback(new FutureCallback<Response>() {
                @Override
                public void onSuccess(Response result) {
                    JSONObject jsonResult = PaymitResponseHandler.extractResponseJsonObject(result);
                    try {
                       // Success is logged only when the result field equals the OK status; a
                       // missing result field throws JSONException, which is logged.
                       if (jsonResult.getString("result").equals(GeneralResponseModel.RESULT_STATUS_OK)){
                            Log.d(LOG_TAG, "Server notified of rooted device");
                       }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Failed parsing rooted device response", e);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    //failed to notify
                }
            });
        } else {
            Log.d(LOG_TAG, "Device is not rooted");
        }
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.home_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the web view fragment if it is currently shown.
        if (getCurrentFragment() instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) getCurrentFragment();
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Every result also reaches the callback manager, whichever fragment is showing.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the app is opened with a link carrying a base64 encoded "data" url and a "menu" item,
     * the decoded url is opened once, when it arrives, with the menu item's url as fallback.
     */
    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        // Both data and menu must be present; a link with only one of them is left on the intent
        // untouched.
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("data") != null && getIntent().getData().getQueryParameter("menu") != null) {
            String data = getIntent().getData().getQueryParameter("data");
            // The data parameter is decoded with Base64.DEFAULT, and the bytes become a String in
            // the platform default charset before template resolution with a null second argument.
            String decodedData = new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
            String url = resolveTemplateUrl(decodedData, null);
            String menuItem = getIntent().getData().getQueryParameter("menu");
            String fallbackUrl = resolveFallbackUrl(menuItem);
            openItemWithArguments(url, fallbackUrl);
            // Clearing the data makes later resumes skip this block, so the link opens only once.
            getIntent().setData(null);
        }
    }

    /**
     * A query submitted in the search box of the showing page loads that item's page with the
     * query as one more parameter.
     */
    @Override
    public void onNewIntentExceptionSafe(Intent intent) {
        super.onNewIntentExceptionSafe(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && getCurrentFragment() instanceof WebViewFragment) {
            // The page comes from the selected item's name, and the query is url-encoded and
            // appended after an ampersand, which relies on the page url already having a query
            // string.
            String page = resolveFallbackUrl(getSelectedItemName());
            ((WebViewFragment) getCurrentFragment()).loadUrl(page + "&" + SearchManager.QUERY + "=" + Uri.encode(intent.getStringExtra(SearchManager.QUERY)));
        }
    }
}
