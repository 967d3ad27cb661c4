/*
 * Sets the given progress view's visibility from a command, posting the change to the activity's
 * UI thread, so the view is only touched there whichever thread runs the command.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "showSpinner": shows the progress bar when the command's "show" is "true", else hides it.
 */
public class ShowSpinnerExecutor implements CommandExecutor {
    private final Activity activity;
    private final View progressBar;

    public ShowSpinnerExecutor(Activity activity, View progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void executeCommand(Uri command) {
        // parseBoolean ignores case and gives false for null or any other text, so "TRUE" shows
        // the bar, while a missing value or "1" hides it.
        final boolean show = Boolean.parseBoolean(command.getQueryParameter("show"));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
