package com.albedor.liveeventapp.android.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.feature.web_app.UrlHelper;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.typesafe.config.Config;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A screen with the layout's toolbar as its action bar, which checks on start that this version of
 * the app is still supported.
 */
public abstract class ToolbarActivity extends FontHandlingActivity {
    private static final String LOG_TAG = ToolbarActivity.class.getSimpleName();

    private Toolbar toolbar;

    /**
     * Sets the screen's layout; runs before subclasses look up their views.
     */
    protected abstract void setupContentView();

    @Override
    protected void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setupContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(shouldEnableUpButton());
        }
        if (shouldRunUpdateEnforcement()) {
            enforceSupportedVersion();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected boolean shouldEnableUpButton() {
        return true;
    }

    protected boolean shouldRunUpdateEnforcement() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the backend whether this version is still supported; if not, a dialog sends the user to
     * the store. When the backend cannot be reached, the app stays usable.
     */
    private void enforceSupportedVersion() {
        final String url;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            url = LeaApp.getInstance().getConfigurationService().getCheckVersionUrl()
                    + "?platform=android&version=" + URLEncoder.encode(versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        new FutureCallbackWrapper<>(Dispatch.getGlobalDispatcher().execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    return new JSONObject(CharStreams.toString(reader)).getBoolean("supported");
                } finally {
                    connection.disconnect();
                }
            }
        })).addCallback(new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean supported) {
                if (!supported && !isFinishing()) {
                    showUpdateDialog();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w(LOG_TAG, "The version check failed", t);
            }
        });
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_required_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        finish();
                    }
                })
                .show();
    }

    /**
     * Hands LeaApp the menu items kept on the device: the config's "menuItems" list.
     */
    protected void loadMenuFromLocalStorage() {
        List<MenuItemDataModel> items = new ArrayList<>();
        for (Config item : LeaApp.getInstance().getConfig().getConfigList("menuItems")) {
            items.add(new MenuItemDataModel(item.getString("name"), item.getString("label"),
                    item.hasPath("url") ? item.getString("url") : null,
                    item.hasPath("loginRequired") && item.getBoolean("loginRequired")));
        }
        LeaApp.getInstance().setMenuItems(items);
    }

    /**
     * Fills the "{userId}" of a link's URL with the given user id, or with the logged-in user's when
     * it is null (empty when nobody is logged in).
     */
    protected String resolveTemplateUrl(String templateUrl, String userId) {
        if (userId == null) {
            userId = LeaApp.getInstance().getAccountManager().getUserId();
        }
        return templateUrl.replace("{userId}", userId != null ? Uri.encode(userId) : "");
    }

    /**
     * The page of the named menu item, or null when there is no such item.
     */
    protected String resolveFallbackUrl(String menuItemName) {
        for (MenuItemDataModel item : LeaApp.getInstance().getMenuItems()) {
            if (item.getName().equals(menuItemName) && item.getUrl() != null) {
                return new UrlHelper().appendWebAppUrlParams(item.getUrl());
            }
        }
        return null;
    }

    /**
     * Shows the URL in a web view in the layout's content frame; a page that fails to load is
     * replaced by the fallback URL.
     */
    protected void openItemWithArguments(String url, String fallbackUrl) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(WebViewFragment.URL_ARGUMENT_KEY, url);
        if (fallbackUrl != null) {
            arguments.putString(WebViewFragment.URL_FALLBACK_KEY, fallbackUrl);
        }
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
