package com.albedor.liveeventapp.android.feature.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.network.Services;
import com.google.common.util.concurrent.FutureCallback;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Connectivity check, the login screen for items that need a logged-in user, and the login and
 * registration requests to the backend.
 */
public final class LoginUtils {

    public static final int LOGIN_REQUEST_CODE = 8695;
    public static final String NEW_POSITION_KEY = "nPosition";
    public static final String PREVIOUS_POSITION_KEY = "pPosition";

    private LoginUtils() {
    }

    public static boolean hasInternetConnection(Context context, boolean showDialog) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected && showDialog && context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.login_noInternetConnection)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return connected;
    }

    /**
     * Opens the login screen. When the user has logged in, the activity gets RESULT_OK for
     * {@link #LOGIN_REQUEST_CODE} with both positions back as "nPosition" and "pPosition".
     */
    public static void performRequiredLogin(Activity activity, int position, int oldPosition) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(NEW_POSITION_KEY, position);
        intent.putExtra(PREVIOUS_POSITION_KEY, oldPosition);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Posts the form to the url on a worker thread. When the backend answers "OK" the user it names
     * is logged in and the callback gets the username; otherwise the callback gets a failure whose
     * message can be shown to the user. Callbacks run on the main thread.
     */
    public static void sendLoginForm(final String url, final Map<String, String> formFields, final FutureCallback<String> callback) {
        new FutureCallbackWrapper<JSONObject>(Dispatch.getGlobalDispatcher().execute(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return postForm(url, formFields);
            }
        })).addCallback(new FutureCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if ("OK".equals(result.optString("result"))) {
                    String username = result.optString("username");
                    LeaApp.getInstance().getAccountManager().logIn(result.optString("userId"), username);
                    callback.onSuccess(username);
                } else {
                    callback.onFailure(new Exception(result.optString("resultMessage")));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(new Exception(LeaApp.getInstance().getString(R.string.login_requestFailed), t));
            }
        });
    }

    private static JSONObject postForm(String url, Map<String, String> formFields) throws Exception {
        return new JSONObject(Services.send(url, formFields));
    }
}
