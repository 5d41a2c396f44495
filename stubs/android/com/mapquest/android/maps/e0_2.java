/*
 * Stand-in for the MapQuest Android SDK (com.mapquest.android.maps, a downloadable jar never served by Maven
 * Central), named as the app calls it (obfuscated names of its route classes). No network: the route is the
 * straight line between the two points.
 */
package com.mapquest.android.maps;

import java.util.List;

/** Route response (RouteResponse): d = the route. */
public class e0_2 {
	public c_2 d;

	/** Route: a = time (s), b = distance (in the requested unit), k = shape, p = legs. */
	public static class c_2 {
		public int a;
		public double b;
		public Shape k;
		public List<a_2> p;

		/** Leg: l = manoeuvres. */
		public static class a_2 {
			public List<a_3> l;

			/** Manoeuvre: h = narrative, a = time (s), b = distance, p = turn type (0 = straight). */
			public static class a_3 {
				public String h;
				public int a;
				public double b;
				public int p;
			}
		}

		/** Route shape: b = its points. */
		public static class Shape {
			public List<GeoPoint> b;
		}
	}
}
