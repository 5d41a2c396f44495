/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms:play-services-maps, not on Maven Central).
 * It draws nothing; only the members the map library and the app call.
 */
package com.google.android.gms.maps;

/** A camera move, applied by GoogleMap.moveCamera. */
public final class CameraUpdate {
	interface Move {
		void apply(GoogleMap map);
	}

	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
