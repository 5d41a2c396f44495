/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms:play-services-maps, not on Maven Central).
 * It draws nothing; only the members the map library and the app call.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	/**
	 * Takes no tilt or bearing, unlike the Maps API constructor, which requires both as well.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
