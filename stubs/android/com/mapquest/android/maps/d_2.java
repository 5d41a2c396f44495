/*
 * Stand-in for the MapQuest Android SDK (com.mapquest.android.maps, a downloadable jar never served by Maven
 * Central), named as the app calls it (obfuscated names of its route classes). No network: the route is the
 * straight line between the two points.
 */
package com.mapquest.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

/**
 * Route manager (RouteManager): h = set options (JSON), i = set callback, c = create a route between two
 * "lat,lng" points, b = cancel. The answer comes on the main thread.
 */
public class d_2 {
	private static final double EARTH_RADIUS_KM = 6371.0088;
	private static final double KM_PER_MILE = 1.609344;

	/** Route callback: a = success, b = error. */
	public interface b_2 {
		void a(e0_2 response);

		void b(e0_2 response);
	}

	private JSONObject options = new JSONObject();
	private b_2 callback;
	private volatile boolean cancelled;

	public d_2(String apiKey) {
		// no service is called, so the key is not used
	}

	public void h(String optionsJson) {
		try {
			options = new JSONObject(optionsJson);
		} catch (JSONException e) {
			options = new JSONObject();
		}
	}

	public void i(b_2 routeCallback) {
		callback = routeCallback;
	}

	public void b() {
		cancelled = true;
	}

	public void c(String from, String to) {
		cancelled = false;
		final e0_2 response = new e0_2();
		boolean ok;
		try {
			response.d = route(parse(from), parse(to));
			ok = true;
		} catch (RuntimeException e) {
			ok = false;
		}
		final boolean success = ok;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (cancelled || callback == null) {
				return;
			}
			if (success) {
				callback.a(response);
			} else {
				callback.b(response);
			}
		});
	}

	private static GeoPoint parse(String latLng) {
		String[] parts = latLng.split(",");
		return new GeoPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}

	/** Straight route: great-circle distance, time from the speed of the route type, one manoeuvre. */
	private e0_2.c_2 route(GeoPoint from, GeoPoint to) {
		double km = greatCircleKm(from, to);
		String type = options.optString("routeType", "fastest");
		// Unlike the MapQuest service, which routes on roads, time assumes a fixed speed: 5 km/h
		// walking, 15 cycling, else 40. For example, 10 km "fastest" gives 900 s.
		double speedKmh = "pedestrian".equals(type) ? 5 : "bicycle".equals(type) ? 15 : 40;

		e0_2.c_2.a_2.a_3 step = new e0_2.c_2.a_2.a_3();
		step.a = (int) Math.round(km / speedKmh * 3600);
		step.b = "m".equals(options.optString("unit", "m")) ? km / KM_PER_MILE : km;
		step.p = 0;
		step.h = options.optString("locale", "").startsWith("es") ? "Sigue recto hasta el destino"
				: "Continue straight to the destination";

		e0_2.c_2.a_2 leg = new e0_2.c_2.a_2();
		leg.l = Collections.singletonList(step);

		e0_2.c_2 route = new e0_2.c_2();
		route.a = step.a;
		route.b = step.b;
		route.k = new e0_2.c_2.Shape();
		route.k.b = Arrays.asList(from, to);
		route.p = Collections.singletonList(leg);
		return route;
	}

	private static double greatCircleKm(GeoPoint p1, GeoPoint p2) {
		double lat1 = Math.toRadians(p1.getLatitude()), lat2 = Math.toRadians(p2.getLatitude());
		double dLat = lat2 - lat1, dLng = Math.toRadians(p2.getLongitude() - p1.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
