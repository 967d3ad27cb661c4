/*
 * Keeps the one Application object in a static field and builds the shared services in onCreate;
 * screens then reach them through getInstance and the getters. The config is read first and
 * wrapped by the configuration service, on which the network services are built. The menu list
 * lives here too: setMenuItems stores it and tells the single registered refresher, so a screen
 * can redraw its drawer when the list changes.
 */
package com.albedor.liveeventapp.android.base;

import android.app.Application;

import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.MenuRefresher;
import com.albedor.liveeventapp.android.base.network.Services;
import com.albedor.liveeventapp.android.base.storage.SharedPreferencesStorage;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentManager;
import com.albedor.liveeventapp.android.feature.geofence.GeofenceService;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The application: reads the config and creates the app-wide services once, before any screen.
 */
public class LeaApp extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null for any code that runs before the
     * framework creates the application.
     */
    private static LeaApp instance;

    private Config config;
    private ConfigurationService configurationService;
    private SharedPreferencesStorage sharedPreferencesStorage;
    private AccountManager accountManager;
    private Services services;
    private PaymentManager paymentManager;
    private GeofenceService geofenceService;
    private List<MenuItemDataModel> menuItems;
    private MenuRefresher menuRefresher;

    public static LeaApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the services are built, so getInstance is non-null from here on, inside
        // their constructors too.
        instance = this;
        // The order matters: PaymentManager reads the config in its static initialiser.
        config = readConfig();
        configurationService = new ConfigurationService(config);
        sharedPreferencesStorage = new SharedPreferencesStorage(this);
        accountManager = new AccountManager(this);
        // Services takes the configuration service, so it has to come after it.
        services = new Services(configurationService);
        paymentManager = new PaymentManager();
        geofenceService = new GeofenceService(this);
    }

    /**
     * assets/application.conf with the system properties laid over it, so that a run can point the
     * app's URLs elsewhere.
     */
    private Config readConfig() {
        // Typesafe caches the system properties; they may have changed since the last read.
        ConfigFactory.invalidateCaches();
        // try-with-resources closes the reader, and with it the asset stream, on success and on
        // failure.
        try (Reader reader = new InputStreamReader(getAssets().open("application.conf"), "UTF-8")) {
            // System properties win: a key set both there and in the file takes the property's
            // value. resolve() then fills the ${...} references across the merged tree, and throws
            // when one cannot be resolved.
            return ConfigFactory.systemProperties().withFallback(ConfigFactory.parseReader(reader)).resolve();
        } catch (IOException e) {
            // A missing or unreadable config is fatal: the exception leaves onCreate and the
            // application does not start.
            throw new IllegalStateException("assets/application.conf cannot be read", e);
        }
    }

    public boolean isProduction() {
        // A constant false in this code; nothing at run time changes it.
        return false;
    }

    public Config getConfig() {
        return config;
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public SharedPreferencesStorage getSharedPreferencesStorage() {
        return sharedPreferencesStorage;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public Services getServices() {
        return services;
    }

    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    public GeofenceService getGeofenceService() {
        return geofenceService;
    }

    /**
     * Null until the menu items are loaded.
     */
    public List<MenuItemDataModel> getMenuItems() {
        return menuItems;
    }

    /**
     * Stores the given list itself, not a copy, then tells the refresher if one is set. A
     * refresher registered after the items arrive is not told, so it has to read getMenuItems
     * itself.
     */
    public void setMenuItems(List<MenuItemDataModel> menuItems) {
        this.menuItems = menuItems;
        if (menuRefresher != null) {
            menuRefresher.onMenuItemsRefreshed();
        }
    }

    /**
     * Only one refresher is kept: a later call replaces the earlier one, and null stops the
     * notifications.
     */
    public void setMenuRefresher(MenuRefresher menuRefresher) {
        this.menuRefresher = menuRefresher;
    }
}
