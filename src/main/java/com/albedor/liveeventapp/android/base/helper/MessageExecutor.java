/*
 * Handles the web app's showMessage command: it reads title and message from the command URI's
 * query and shows them with a single OK button that only closes the dialog.
 */
package com.albedor.liveeventapp.android.base.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "showMessage": shows the command's "title" (optional) and "message" in a dialog.
 */
public class MessageExecutor implements CommandExecutor {
    private final Activity activity;

    public MessageExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        // getQueryParameter decodes each value and returns null when its key is missing, so a
        // command without a title gives a dialog without one.
        new AlertDialog.Builder(activity)
                .setTitle(command.getQueryParameter("title"))
                .setMessage(command.getQueryParameter("message"))
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
