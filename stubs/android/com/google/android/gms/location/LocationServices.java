/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationServices: the fused
 * client hands on to android.location.LocationManager. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
