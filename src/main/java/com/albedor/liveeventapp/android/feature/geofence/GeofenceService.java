package com.albedor.liveeventapp.android.feature.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the web app's geofences with Google Play services' geofencing API through the client
 * that {@link GoogleApiClientActivity} keeps connected; those asked for while no client is
 * connected are registered once one is. Each geofence is also kept on the device, so that
 * {@link GeofenceReceiver} can report an entry within its start and end time.
 */
public class GeofenceService {

	private static final String LOG_TAG = GeofenceService.class.getSimpleName();
	private static final String GEOFENCE_KEY_PREFIX = "geofence-";

	private final Context context;
	GeofencingApi geofencingApi = LocationServices.GeofencingApi;
	private GoogleApiClient googleApiClient;
	private final Map<String, GeofenceData> pendingGeofences = new LinkedHashMap<>();

	public GeofenceService(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * @param connectedClient the connected client, or null once it is disconnected.
	 */
	public void setGoogleApiClient(GoogleApiClient connectedClient) {
		this.googleApiClient = connectedClient;
		List<GeofenceData> pending = new ArrayList<>(pendingGeofences.values());
		pendingGeofences.clear();
		for (GeofenceData geofenceData : pending) {
			addGeofence(geofenceData);
		}
	}

	public void addGeofence(GeofenceData geofenceData) {
		String requestId = geofenceData.getRequestId();
		LeaApp.getInstance().getSharedPreferencesStorage().storeString(GEOFENCE_KEY_PREFIX + requestId, new Gson().toJson(geofenceData));
		if (googleApiClient == null) {
			pendingGeofences.put(requestId, geofenceData);
			return;
		}
		Geofence geofence = new Geofence.Builder()
				.setRequestId(requestId)
				.setCircularRegion(geofenceData.getLatitude(), geofenceData.getLongitude(), geofenceData.getRadius())
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.build();
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofence(geofence)
				.build();
		try {
			geofencingApi.addGeofences(googleApiClient, request, getReceiverIntent());
			Log.d(LOG_TAG, "Added geofence " + requestId);
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "No location permission for geofence " + requestId, e);
		}
	}

	/**
	 * Once removed, an entry into the geofence is no longer reported, even when Play services
	 * could not be told yet.
	 */
	public void removeGeofence(String requestId) {
		pendingGeofences.remove(requestId);
		LeaApp.getInstance().getSharedPreferencesStorage().storeString(GEOFENCE_KEY_PREFIX + requestId, null);
		if (googleApiClient != null) {
			geofencingApi.removeGeofences(googleApiClient, Collections.singletonList(requestId));
		}
	}

	/**
	 * @return the geofence added under the request id, or null when there is none.
	 */
	public GeofenceData getGeofence(String requestId) {
		String json = LeaApp.getInstance().getSharedPreferencesStorage().readString(GEOFENCE_KEY_PREFIX + requestId, null);
		return json != null ? new Gson().fromJson(json, GeofenceData.class) : null;
	}

	private PendingIntent getReceiverIntent() {
		Intent intent = new Intent(context, GeofenceReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
