package com.albedor.liveeventapp.android.base.navigation;

/**
 * Told by LeaApp when its menu items change.
 */
public interface MenuRefresher {

    void onMenuItemsRefreshed();
}
