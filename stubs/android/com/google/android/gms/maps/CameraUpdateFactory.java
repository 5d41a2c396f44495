/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms:play-services-maps, not on Maven Central).
 * It draws nothing; only the members the map library and the app call.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate(map -> map.scrollBy(xPixel, yPixel));
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(map -> map.setCamera(latLng, map.getCameraPosition().zoom));
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate(map -> map.setCamera(map.getCameraPosition().target, zoom));
	}

	public static CameraUpdate zoomBy(final float amount, final Point focus) {
		return new CameraUpdate(map -> map.zoomBy(amount, focus));
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(map -> map.fitBounds(bounds, padding));
	}
}
