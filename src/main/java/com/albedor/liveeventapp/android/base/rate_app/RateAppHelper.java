/*
 * One helper is made per shown page with its activity, URL and drawer item.
 * openRateAppIfPreconditionsAreMet reads and writes four keys in the shared
 * SharedPreferencesStorage, and ShowPreviousScreenExecutor reads two of them back when the user
 * leaves the rate-app page.
 */
package com.albedor.liveeventapp.android.base.rate_app;

import android.app.Activity;
import android.content.Intent;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.storage.SharedPreferencesStorage;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;
import com.typesafe.config.Config;

/**
 * Counts the pages the user opens from the drawer's screens; once "rateApp.pageViews" are reached,
 * and only once, remembers the current screen and opens the rate-app page (the menu item
 * "rateApp.menuItem"), whose back button returns to it (ShowPreviousScreenExecutor).
 */
public class RateAppHelper {
    /**
     * Package-visible so that ShowPreviousScreenExecutor can read the stored item and URL back.
     */
    static final String PREVIOUS_ITEM_KEY = "rate-app-previous-item";
    static final String PREVIOUS_URL_KEY = "rate-app-previous-url";
    private static final String PAGE_VIEWS_KEY = "rate-app-page-views";
    private static final String SHOWN_KEY = "rate-app-shown";

    private final Activity activity;
    private final String url;
    private final String selectedItemName;

    public RateAppHelper(Activity activity, String url, String selectedItemName) {
        this.activity = activity;
        this.url = url;
        this.selectedItemName = selectedItemName;
    }

    public void openRateAppIfPreconditionsAreMet() {
        SharedPreferencesStorage storage = LeaApp.getInstance().getSharedPreferencesStorage();
        Config rateAppConfig = LeaApp.getInstance().getConfig().getConfig("rateApp");
        String rateAppItem = rateAppConfig.getString("menuItem");
        // Nothing is counted without a selected item, for the rate-app page itself, or once the
        // page has been shown.
        if (selectedItemName == null || selectedItemName.equals(rateAppItem) || storage.readBoolean(SHOWN_KEY, false)) {
            return;
        }
        // The count is stored as text, and a missing key reads as "0", so the first counted page
        // is 1. With "rateApp.pageViews" at 5, the fifth counted page opens the rate-app page.
        int pageViews = Integer.parseInt(storage.readString(PAGE_VIEWS_KEY, "0")) + 1;
        storage.storeString(PAGE_VIEWS_KEY, String.valueOf(pageViews));
        if (pageViews < rateAppConfig.getInt("pageViews")) {
            return;
        }
        // The shown flag and the return point are stored before the activity starts, so every
        // later page view returns early at the flag check.
        storage.storeBoolean(SHOWN_KEY, true);
        storage.storeString(PREVIOUS_ITEM_KEY, selectedItemName);
        storage.storeString(PREVIOUS_URL_KEY, url);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(NavigationDrawerActivity.DRAWER_ELEMENT_ID, rateAppItem);
        intent.putExtra(WebViewFragment.SHOULD_APPEND_SHOW_BACK_BUTTON_KEY, true);
        activity.startActivity(intent);
    }
}
