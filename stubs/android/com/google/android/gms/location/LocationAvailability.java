/*
 * Stand-in for play-services-location's com.google.android.gms.location.LocationAvailability: only
 * the type of the callback parameter (the app ignores availability changes).
 */
package com.google.android.gms.location;

public final class LocationAvailability {
}
