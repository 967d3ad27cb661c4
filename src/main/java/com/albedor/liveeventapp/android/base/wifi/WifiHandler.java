package com.albedor.liveeventapp.android.base.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHandler {
    private final Context context;

    public WifiHandler(Context context) {
        this.context = context;
    }

    /**
     * Whether the device's current Wi-Fi network is the given one. Android reports the SSID in
     * quotes when it is text.
     */
    public boolean isConnectedToDesiredSSID(String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        return connectionInfo != null && ("\"" + ssid + "\"").equals(connectionInfo.getSSID());
    }
}
