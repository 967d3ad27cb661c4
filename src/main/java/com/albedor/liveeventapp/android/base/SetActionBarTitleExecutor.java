/*
 * Handles the setActionBarTitle command by copying the title query parameter of the command URI
 * into the current activity's title.
 */
package com.albedor.liveeventapp.android.base;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class SetActionBarTitleExecutor implements CommandExecutor {
    public static final String NAME = "setActionBarTitle";
    private static final String LOG_TAG = SetActionBarTitleExecutor.class.getSimpleName();
    private final Activity currentActivity;


    public SetActionBarTitleExecutor(Activity currentActivity) {
        this.currentActivity=currentActivity;

    }

    @Override
    public void executeCommand(Uri command) {
        Log.d(LOG_TAG, String.format("Parsing Uri [%s]", command));
        // If the title parameter is absent, getQueryParameter returns null and that null goes
        // straight to setTitle. Percent-encoded text comes back decoded.
        String commandTitle = command.getQueryParameter("title");
        currentActivity.setTitle(commandTitle);
    }
}
