/*
 * Shows the device's GPS position on a map. While active, it receives fixes from Android's
 * LocationManager, can recenter the map on each fix, and keeps one marker feature on a vector
 * layer at that position. activate registers for GPS updates and applies the last known fix at
 * once; deactivate unregisters and hides the marker. The feature is created on the first fix that
 * arrives while both marker and layer are set, and after that it is only moved. Changing either
 * update threshold re-registers the listener whenever a map is attached.
 */
package com.android.gsl_map_lib.control;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

public class GPSLocation extends Control implements LocationListener {
	protected boolean _moveToLocation = true;
	protected Marker _marker = null;
	protected Vector _vectorLayer = null; 
	protected Feature _feature = null;
	protected int _minTimeUpdateLocation = 0; 	//minimum time interval between location updates, in milliseconds
	protected int _minDistanceUpdateLocation = 0;	//minimum distance between location updates, in meters
	
	public GPSLocation() {
		super();
		_isToggle = true;
	}
	
	public GPSLocation(boolean active) {
		super(active);
		_isToggle = true;
	}
	
	/**
	 * Coordinates are built as (longitude, latitude), so X is longitude and Y is latitude. A fix
	 * that arrives before the marker or the layer is set only moves the map.
	 */
	protected void _locationChanged(Coordinates coord) {
		if(_moveToLocation) {
			_map.moveTo(coord);
		}
		
		if( (_marker != null) && (_vectorLayer != null) ) {
			if(_feature == null) {
				_feature = new Feature(new Point(coord.getX(), coord.getY()));
				_vectorLayer.addFeature(_feature);
				// Both icon images get the same marker, so the feature looks the same whether it
				// is drawn selected or not.
				_feature.select();
				_feature.setSelectable(false);
				_feature.setIconImage(_marker);
				_feature.setSelectedIconImage(_marker);
			} else {
				_feature.setGeometry( new Point(coord.getX(), coord.getY()));
			}
		}
	}
	
	@Override
    public void activate(){
        super.activate();
        if(_map != null) {
        	try {
        			LocationManager locMan = (LocationManager) _map.getContext().getSystemService(Context.LOCATION_SERVICE);
        	    	// Registration comes before reading the last known fix, so later fixes still
        	    	// reach onLocationChanged. A SecurityException, thrown when location
        	    	// permission is missing, is only printed.
        	    	locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this); 
        	    	Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	    	
        	    	// getLastKnownLocation returns null when no GPS fix is cached. The map then
        	    	// waits for the first callback.
        	    	if(location != null) {
        	    		_locationChanged(new Coordinates(location.getLongitude(), location.getLatitude()));
        	    	}
        	    } catch (SecurityException e) {
        	        e.printStackTrace();
        	    } catch (Exception e) {
        	        e.printStackTrace();
        	    }
        }
        // The feature is hidden rather than removed on deactivate, so reactivating reuses it at
        // its last position.
        if(_feature != null) {
        	_feature.setVisibility(true);
        }
    }
	
	@Override
    public void deactivate(){
        super.deactivate();
        if(_map != null) {
        	LocationManager locMan = (LocationManager) _map.getContext().getSystemService(Context.LOCATION_SERVICE);
        	locMan.removeUpdates(this);
        }
        if(_feature != null) {
        	_feature.setVisibility(false);
        }
    }
	
	public Marker getMarker() {
		return _marker;
	}
	
	public int getMinDistanceUpdateLocation() {
		return _minDistanceUpdateLocation;
	}
	
	public int getMinTimeUpdateLocation() {
		return _minTimeUpdateLocation;
	}
	
	public boolean getMoveToGPSLocation() {
	    return _moveToLocation;
	}
	
	public Vector getVectorLayer() {
		return _vectorLayer;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes are ignored while the control is inactive or has no map.
		if(_active && (_map != null) && (location != null)) {
			_locationChanged(new Coordinates(location.getLongitude(), location.getLatitude()));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider callbacks do nothing except log, and only when the map's debug mode is on.
		if(getMap() != null && getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onProviderDisabled");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(getMap() != null && getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onProviderEnabled");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(getMap() != null && getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onStatusChanged");
		}
	}

	public void setMarker(Marker marker) {
		_marker = marker;
		// An existing feature is updated at once; otherwise the marker is applied when the feature
		// is created.
		if(_feature != null) {
			_feature.setIconImage(_marker);
			_feature.setSelectedIconImage(_marker);
		}
	}
	
	public void setMinDistanceUpdateLocation(int minDistanceBetweenUpdates) {
		_minDistanceUpdateLocation = minDistanceBetweenUpdates;
		if(_map != null) {
			try {
				LocationManager locMan = (LocationManager) _map.getContext().getSystemService(Context.LOCATION_SERVICE);
				// The thresholds are fixed at registration, so the listener is removed and
				// requested again. For example, a 5000 ms interval with a 10 m distance asks for
				// fixes no more often than those limits.
				locMan.removeUpdates(this);
				locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this); 
			} catch (SecurityException e) {
			    e.printStackTrace();
			} catch (Exception e) {
			    e.printStackTrace();
			}    	
    	}
	}

	public void setMinTimeUpdateLocation(int minTimeBetweenUpdates) {
		_minTimeUpdateLocation = minTimeBetweenUpdates;
		if(_map != null) {
			try {
				LocationManager locMan = (LocationManager) _map.getContext().getSystemService(Context.LOCATION_SERVICE);
				locMan.removeUpdates(this);
				locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this); 
			} catch (SecurityException e) {
			    e.printStackTrace();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}

	/**
	 * Affects only fixes that arrive later; the map is not moved now.
	 */
	public void setMoveToGPSLocation(boolean moveTo) {
		_moveToLocation = moveTo;
	}
	
	/**
	 * Used only when the feature is created, so an existing feature stays on the layer it was
	 * added to.
	 */
	public void setVectorLayer(Vector vector) {
		_vectorLayer = vector;
	}

}
