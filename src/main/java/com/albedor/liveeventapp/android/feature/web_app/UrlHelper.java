package com.albedor.liveeventapp.android.feature.web_app;

import android.net.Uri;

import com.albedor.liveeventapp.android.base.LeaApp;

public class UrlHelper {

    /**
     * Adds the web app's query parameter "userId", the logged-in user's id (empty when nobody is
     * logged in). It comes last, so that the user id can be swapped by cutting at "userId=".
     */
    public String appendWebAppUrlParams(String url) {
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        return url + (url.contains("?") ? "&" : "?") + "userId=" + (userId != null ? Uri.encode(userId) : "");
    }
}
