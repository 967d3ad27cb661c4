package com.albedor.liveeventapp.android.feature.geofence.model;

/**
 * A geofence the web app asks for: a circle around a point, reported on entry between its start and
 * end time (milliseconds since the epoch, as text).
 */
public class GeofenceData {

	private String requestId;
	private double latitude;
	private double longitude;
	private float radius;
	private String startTime;
	private String endTime;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
