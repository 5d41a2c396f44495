package com.sylerio.android.location;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import geo.util.GeoUtils;

@SuppressWarnings("WeakerAccess,unused")
public class BaseLocator implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
	
    static class LockCounter {
    	int count = 0;
    }

    public interface ResultHandler {
    	void onHandle(Object result);
    }

    public interface LocationAcceptor {
        boolean onLocationChanged(Location location);
    }

	Activity activity;

	FusedLocationProviderClient fusedClient;

    int priority;

	Location lastLocation;

	long locationNewerTime;
	
	long maxLastKnownAge;
	
	int maxAccuracy;

    int updateInterval;

    int fastestInterval;
	
	LocationAcceptor locationAcceptor;
	
	LocationRequest locationRequest;

	LocationCallback locationCallback;
	
	boolean resolutionFailed = false;
	
	boolean updatesRunning = false;

	final LockCounter pendingLock = new LockCounter();

	public BaseLocator(Activity activity, int locatorPriority) {
		this.activity = activity;
		this.priority = locatorPriority;
		locationNewerTime = 
				GeoUtils.getIntegerResource(activity, "config_location_locationNewerTime").intValue() * 1000;
		maxLastKnownAge =
				GeoUtils.getIntegerResource(activity, "config_location_maxLastKnownLocationAge").intValue() * 1000;
		maxAccuracy =
				GeoUtils.getIntegerResource(activity, "config_location_maxLocationAccuracy");
		updateInterval =
                GeoUtils.getIntegerResource(activity, "config_location_updateInterval").intValue() * 1000;
		fastestInterval =
                GeoUtils.getIntegerResource(activity, "config_location_fastestInterval").intValue() * 1000;
	}

    /**
     * Try to fetch the last cached location
     *
     * @param success
     * 		Callback to receive the location on success
     * @param failure
     * 		Callback to be called on failure
     * */
	public void fetchLastLocation(final ResultHandler success, final ResultHandler failure) {
		try {
			if (isRunning()) {
				fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location loc) {
						if (loc != null) {
							if (success != null) {
								onLocationChanged(loc);
								success.onHandle(loc);
							}
						} else if (failure != null) {
							failure.onHandle(-2);
						}
						releasePending();
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						if (failure != null) {
							failure.onHandle(-2);
						}
						releasePending();
					}
				});
			}
		} catch (SecurityException se) {
			se.printStackTrace();
			if (failure != null) {
				failure.onHandle(-1);
			}
		}
	}

    /**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location
	 *               The new Location that you want to evaluate
	 * @param currentBestLocation
	 *               The current Location fix, to which you want to compare the new one
	 */
	boolean isBetterLocation(Location location, Location currentBestLocation) {
		
	    if (location == null) {
	    	// null is not better than anything
	    	return false;
	    }
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }
	
	    // Check the time difference
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    
	    boolean isSignificantlyNewer = timeDelta > locationNewerTime;
	    boolean isSignificantlyOlder = timeDelta < -locationNewerTime;
	    boolean isNewer = timeDelta > 0;
	
	    if (isSignificantlyNewer) {
	        // If the new location is more than locationNewerTime newer, it must be better
	        return true;
	    } else if (isSignificantlyOlder) {
	        // If the new location is more than locationNewerTime older, it must be worse
	    	return false;
	    }
	
	    // Check location accuracy
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    boolean isLessAccurate = accuracyDelta > 0;
	    
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = location.getProvider() == null 
	    		? currentBestLocation.getProvider() == null
	    		: location.getProvider().equals(currentBestLocation.getProvider());
	
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    
	    return false;
	}

	public boolean isRunning() {
		return updatesRunning;
	}

    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 9000:
				if (resultCode == Activity.RESULT_OK) {
					startLocationUpdates();
				} else {
					resolutionFailed = true;
				}
				break;
		}
	}
	
	public void initLocation(Bundle savedInstanceState) {
		// Create the LocationRequest object
		locationRequest = new LocationRequest();

		// Set the configured update interval
		locationRequest.setInterval(updateInterval);

		// Set the configured fastest update interval
		// This rate is exact. The update interval is set inexactly.
		// Which may cause your app to receive updates at a slower rate than you specify
		locationRequest.setFastestInterval(fastestInterval);

        // Set the request priority
        locationRequest.setPriority(priority);

		// Create the client and the callback
        fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult result) {
				onLocationChanged(result.getLastLocation());
			}
			@Override
			public void onLocationAvailability(LocationAvailability availability) {
				// Availability changes are ignored
			}
		};
	}

    public void onLocationSuspended() {
	}

    public void startLocating() {
        startLocationUpdates();
    }

	public Location getLastKnownLocation() {
		return lastLocation;
	}

    public void stopLocating() {
        stopLocationUpdates();
    }
	
	public void setLocationAcceptor(LocationAcceptor locationAcceptor) {
		this.locationAcceptor = locationAcceptor;
	}

    protected void startLocationUpdates() {
        try {
            if (updatesRunning || fusedClient == null || locationRequest == null || locationCallback == null) {
                return;
            }
            updatesRunning = true;
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException se) {
            se.printStackTrace();
            updatesRunning = false;
        }
    }

    protected void stopLocationUpdates() {
        if (!updatesRunning || fusedClient == null || locationCallback == null) {
            return;
        }
        fusedClient.removeLocationUpdates(locationCallback);
        updatesRunning = false;
    }

    protected void releasePending() {
        synchronized (pendingLock) {
            if (pendingLock.count > 0) {
                pendingLock.count--;
            }
        }
    }
	
	@Override
	public void onConnected(Bundle connectionHint) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google Play services can resolve some errors it detects.
		// If the error has a resolution, try sending an Intent to
		// start a Google Play services activity that can resolve 
		// error.
		if (connectionResult.hasResolution()) {
		    try {
		        // Start an activity that tries to resolve the error
		        connectionResult.startResolutionForResult(
		        		activity,
		                9000);

		    } catch (IntentSender.SendIntentException e) {
		        // Log the error
		        e.printStackTrace();
		    }
		} else {
			resolutionFailed = true;
		}
	}

	@Override
	public void onConnectionSuspended(int status) {
		if (status == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            onLocationSuspended();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Report to the acceptor that the location was updated
		if (locationAcceptor != null) {
			if ((!location.hasAccuracy() || location.getAccuracy() < maxAccuracy)
					&& isBetterLocation(location, lastLocation)) {
                if (locationAcceptor.onLocationChanged(location)) {
                    lastLocation = location;
                }
			}
		}
	}

}
