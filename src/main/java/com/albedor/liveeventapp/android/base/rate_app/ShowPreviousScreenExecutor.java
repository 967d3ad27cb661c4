/*
 * Reads the item name and URL that RateAppHelper stored and starts HomeActivity with them: the
 * item goes under the drawer's element key and the URL under WebViewFragment's last-screen key.
 */
package com.albedor.liveeventapp.android.base.rate_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.storage.SharedPreferencesStorage;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "showPreviousScreen": returns from the rate-app page to the screen RateAppHelper left.
 */
public class ShowPreviousScreenExecutor implements CommandExecutor {
    private final Activity activity;

    public ShowPreviousScreenExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        SharedPreferencesStorage storage = LeaApp.getInstance().getSharedPreferencesStorage();
        Intent intent = new Intent(activity, HomeActivity.class);
        // When nothing was stored, both extras are null; the command URI itself is never read.
        intent.putExtra(NavigationDrawerActivity.DRAWER_ELEMENT_ID, storage.readString(RateAppHelper.PREVIOUS_ITEM_KEY, null));
        intent.putExtra(WebViewFragment.URL_OF_LAST_SCREEN_KEY, storage.readString(RateAppHelper.PREVIOUS_URL_KEY, null));
        activity.startActivity(intent);
    }
}
