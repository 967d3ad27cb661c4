/*
 * Wraps one private SharedPreferences file named "lea-storage", opened in the constructor; every
 * read and write goes to it with no caching of its own.
 */
package com.albedor.liveeventapp.android.base.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept on the device across restarts, in one preferences file.
 */
public class SharedPreferencesStorage {
    private static final String PREFERENCES_NAME = "lea-storage";
    private final SharedPreferences preferences;

    public SharedPreferencesStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void storeBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a store already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String readString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Storing null removes the key.
     */
    public void storeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
