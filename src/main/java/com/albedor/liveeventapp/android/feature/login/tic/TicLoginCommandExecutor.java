/*
 * Takes "username" and "password" from the command and posts them, in that order, to the ticket
 * shop login URL from the configuration through the shared login request. Success is only logged;
 * a failure is logged and its message shown as a long toast.
 */
package com.albedor.liveeventapp.android.feature.login.tic;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;
import com.google.common.util.concurrent.FutureCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command "ticSsoLogin": single sign-on with the ticket shop's login. The command's "username" and
 * "password" go to the ticket shop's login URL, and the user it answers with is logged in.
 */
public class TicLoginCommandExecutor implements CommandExecutor {

    private static final String LOG_TAG = TicLoginCommandExecutor.class.getSimpleName();

    @Override
    public void executeCommand(Uri command) {
        Map<String, String> formFields = new LinkedHashMap<>();
        for (String name : new String[]{"username", "password"}) {
            String value = command.getQueryParameter(name);
            // A missing parameter is sent as empty text, so the form always holds both fields.
            formFields.put(name, value != null ? value : "");
        }
        LoginUtils.sendLoginForm(LeaApp.getInstance().getConfigurationService().getTicLoginUrl(), formFields, new FutureCallback<String>() {
            @Override
            public void onSuccess(String username) {
                Log.d(LOG_TAG, "Logged in through the ticket shop as " + username);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(LOG_TAG, "Ticket shop login failed", t);
                // Uses the application context, as the executor holds no activity; the message is
                // the request-failed text or the backend's resultMessage.
                Toast.makeText(LeaApp.getInstance(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
