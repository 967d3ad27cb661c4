/*
 * Runs on each geofencing broadcast. Errors and any transition other than enter are dropped. Each
 * triggering geofence is looked up in the data GeofenceService stored and kept only if it is found
 * and within its time window. Its URL-encoded request id is filled into the visit-event template.
 * The HTTP requests run on the global dispatcher, while goAsync keeps the broadcast open until all
 * of them are done.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Gets the geofence transitions from Google Play services and reports each entered geofence, when
 * it is entered between its start and end time, to the visit-event URL filled with its request id.
 */
public class GeofenceReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = GeofenceReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
			Log.d(LOG_TAG, "Ignoring geofence event, error code " + event.getErrorCode());
			return;
		}
		String urlTemplate = LeaApp.getInstance().getConfigurationService().getVisitEventUrlTemplate();
		// One timestamp serves every geofence in this event, so all are checked against the same
		// moment.
		long now = System.currentTimeMillis();
		final List<String> visitUrls = new ArrayList<>();
		for (Geofence geofence : event.getTriggeringGeofences()) {
			GeofenceData geofenceData = LeaApp.getInstance().getGeofenceService().getGeofence(geofence.getRequestId());
			if (geofenceData != null && isWithinTime(geofenceData, now)) {
				// With the template "visit/{requestId}" and the id "hall a", this gives
				// "visit/hall%20a"; Uri.encode escapes the space.
				visitUrls.add(urlTemplate.replace("{requestId}", Uri.encode(geofenceData.getRequestId())));
			}
		}
		// When nothing is to be sent, the receiver returns without starting async work.
		if (visitUrls.isEmpty()) {
			return;
		}
		// goAsync keeps the broadcast pending after onReceive returns; finish in the finally
		// releases it even if a report throws.
		final PendingResult pendingResult = goAsync();
		Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
			@Override
			public Void call() {
				try {
					for (String visitUrl : visitUrls) {
						// The reports go one after another; reportVisit catches its own errors, so
						// one failure does not stop the rest.
						reportVisit(visitUrl);
					}
				} finally {
					pendingResult.finish();
				}
				return null;
			}
		});
	}

	/**
	 * Start and end time are milliseconds since the epoch; a missing one sets no bound.
	 */
	private static boolean isWithinTime(GeofenceData geofenceData, long now) {
		// With start "1000" and end "2000", any now from 1000 to 2000 inclusive passes; a string
		// that is not a number throws NumberFormatException.
		return (geofenceData.getStartTime() == null || Long.parseLong(geofenceData.getStartTime()) <= now)
				&& (geofenceData.getEndTime() == null || now <= Long.parseLong(geofenceData.getEndTime()));
	}

	private static void reportVisit(String visitUrl) {
		try {
			// getResponseCode sends the request with the default GET method and waits for the
			// status; the body is never read.
			HttpURLConnection connection = (HttpURLConnection) new URL(visitUrl).openConnection();
			Log.d(LOG_TAG, String.format("Visit reported to [%s]: %d", visitUrl, connection.getResponseCode()));
			connection.disconnect();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not report visit to " + visitUrl, e);
		}
	}
}
