/*
 * Connects BaseLocator's location feed to a map through a MapController. Accepted fixes become an
 * active marker and can zoom the map, while rejected ones turn the last shown fix into an inactive
 * marker and set fallbackPending. fetchLocation reuses lastLocation when it is not stale;
 * otherwise it asks the fused client for its last location, filtered by maxLastKnownAge, and falls
 * back to error dialogs. Those dialogs are built by reflection from dialogClass. beginLocating
 * needs initLocation and startLocating called first, since fetchLastLocation queries nothing
 * unless updates are running.
 */
package com.sylerio.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.sylerio.android.dialog.AlertDialogBuilder;
import com.sylerio.android.dialog.DialogBuilder;

import geo.util.GeoUtils;

public class MapLocator extends BaseLocator {

	public interface MapController {

        boolean isAcceptable(Location location);
		
		boolean isLocating();

		void setLocating(boolean locating);

		void zoomTo(Location location, int zoom);
		
		void showMarker(Location location, boolean active);

		void centerOn(Location location);

	}

	enum LocationError {
		
		UNABLE_LOCATE,
		
		LOCATION_OUT_OF_EXTEXT
		
	}

	MapController mapController;
	
	boolean zoomed = false;
	
	boolean fallbackPending = false;
	
	Class<? extends DialogBuilder> dialogClass = AlertDialogBuilder.class;

    /**
     * Returning true lets BaseLocator.onLocationChanged keep the fix as lastLocation. A zoom
     * happens only while the controller is not locating, and showLocation sets locating to true,
     * so later fixes do not zoom again until hideLocation turns locating off.
     */
    LocationAcceptor locationAcceptorListener = new LocationAcceptor() {
        @Override
        public boolean onLocationChanged(Location location) {
            if (location != null &&
                    mapController != null &&
                    mapController.isAcceptable(location)) {
                if (!mapController.isLocating() && !isZoomed()) {
                    mapController.zoomTo(location, GeoUtils.getIntegerResource(activity,
                            "config_zoomLevelFirstLocation"));
                }
                showLocation(location);
                return true;
            }
            hideLocation();
            return false;
        }
    };

	/**
	 * AutoLocator passes true, so neither this acceptor nor a non-required handleLocation ever
	 * zooms for it.
	 */
	public MapLocator(Activity activity, int locatorPriority, MapController mapController,
                      boolean zoomed) {
		this(activity, locatorPriority, mapController);
		setZoomed(zoomed);
	}
	
	public MapLocator(Activity activity, int locatorPriority, MapController mapController) {
		super(activity, locatorPriority);
		this.mapController = mapController;
	}
	
	private DialogBuilder createDialog() {
		try {
			// Relies on the first public constructor taking no arguments. If it fails, the error
			// is logged and showDialog then shows nothing.
			return (DialogBuilder)this.dialogClass.getConstructors()[0].newInstance();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
		return null;
	}

	private boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager)activity.getSystemService(
				Context.LOCATION_SERVICE);
		// True when either the network or the GPS provider is on.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// The superclass handles code 9000. Code 10000 comes back from the location settings
		// screen opened by the UNABLE_LOCATE dialog's yes button.
		super.handleActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 10000: {
			fetchLocation(false);
			break;
		}
		}
	}
	
	@Override
	public void startLocating() {
		super.startLocating();
		// With providers off, a previously shown fix is marked inactive and fallbackPending is
		// set, so the next fetchLocation queries the client instead of reusing it.
		if (!isLocationEnabled() && lastLocation != null) {
			hideLocation();
		}
	}
	
	protected boolean isZoomed() {
		return zoomed;
	}
	
	public void fetchLocation(final boolean required) {
		Location lastLocation = getLastKnownLocation();
		// A cached fix is handled with show false because its marker is already drawn. While
		// fallbackPending is set, the cached fix is skipped.
		if (lastLocation != null && !fallbackPending) {
			handleLocation(lastLocation, required, false);
		} else {
			if (isRunning()) {
				fetchLastLocation(new ResultHandler() {
					@Override
					public void onHandle(Object result) {
						Location location = (Location)result;
						//Check interval for location
						if (location != null
								&& System.currentTimeMillis() - location.getTime() < maxLastKnownAge) {
							handleLocation(location, required, true);
						} else {
							if (required || resolutionFailed) {
								showDialog(LocationError.UNABLE_LOCATE.ordinal());
							} else {
								// With required false and a null location, handleLocation does
								// nothing, so this branch stays silent.
								handleLocation(null, required, true);
							}
						}
					}
				}, new ResultHandler() {
					@Override
					public void onHandle(Object result) {
						if (required || resolutionFailed) {
							showDialog(LocationError.UNABLE_LOCATE.ordinal());
						} else {
							handleLocation(null, required, true);
						}
					}
				});
			}
		}
	}
	
	protected void handleLocation(Location location, boolean required, boolean show) {
		// A null location skips straight to the locating check below.
		if (location != null) {
			if (mapController != null &&
                mapController.isAcceptable(location)) {
				if (show) {
					showLocation(location);
				}
				// A required fetch centers without changing zoom. Otherwise the first-location
				// zoom applies only when not yet zoomed.
				if (required) {
					mapController.centerOn(location);
				} else if (!isZoomed()) {
					mapController.zoomTo(location, GeoUtils.getIntegerResource(activity,
							"config_zoomLevelFirstLocation"));
				}
			} else {
				if (required) {
					showDialog(LocationError.LOCATION_OUT_OF_EXTEXT.ordinal());
				}
			}
		}
		// A required fetch that found no acceptable fix turns the locating state off.
		if (required && mapController != null) {
			if (mapController.isLocating() && (location == null || !mapController.isAcceptable(location))) {
				hideLocation();
			}
		}
	}
	
	protected void beginLocating() {
		// The acceptor must be installed before fetching, because fetchLastLocation passes a found
		// fix through onLocationChanged, which ignores fixes when no acceptor is set.
		setLocationAcceptor(locationAcceptorListener);
		fetchLocation(false);
	}
	
	protected void hideLocation() {
		if (mapController != null) {
			// lastLocation stays as an inactive marker, and fallbackPending makes the next
			// fetchLocation query rather than reuse it.
			mapController.setLocating(false);
			if (lastLocation != null) {
				mapController.showMarker(lastLocation, false);
				fallbackPending = true;
			}
		}
	}
	
	protected void showLocation(Location location) {
		// Stores the fix directly, so a fix from handleLocation also becomes the cached location.
		lastLocation = location;
		if (mapController != null) {
			mapController.setLocating(true);
			mapController.showMarker(location, true);
		}
		fallbackPending = false;
	}

	/**
	 * Start locating and fetch the last known location
	 */
	public void start(ResultHandler success, ResultHandler failure) {
		startLocating();
		// If starting updates failed with a SecurityException, isRunning is false and neither
		// handler is called.
		fetchLastLocation(success, failure);
	}

	public void setDialogClass(Class<? extends DialogBuilder> dialogClass) {
		this.dialogClass = dialogClass;
	}

	protected void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
	}

	public void showDialog(int errorId) {

		DialogBuilder dialogBuilder = createDialog();
		if (dialogBuilder == null) {
			return;
		}
		dialogBuilder.setActivity(activity);

        DialogInterface.OnCancelListener onCancelListener;

		// errorId must be a LocationError ordinal. A value outside 0 to 1 throws
		// ArrayIndexOutOfBoundsException.
		switch (LocationError.values()[errorId]) {

			case UNABLE_LOCATE: {
				dialogBuilder.setTitle(GeoUtils.getStringResource(activity,
						"alert_dialog_title_unable_locate"));
				dialogBuilder.setMessage(GeoUtils.getStringResource(activity,
						"alert_dialog_msg_unable_locate"));
				android.content.DialogInterface.OnClickListener noButtonListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				dialogBuilder.setNegativeButton(GeoUtils.getStringResource(activity,
						"alert_dialog_button_no"), noButtonListener);
				android.content.DialogInterface.OnClickListener yesButtonListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface idd, int id) {
						// Request code 10000 matches the case in handleActivityResult, which
						// retries fetchLocation(false) on return.
						activity.startActivityForResult(new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                10000);
					}
				};
				dialogBuilder.setPositiveButton(GeoUtils.getStringResource(activity,
						"alert_dialog_button_yes"), yesButtonListener);
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				};

                break;
			}

			case LOCATION_OUT_OF_EXTEXT: {

			    dialogBuilder.setTitle(GeoUtils.getStringResource(activity,"alert_dialog_title_outofextent"));
				dialogBuilder.setMessage(GeoUtils.getStringResource(activity,
						"alert_dialog_msg_outofextent"));
				android.content.DialogInterface.OnClickListener okButtonListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				dialogBuilder.setPositiveButton(GeoUtils.getStringResource(activity,
						"alert_dialog_button_ok"), okButtonListener);
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				};

                break;
			}

            default:
                return;

		}

        // Each case that reaches here assigns onCancelListener, and the default case returns
        // first.
        dialogBuilder.setOnCancelListener(onCancelListener);
		dialogBuilder.show();
	}

}
