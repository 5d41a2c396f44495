/*
 * Stand-in for play-services-base's (deprecated) com.google.android.gms.common.GooglePlayServicesUtil:
 * hands on to the GoogleApiAvailability stand-in (the stand-in device has Play services).
 * Only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode,
				cancelListener);
	}
}
