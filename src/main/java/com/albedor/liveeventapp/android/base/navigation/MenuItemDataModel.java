package com.albedor.liveeventapp.android.base.navigation;

/**
 * One entry of the navigation drawer: its name (also the name of its config section), the label
 * shown, the web app page it opens (if any) and whether it needs a logged-in user.
 */
public class MenuItemDataModel {
    private final String name;
    private final String label;
    private final String url;
    private final boolean loginRequired;

    public MenuItemDataModel(String name, String label, String url, boolean loginRequired) {
        this.name = name;
        this.label = label;
        this.url = url;
        this.loginRequired = loginRequired;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }
}
