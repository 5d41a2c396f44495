/*
 * Stand-in for play-services-base's com.google.android.gms.common.api.GoogleApiClient: only the two
 * callback interfaces the app implements (nothing in the app builds a client).
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

	public interface ConnectionCallbacks {

		int CAUSE_SERVICE_DISCONNECTED = 1;

		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}
}
