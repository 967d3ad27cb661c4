package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.os.Bundle;

import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;

/**
 * A fragment shown for a menu item of the navigation drawer.
 */
public abstract class NavigationDrawerFragment extends FontHandlingFragment {
    public static final String MENU_ITEM_NAME_KEY = "MENU_ITEM_NAME_KEY";
    public static final String MENU_ITEM_LABEL_KEY = "MENU_ITEM_LABEL_KEY";

    /**
     * The fragment's arguments for the given menu item.
     */
    public Bundle prepareBundles(MenuItemDataModel menuItemDataModel, Activity activity) {
        Bundle args = new Bundle();
        args.putString(MENU_ITEM_NAME_KEY, menuItemDataModel.getName());
        args.putString(MENU_ITEM_LABEL_KEY, menuItemDataModel.getLabel());
        return args;
    }

    /**
     * Shows or hides the hosting screen's progress bar.
     */
    public void showProgressBar(boolean show) {
        Activity activity = getActivity();
        if (activity instanceof FontHandlingActivity) {
            ((FontHandlingActivity) activity).showProgressBar(show);
        }
    }
}
