/*
 * Builds a location-services Google API client when the screen is created, connects it on every
 * resume and disconnects it on pause. The app's geofence service gets the client only after a
 * connection succeeds, and loses it again before the disconnect, so the service holds it only
 * while it is connected. Suspension and failure are only logged, and the service then stays
 * without a client until the next resume connects again.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * A drawer screen that keeps a Google API client for location services connected while it runs
 * and hands it to the {@link GeofenceService}.
 */
public abstract class GoogleApiClientActivity extends NavigationDrawerActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String LOG_TAG = GoogleApiClientActivity.class.getSimpleName();

	private GoogleApiClient googleApiClient;

	@Override
	public void onCreateExceptionSafe(Bundle savedInstanceState) {
		// Built before the superclass's create step, since the resume and pause steps below use it
		// without a null check.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		super.onCreateExceptionSafe(savedInstanceState);
	}

	@Override
	protected void onResumeExceptionSafe() {
		super.onResumeExceptionSafe();
		googleApiClient.connect();
	}

	@Override
	protected void onPauseExceptionSafe() {
		// Cleared first, so the service is never left holding a client that is about to
		// disconnect.
		LeaApp.getInstance().getGeofenceService().setGoogleApiClient(null);
		googleApiClient.disconnect();
		super.onPauseExceptionSafe();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LeaApp.getInstance().getGeofenceService().setGoogleApiClient(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(LOG_TAG, "Google API client connection suspended: " + cause);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.e(LOG_TAG, "Google API client connection failed: " + connectionResult);
	}
}
