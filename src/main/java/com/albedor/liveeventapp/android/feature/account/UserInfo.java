/*
 * Holds the logged-in user's username from AccountManager, fixed at construction.
 */
package com.albedor.liveeventapp.android.feature.account;

public class UserInfo {
    private final String username;

    public UserInfo(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
