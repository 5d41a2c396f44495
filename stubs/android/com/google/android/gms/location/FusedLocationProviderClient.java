/*
 * Stand-in for play-services-location's com.google.android.gms.location.FusedLocationProviderClient
 * (the fused provider lives in the Play services app): hands on to android.location.LocationManager,
 * GPS and network providers, and answers with real play-services-tasks Tasks. Only the members the
 * app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;

	private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known location of the providers, or null. */
	public Task<Location> getLastLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		// Here the task is already complete, holding the newer of the GPS and network last known
		// fixes rather than a fused estimate.
		return Tasks.forResult(best);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
			Looper looper) {
		removeLocationUpdates(callback);
		android.location.LocationListener listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		if (looper == null) {
			looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		}
		for (String provider : PROVIDERS) {
			// the network provider is enough for the low-power priorities
			if (locationManager.getAllProviders().contains(provider)
					&& (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
							|| !LocationManager.GPS_PROVIDER.equals(provider))) {
				// Only the request's fastest interval, as the minimum time with no minimum
				// distance, and its priority are used; the real client also honours the request's
				// interval and other settings.
				locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
			}
		}
		listeners.put(callback, listener);
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		android.location.LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
		return Tasks.forResult(null);
	}
}
