/*
 * Builds a navigation drawer from LeaApp's menu items and opens the chosen item as a fragment or
 * as a new activity. setupNavigationDrawer maps each visible drawer row to its index in the menu
 * list, hiding the "wifi" item unless the device is on the configured SSID. A click goes from the
 * row through that mapping to selectItemFromDrawer, which may first send the user to login.
 * onActivityResult then retries the selection with the positions returned in the result. The
 * drawer is rebuilt on connectivity changes while the activity is resumed and whenever the menu
 * refresher reports new items.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.wifi.WifiHandler;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class NavigationDrawerActivity extends FragmentHandlingActivity implements NavigationDrawer,
        MenuRefresher {

    /**
     * Intent extra carrying a menu item name; onNewIntentExceptionSafe selects the matching item.
     */
    public static final String DRAWER_ELEMENT_ID = "DRAWER_ELEMENT_ID";

    private static final String LOG_TAG = NavigationDrawerActivity.class.toString();

    private DrawerLayout drawerLayout;

    private RelativeLayout drawerWrapper;

    private ListView drawerList;

    private CustomActionBarDrawerToggle drawerToggle;

    /**
     * Index into LeaApp's menu list, not a drawer row; the two differ once the wifi item is
     * hidden.
     */
    private int selectedItemIndex = 0;

    /**
     * The index in getMenuItems of each drawer row; rows leave out a hidden wifi item.
     */
    private List<Integer> drawerItemPositions;

    private NavigationHelper navigationHelper;

    /**
     * Rebuilds the drawer so the wifi item appears or disappears as the connected network changes.
     */
    private BroadcastReceiver wifiStateChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            setupNavigationDrawer();
        }
    };

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        // Registers this activity so onMenuItemsRefreshed rebuilds the drawer when the menu
        // changes.
        LeaApp.getInstance().setMenuRefresher(this);
        super.onCreateExceptionSafe(savedInstanceState);
        navigationHelper = new NavigationHelper();
        setupNavigationDrawer();
        setupVersionNumber();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Selects the first menu item only on a fresh start; on recreation the fragment manager
        // restores the previous content.
        if (savedInstanceState == null) {
            selectItem(0, 0);
        }
    }

    @Override
    protected void onResumeExceptionSafe() {
        // Paired with the unregister in onPauseExceptionSafe, so the receiver is active only
        // between resume and pause.
        registerReceiver(wifiStateChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResumeExceptionSafe();
    }

    @Override
    protected void onPauseExceptionSafe() {
        unregisterReceiver(wifiStateChangeBroadcastReceiver);
        super.onPauseExceptionSafe();
    }

    @Override
    public void onMenuItemsRefreshed() {
        setupNavigationDrawer();
    }

    /**
     * Reads the "wifi.ssid" config and checks the live connection; it runs once for every item
     * named "wifi" during each rebuild.
     */
    private boolean shouldShowWifiFeature() {
        String desiredSSID = LeaApp.getInstance().getConfig().getConfig("wifi").getString("ssid");
        WifiHandler wifiHandler = new WifiHandler(this);
        return wifiHandler.isConnectedToDesiredSSID(desiredSSID);
    }

    private void setupVersionNumber() {
        TextView version = (TextView) findViewById(R.id.appVersion);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            boolean production = LeaApp.getInstance().isProduction();

            // For example, a version name "1.2" shows as "1.2 (Test)" outside production and as
            // "1.2" in production.
            String versionAndTestFlag = versionName + (production ? "" : " (Test)");
            version.setText(versionAndTestFlag);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "There was a problem setting the version number", e);
        }

    }

    @Override
    public void onNewIntentExceptionSafe(Intent intent) {
        super.onNewIntentExceptionSafe(intent);
        // Stores the new intent so later getIntent calls see it instead of the launching one.
        setIntent(intent);
        String elementId = intent.getStringExtra(DRAWER_ELEMENT_ID);
        if (elementId != null) {
            selectItemFromDrawer(elementId);
        }
    }

    /**
     * Runs again on each connectivity change and menu refresh, replacing the adapter, click
     * listener and drawer toggle each time.
     */
    private void setupNavigationDrawer() {
        Log.d("LeaApp", "Navigation drawer initialization finished");
        // Fills LeaApp's menu from local storage when no items are loaded yet, so the list read
        // next has items.
        if (LeaApp.getInstance().getMenuItems() == null) {
            loadMenuFromLocalStorage();
        }
        List<MenuItemDataModel> items = LeaApp.getInstance().getMenuItems();

        LinkedList<String> drawerTitles = new LinkedList<>();
        drawerItemPositions = new LinkedList<>();
        for (MenuItemDataModel item : items) {
            // Skip wifi entry unless connected to the configured SSID
            if (item.getName().equals("wifi") && !shouldShowWifiFeature())
                continue;

            drawerTitles.add(item.getLabel());
            // For example, items [home, wifi, map] while off the SSID give rows [home, map] and
            // positions [0, 2], so row 1 opens menu index 2.
            drawerItemPositions.add(items.indexOf(item));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerWrapper = (RelativeLayout) findViewById(R.id.drawerWrapper);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        @SuppressWarnings("ResourceType")
        NavigationDrawerArrayAdapter arrayAdapter = new NavigationDrawerArrayAdapter(this,
                R.layout.drawer_list_item, drawerTitles);
        drawerList.setAdapter(arrayAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        int drawerOpenText = R.string.navigationDrawer_open;
        int drawerCloseText = R.string.navigationDrawer_close;
        drawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, getToolbar(), drawerOpenText,
                drawerCloseText);
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar icon acts as back only while it shows the back arrow, set after an
                // activity was started from the drawer; otherwise the toggle opens the drawer.
                if (!drawerToggle.isDrawerIndicatorEnabled()) {
                    onBackPressed();
                }
            }
        });
    }

    private void selectItem(int position, int oldPosition) {
        selectItemFromDrawer(position, oldPosition);
        // Closes the drawer after every selection, including one that was redirected to login.
        drawerLayout.closeDrawer(drawerWrapper);
    }

    @Override
    public void selectItemFromDrawer(String itemId) {
        List<MenuItemDataModel> items = LeaApp.getInstance().getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            if (itemId.equals(items.get(i).getName())) {
                // Passes the same index as new and old position, so a login redirect leaves the
                // target item selected.
                selectItemFromDrawer(i, i);
                break;
            }
        }
    }

    public void selectItemFromDrawer(int position, int oldPosition) {
        MenuItemDataModel itemDataModel = LeaApp.getInstance().getMenuItems().get(position);

        // check if item requires login
        if (itemDataModel.isLoginRequired() && !LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
            // Keeps the previous row checked while the login is pending.
            setSelectedItemIndex(oldPosition);
            LoginUtils.performRequiredLogin(this, position, oldPosition);
        } else {
            showFragmentOrStartIntent(position, oldPosition, itemDataModel);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginUtils.LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("nPosition", -1);
            // A missing "nPosition" extra yields -1, as does a login that no drawer item asked for.
            if (position >= 0) {
                int oldPosition = data.getIntExtra("pPosition", 0);
                selectItemFromDrawer(position, oldPosition);
            }
        }
    }

    private void showFragmentOrStartIntent(int position, int oldPosition, MenuItemDataModel itemDataModel) {
        Fragment fragment = navigationHelper.createFragment(itemDataModel, this);
        if (fragment != null) {
            // Logs a "menuOpen" analytics event with the item label before the content changes.
            pushEventOnTagManager(itemDataModel.getLabel());
            setTitle(itemDataModel.getLabel());
            // Clears the back stack, so each drawer selection starts fresh navigation history.
            setFragment(fragment);
            setSelectedItemIndex(position);
        } else {
            // The started activity does not replace the drawer content, so the previous item stays
            // selected.
            setSelectedItemIndex(oldPosition);
            Intent intent = navigationHelper.createIntent(this, itemDataModel);
            if (intent != null) {
                startActivity(intent);
                // Switches the toolbar icon to back, which the navigation click listener then
                // routes to onBackPressed.
                drawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                // Fires when NavigationHelper resolves neither a fragment nor an activity class
                // for the item.
                throw new RuntimeException("No intent or fragment configured for navigation item");
            }
        }
    }

    private void setSelectedItemIndex(int position) {
        selectedItemIndex = position;
        // Converts the menu index to its drawer row; a menu index with no row, such as a hidden
        // wifi item, gives -1.
        drawerList.setItemChecked(drawerItemPositions.indexOf(position), true);
    }

    private void pushEventOnTagManager(String name) {
        String eventName = "menuOpen";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        params.putString("menuTitle", name);
        firebaseAnalytics.logEvent(eventName, params);

        Log.i(LOG_TAG, "Logged Firebase Analytics event: " + eventName + ", " + params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        syncStateForDrawerToggle();
    }

    public void syncStateForDrawerToggle() {
        // Guards calls made before setupNavigationDrawer has created the toggle.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        if (!enabled) {
            // When disabling, installs the back-arrow drawable tinted with searchTextColor as the
            // up indicator; syncState then redraws the icon.
            Drawable d = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            d.setColorFilter(getResources().getColor(R.color.searchTextColor), PorterDuff.Mode.SRC_IN);
            drawerToggle.setHomeAsUpIndicator(d);
        }
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        drawerToggle.syncState();
    }

    public String getSelectedItemName() {
        // selectedItemIndex is a menu index, so it indexes the menu list directly.
        return LeaApp.getInstance().getMenuItems().get(selectedItemIndex).getName();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int oldPosition = selectedItemIndex;
            // The row position is converted to a menu index before selection, and the stored index
            // becomes the fallback position.
            selectItem(drawerItemPositions.get(position), oldPosition);
        }
    }
}
