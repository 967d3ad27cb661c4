/*
 * Handles the addGeofence command: executeCommand reads requestId, latitude, longitude, radius,
 * startTime and endTime from the command Uri's query parameters into a GeofenceData and passes it
 * to the GeofenceService given at construction.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class AddGeofenceExecutor	 implements CommandExecutor {

	public static final String NAME = "addGeofence";
	private static final String LOG_TAG = AddGeofenceExecutor.class.toString();

	private final GeofenceService geofenceService;

	public AddGeofenceExecutor(GeofenceService geofenceService) {
		this.geofenceService = geofenceService;
	}



	@Override
	public void executeCommand(Uri commandUri) {

		final GeofenceData geofenceData = parseCommandUri(commandUri);
		geofenceService.addGeofence(geofenceData);

	}

	private GeofenceData parseCommandUri(Uri commandUri) {
		Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
		final GeofenceData geofenceData = new GeofenceData();
		geofenceData.setRequestId(commandUri.getQueryParameter("requestId"));
		// Double.valueOf throws NumberFormatException for a non-numeric parameter and
		// NullPointerException for an absent one, so the command fails before reaching the
		// service; radius behaves the same way.
		geofenceData.setLatitude(Double.valueOf(commandUri.getQueryParameter("latitude")));
		geofenceData.setLongitude(Double.valueOf(commandUri.getQueryParameter("longitude")));
		geofenceData.setRadius(Float.valueOf(commandUri.getQueryParameter("radius")));
		geofenceData.setStartTime(commandUri.getQueryParameter("startTime"));
		geofenceData.setEndTime(commandUri.getQueryParameter("endTime"));
		return geofenceData;
	}
}
