/*
 * Stand-in for the MapQuest Android SDK (com.mapquest.android.maps, a downloadable jar never served by Maven
 * Central), named as the app calls it (obfuscated names of its route classes). No network: the route is the
 * straight line between the two points.
 */
package com.mapquest.android.maps;

/** A latitude/longitude point in degrees. */
public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
