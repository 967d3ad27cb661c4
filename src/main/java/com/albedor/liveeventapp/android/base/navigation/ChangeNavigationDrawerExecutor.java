/*
 * Handles the web app's changeNavigationDrawerSelectedItem command by passing the URI's item
 * parameter on to the host activity.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.net.Uri;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

/**
 * Command "changeNavigationDrawerSelectedItem": selects the menu item named by the command's "item".
 */
public class ChangeNavigationDrawerExecutor implements CommandExecutor {
    private final Activity activity;

    public ChangeNavigationDrawerExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri command) {
        // An activity without a drawer ignores the command; a missing item parameter is passed on
        // as null.
        if (activity instanceof NavigationDrawer) {
            ((NavigationDrawer) activity).selectItemFromDrawer(command.getQueryParameter("item"));
        }
    }
}
