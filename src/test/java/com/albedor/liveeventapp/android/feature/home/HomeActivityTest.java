/*
 * Checks the home screen's navigation drawer, first page and version label, and how the drawer
 * reacts to Wi-Fi changes. The drawer labels are read from the ListView adapter, and connectToWifi
 * sets a new connection on the shadow WifiManager and broadcasts a connectivity change. Only the
 * venue's network adds the "Venue Wi-Fi" row; any other SSID leaves the list as it was.
 */
package com.albedor.liveeventapp.android.feature.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void pointAppAtBackend() {
        BackendServer.start().pointAppAtMe();
    }

    @Test
    public void showsTheMenuItemsTheWifiItemOnTheVenueNetworkTheFirstItemAndTheVersion() {
        // The expected labels are copied into an ArrayList because the list returned by
        // Arrays.asList has a fixed size and the add further down would throw.
        List<String> labels = new ArrayList<>(Arrays.asList("Artists", "News", "My tickets", "Cashless payment",
                "Light show", "Light show (full screen)", "Rate the app"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(labels, drawerLabels(home));
        assertEquals("Artists", home.getTitle().toString());
        WebViewFragment shown = (WebViewFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
        // The first row's web page opens with an empty userId, as no account is logged in during
        // this test.
        assertEquals("https://webapp.venue.example/artists?userId=", shown.getArguments().getString(WebViewFragment.URL_ARGUMENT_KEY));
        assertEquals("1.5.3", ((TextView) home.findViewById(R.id.appVersion)).getText().toString());

        connectToWifi("Other-Network");
        assertEquals(labels, drawerLabels(home));
        connectToWifi("Hallenstadion-Guest");
        // The Wi-Fi row goes in at index 6, just before "Rate the app", which stays last.
        labels.add(6, "Venue Wi-Fi");
        assertEquals(labels, drawerLabels(home));
    }

    /**
     * Sets the SSID on a shadow WifiInfo, makes it the WifiManager's connection and broadcasts
     * CONNECTIVITY_ACTION; idling the main looper then lets the receivers rebuild the drawer
     * before the caller asserts.
     */
    private static void connectToWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every item of the drawer's adapter in order, casting each to String, so the
     * comparison covers both the labels and their order.
     */
    private static List<String> drawerLabels(HomeActivity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.left_drawer)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add((String) adapter.getItem(i));
        }
        return labels;
    }
}
