/*
 * Checks that the web app's addGeofence and removeGeofence commands reach the geofencing API only
 * after the screen's Play services client connects. The service's API is swapped for a dynamic
 * proxy that records each call's arguments and returns null for every method. The add command is
 * only stored until onConnected; after that the registration carries the geofence and a
 * PendingIntent aimed at GeofenceReceiver, and the remove command passes the request id and clears
 * the stored geofence.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.web_app.WebAppTest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GeofenceCommandsTest extends WebAppTest {

    @Test
    public void addAndRemoveGeofenceCommandsReachTheGeofencingClientOnceItIsConnected() {
        openHome();
        GeofenceService service = LeaApp.getInstance().getGeofenceService();
        // Google Play services' geofencing client, which this machine lacks: it records each call's arguments
        List<Object[]> calls = new ArrayList<>();
        service.geofencingApi = (GeofencingApi) Proxy.newProxyInstance(GeofencingApi.class.getClassLoader(),
                new Class<?>[]{GeofencingApi.class}, (proxy, method, arguments) -> {
                    calls.add(arguments);
                    return null;
                });

        assertTrue(command("addGeofence&requestId=hall-a&latitude=47.4112&longitude=8.5519&radius=50&startTime=1000&endTime=2000"));
        // Nothing has reached the API yet because the client is not connected, though the service
        // already holds the geofence, with its end time kept as the string "2000".
        assertTrue(calls.isEmpty());
        assertEquals("2000", service.getGeofence("hall-a").getEndTime());

        // Play services connects the screen's client
        home.onConnected(null);
        // The second argument of the first recorded call is the request; its toString shows
        // latitude and longitude to six decimals and the 50 m radius.
        Geofence geofence = ((GeofencingRequest) calls.get(0)[1]).getGeofences().get(0);
        assertEquals("hall-a", geofence.getRequestId());
        assertTrue(geofence.toString().contains("47.411200, 8.551900 50m"));
        PendingIntent receiver = (PendingIntent) calls.get(0)[2];
        assertEquals(GeofenceReceiver.class.getName(), shadowOf(receiver).getSavedIntent().getComponent().getClassName());

        assertTrue(command("removeGeofence&requestId=hall-a"));
        // The removal is the second recorded call, and its second argument is the list of request
        // ids.
        assertEquals(List.of("hall-a"), calls.get(1)[1]);
        assertNull(service.getGeofence("hall-a"));
    }
}
