/*
 * Wraps the Google Maps MapView, holding a GoogleMap passed in through setGoogleMap and a ready
 * flag set through setMapReady. Camera and map-type calls act only when the flag is true and the
 * map is non-null; otherwise they do nothing, and the getters return 0 or null. Each camera move
 * made through this class refreshes a cached copy of the visible bounds. A VectorOverlayPanel, if
 * one is set, is refreshed or reset on request. A redraw flag set by notifyRedraw is cleared by
 * the next dispatchDraw.
 */
package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GSLMapView extends MapView {
	
	GoogleMap mMap;
	boolean mapReady = false;
	int mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Cached visible region, null until the first camera move made through this class; camera
	 * changes made directly on mMap leave it stale.
	 */
	LatLngBounds _googleBounds = null;
	private VectorOverlayPanel _overlayPanel = null;
	private boolean triggerRedrawEvent = false;

	public GSLMapView(Context context) {
		super(context);
	}

	public GSLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GSLMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/** Constructor */
	public GSLMapView(Context context, GoogleMapOptions options) {
        super(context, options);
 	}

	/**
	 * Reads the bounds from the current projection; callers invoke it right after moveCamera, so
	 * the cache matches the new camera.
	 */
	private void updateBounds(){
		if( isMapReady() && mMap != null )
			_googleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
	}
	
	/**
	 * Only drops the overlay reference, after which redrawOverlay and updateView skip the panel.
	 */
	public void destroy(){
		_overlayPanel = null;
	}
	
	public void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		// Clears a flag raised by notifyRedraw(true), so it lasts only until the first draw that
		// follows it.
		if( triggerRedrawEvent )
			notifyRedraw(false);
	}
	
	public LatLngBounds getGoogleBounds(){
		return _googleBounds;
	}
	
	public GoogleMap getGoogleMap(){
		return mMap;
	}

	public LatLng getMapCenter(){
		LatLng pos = null;
		
		if( isMapReady() && mMap != null )
			pos = mMap.getCameraPosition().target;
		
		return pos;
	}

	public int getMaxZoomLevel(){
		int z = 0;
		if( isMapReady() && mMap != null )
			z = (int)mMap.getMaxZoomLevel();
		return z;
	}

	public int getZoom(){
		int z = 0;
		// The float zoom is truncated, not rounded: a camera zoom of 12.7 returns 12.
		if( isMapReady() && mMap != null )
			z = (int)mMap.getCameraPosition().zoom;
		return z;
	}
	
	public boolean isMapReady(){
		return mapReady;
	}
	
	public void notifyRedraw(boolean redrawStatus){
		triggerRedrawEvent = redrawStatus;
	}
	
	public void redrawOverlay(){
		if( _overlayPanel != null )
			_overlayPanel.refreshPanel();
	}
	
	public void redrawOverlay(int radialCenterX, int radialCenterY, float radialRadius){
		// Empty for Google maps API
	}
	
	public void redrawOverlay(double minLon, double maxLon){
		// Empty for Google maps API
	}
	
	/**
	 * Distances are in screen pixels, as CameraUpdateFactory.scrollBy expects.
	 */
	public void scrollViewBy(float distanceOnX, float distanceOnY){
		if( isMapReady() && mMap != null ){
			mMap.moveCamera(CameraUpdateFactory.scrollBy(distanceOnX, distanceOnY));
			updateBounds();
		}
	}
	
	public void setBuildingsEnabled(boolean buildings){
		if( isMapReady() && mMap != null )
			mMap.setBuildingsEnabled(buildings);
	}

	public void setCenter(LatLng center){
		if( isMapReady() && mMap != null ){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
			updateBounds();
		}
	}

	public void setDefaultMapType(int mapType){
		// Any value outside the five known types falls back to normal; for example, 42 stores
		// MAP_TYPE_NORMAL.
		if( mapType != GoogleMap.MAP_TYPE_NONE &&
			mapType != GoogleMap.MAP_TYPE_NORMAL &&
			mapType != GoogleMap.MAP_TYPE_SATELLITE &&
			mapType != GoogleMap.MAP_TYPE_TERRAIN &&
			mapType != GoogleMap.MAP_TYPE_HYBRID )
			mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
		else
			mDefaultMapType = mapType;
	}

	public void setGoogleMap(GoogleMap _map){
		mMap = _map;
	}

	/**
	 * Passing false applies the default type, not whatever type was shown before:
	 * setSatellite(true) followed by setHybrid(false) shows mDefaultMapType.
	 */
	public void setHybrid(boolean hybrid){
		if( isMapReady() && mMap != null )
			mMap.setMapType( hybrid ? GoogleMap.MAP_TYPE_HYBRID : mDefaultMapType );
	}

	public void setIndoorEnabled(boolean indoor){
		if( isMapReady() && mMap != null )
			mMap.setIndoorEnabled(indoor);
	}

	public void setMapReady(boolean status){
		mapReady = status;
	}
	
	public void setNone(boolean none){
		if( isMapReady() && mMap != null )
			mMap.setMapType( none ? GoogleMap.MAP_TYPE_NONE : mDefaultMapType );
	}

	public void setNormal(boolean normal){
		if( isMapReady() && mMap != null )
			mMap.setMapType( normal ? GoogleMap.MAP_TYPE_NORMAL : mDefaultMapType );
	}

	public void setOverlayPanel(VectorOverlayPanel newOverlayPanel){
		_overlayPanel = newOverlayPanel;
	}
	
	public void setSatellite(boolean satellite){
		if( isMapReady() && mMap != null )
			mMap.setMapType( satellite ? GoogleMap.MAP_TYPE_SATELLITE : mDefaultMapType );
	}
	
	public void setStreetView(boolean streetView){
	}
	
	public void setTerrain(boolean terrain){
		if( isMapReady() && mMap != null )
			mMap.setMapType( terrain ? GoogleMap.MAP_TYPE_TERRAIN : mDefaultMapType );
	}
	
	public void setTraffic(boolean traffic){
		isMapReady();
	}
	
	public void setZoom(int zoom){
		if( isMapReady() && mMap != null ){
			mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
			updateBounds();
		}
	}
	
	public void stopAnimation(){
		if( isMapReady() && mMap != null )
			mMap.stopAnimation();
	}
	
	public void updateView(){
		// Re-applying the current center also refreshes the cached bounds. When the map is not
		// ready, getMapCenter returns null and setCenter does nothing.
		setCenter( getMapCenter() );
		if( _overlayPanel != null )
			_overlayPanel.resetPanel();
	}
	
	/**
	 * The focus is a screen point; the zoom is applied around that point rather than the map
	 * center.
	 */
	public void zoomBy(float amount, Point focus){
		if( isMapReady() && mMap != null ){
			mMap.moveCamera(CameraUpdateFactory.zoomBy(amount, focus));
			updateBounds();
		}
	}
}
