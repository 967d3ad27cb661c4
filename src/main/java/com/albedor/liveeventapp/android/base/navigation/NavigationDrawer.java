package com.albedor.liveeventapp.android.base.navigation;

public interface NavigationDrawer {

    /**
     * Selects the menu item of this name, as a tap on it in the drawer would.
     */
    void selectItemFromDrawer(String itemId);
}
