/*
 * Keeps the user id and username in their own private "account" preferences file. A stored user id
 * is what counts as logged in, and the other methods check it through getUserId.
 */
package com.albedor.liveeventapp.android.feature.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user, kept on the device until logout.
 */
public class AccountManager {
    private static final String PREFERENCES_NAME = "account";
    private static final String USER_ID_KEY = "user-id";
    private static final String USERNAME_KEY = "username";
    private final SharedPreferences preferences;

    public AccountManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isUserLoggedIn() {
        return getUserId() != null;
    }

    /**
     * Null when nobody is logged in.
     */
    public String getUserId() {
        return preferences.getString(USER_ID_KEY, null);
    }

    /**
     * Null when nobody is logged in.
     */
    public UserInfo getInfoForLoggedUser() {
        return isUserLoggedIn() ? new UserInfo(preferences.getString(USERNAME_KEY, null)) : null;
    }

    public void logIn(String userId, String username) {
        // Both values go into one edit, so they are written together.
        preferences.edit().putString(USER_ID_KEY, userId).putString(USERNAME_KEY, username).apply();
    }

    public void logOut() {
        // Clearing empties the whole "account" file, which removes both keys at once.
        preferences.edit().clear().apply();
    }
}
