/*
 * Turns a drawer menu item into either a Fragment or an Intent, using the config section named
 * after the item. createFragment reflects a class from "fragmentClass", defaults to the web view
 * fragment when the section names no "activityClass", and fills the arguments of
 * NavigationDrawerFragment instances. createIntent reflects "activityClass" into an explicit
 * Intent. Callers try the fragment first and use the intent only when that returns null.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

public class NavigationHelper {

    public Intent createIntent(Activity currentActivity, MenuItemDataModel item) {
        Intent result = null;
        // Resolves "activityClass" from the item's config section; an unknown class name becomes a
        // RuntimeException.
        Class<?> cls = resolveIntentActivityClass(item.getName());
        if (cls != null) {
            result = new Intent(currentActivity, cls);
        }
        return result;
    }

    public Fragment createFragment(MenuItemDataModel item, Activity activity) {
        Fragment fragment = resolveFragment(item.getName());
        if (fragment != null) {
            setupBundleForFragment(fragment, item, activity);

        }
        return fragment;
    }

    protected void setupBundleForFragment(Fragment fragment, MenuItemDataModel item, Activity activity) {
        // Only NavigationDrawerFragment subclasses get arguments; other fragments are returned
        // without them.
        if (fragment instanceof NavigationDrawerFragment) {
            Bundle fragmentArgs = ((NavigationDrawerFragment) fragment).prepareBundles(item, activity);
            fragment.setArguments(fragmentArgs);
        }
    }

    /**
     * Tries to resolve fragment by menu item name. Logic is first check if fragmentClass is set. If yes it is used. If no activityClass
     * is set, the WebViewFragment is used. If activityClass is set no standard WebViewFragment is created and null is returned.
     */
    private Fragment resolveFragment(String menuItemName) {

        // Cases: "fragmentClass" set uses that class; neither key set, or no section for the name,
        // gives WebViewFragment; only "activityClass" set leaves null and no fragment.
        String fragmentClassName = null;
        try {
            Config config = LeaApp.getInstance().getConfig();
            Config menuItemConfig = config.getConfig(menuItemName);

            if (menuItemConfig.hasPath("fragmentClass")) {
                fragmentClassName = menuItemConfig.getString("fragmentClass");
            }

            if (fragmentClassName == null && !menuItemConfig.hasPath("activityClass")) {
                fragmentClassName = "com.albedor.liveeventapp.android.feature.web_app.WebViewFragment";
            }
        } catch (ConfigException ex) {
            fragmentClassName = "com.albedor.liveeventapp.android.feature.web_app.WebViewFragment";
        }

        Fragment fragment = null;
        try {
            if (fragmentClassName != null) {
                Class<?> fragmentClass = Class.forName(fragmentClassName);
                // newInstance needs an accessible no-argument constructor; every reflection
                // failure is rethrown unchecked.
                fragment = (Fragment) fragmentClass.newInstance();
            }
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (final InstantiationException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return fragment;
    }

    /**
     * Resolves the activity class to start by menu item name.
     */
    private Class<?> resolveIntentActivityClass(String menuItemName) {
        Config config = LeaApp.getInstance().getConfig();
        // Typesafe getString throws ConfigException when "activityClass" or the section is absent,
        // and this method does not catch it.
        String activityClassName = config.getConfig(menuItemName).getString("activityClass");
        Class<?> activityClass = null;
        try {
            if (activityClassName != null) {
                activityClass = Class.forName(activityClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return activityClass;
    }

}
