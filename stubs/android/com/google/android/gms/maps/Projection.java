/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms:play-services-maps, not on Maven Central).
 * It draws nothing; only the members the map library and the app call.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Screen projection of a camera (spherical mercator, 256-pixel tiles) over a view of the given size. */
public final class Projection {
	private final double centerX, centerY, worldSize;
	private final int width, height;

	/**
	 * No bearing or tilt, unlike Google Maps projections.
	 */
	Projection(LatLng target, float zoom, int width, int height) {
		this.worldSize = 256 * Math.pow(2, zoom);
		this.centerX = worldX(target.longitude, worldSize);
		this.centerY = worldY(target.latitude, worldSize);
		this.width = width;
		this.height = height;
	}

	static double worldX(double lng, double worldSize) {
		return (lng + 180) / 360 * worldSize;
	}

	static double worldY(double lat, double worldSize) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
	}

	static LatLng fromWorld(double x, double y, double worldSize) {
		double lng = x / worldSize * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / worldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
	}

	LatLng fromScreen(double x, double y) {
		return fromWorld(centerX + x - width / 2.0, centerY + y - height / 2.0, worldSize);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude, worldSize) - centerX + width / 2.0),
				(int) Math.round(worldY(location.latitude, worldSize) - centerY + height / 2.0));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
	}
}
