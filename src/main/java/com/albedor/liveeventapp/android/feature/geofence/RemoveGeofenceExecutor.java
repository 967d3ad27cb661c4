/*
 * Command "removeGeofence": passes the command's "requestId" query parameter, which is null when
 * absent, to the geofence service given at construction.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class RemoveGeofenceExecutor implements CommandExecutor {

	public static final String NAME = "removeGeofence";
	/**
	 * toString() yields "class " plus the full class name.
	 */
	private static final String LOG_TAG = RemoveGeofenceExecutor.class.toString();

	private final GeofenceService geofenceService;

	public RemoveGeofenceExecutor(GeofenceService geofenceService) {
		this.geofenceService = geofenceService;
	}

	@Override
	public void executeCommand(Uri commandUri) {
		Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
		geofenceService.removeGeofence(commandUri.getQueryParameter("requestId"));
	}
}
