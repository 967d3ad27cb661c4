/*
 * Passes the activity, drawer layout, toolbar and the two content description resources unchanged
 * to ActionBarDrawerToggle and adds nothing itself; with a toolbar given, the toggle draws its
 * icon there and opens or closes the drawer on a tap.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

/**
 * The drawer toggle shown in the screen's toolbar.
 */
public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

    public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                       int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
