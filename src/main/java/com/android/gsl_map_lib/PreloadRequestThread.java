/*
 * Listens for the map's "preloadtiles" event. For the zoom level the event names, it works out the
 * extent the map would show and has visible WMS and WMSC layers prepare tiles for it. The listener
 * is registered in the constructor and does its work on whichever thread triggers the event; run's
 * body is empty.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

public class PreloadRequestThread extends Thread {
	private Map _map = null;
	private ActionListener listener = null;
	
	public PreloadRequestThread(Map map) {
		_map = map;
		
		listener = new ActionListener() {
			
			@Override
			public boolean actionPerformed(Event evt) {
				if (evt.getType().compareTo("preloadtiles") == 0) {
					// Parameters by position: the x and y scroll offsets in pixels, then the zoom
					// level as an index into the map's resolutions.
					ArrayList<Object> params = (ArrayList<Object>)evt.getObject();
					int scrollDiffX = (Integer)params.get(0);
					int scrollDiffY = (Integer)params.get(1);
					Integer nearestLevel = (Integer)params.get(2);
					
					// The same pixel's coordinate is found in the current bounds and in bounds at
					// the target resolution, and their difference is subtracted from the current
					// center.
					Coordinates coords = _map.getCoordFromPixel(new Pixel(scrollDiffX, scrollDiffY), false);
					
					Coordinates coords2 = _map.getCoordFromPixel(new Pixel(scrollDiffX, scrollDiffY), _map.calculateBounds(_map.getResolutions().get(nearestLevel.intValue())));
					
					Coordinates mapCurrentCenter = _map.getCenter();
					
					mapCurrentCenter.setX(mapCurrentCenter.getX() - (coords2.getX() - coords.getX()));
					mapCurrentCenter.setY(mapCurrentCenter.getY() - (coords2.getY() - coords.getY()));
					
					Extent newExtent = _map.calculateExtent(mapCurrentCenter, nearestLevel.intValue());
					
					preloadMapLayers(newExtent, nearestLevel);					
				}
				return false;
			}
		};
		_map.getEvents().register(listener, "preloadtiles");
	}
	
	private void preloadMapLayers(Extent newExtent, Integer nearestLevel) {
		if (_map != null && newExtent != null && nearestLevel != null) {
			int numLayers = _map.getNumLayers();
			for (int i=0; i < numLayers; i++) {
				// Each layer has its own try, so a failing layer is logged and the rest still
				// preload.
				try {
					if (_map.getLayers().get(i).getVisibility()) {
						if (_map.getLayers().get(i).getType().compareTo("WMS")==0) {
							((WMS)_map.getLayers().get(i)).initPreloadTileMatrix(newExtent, nearestLevel);
						}
						else if (_map.getLayers().get(i).getType().compareTo("WMSC")==0) {
							((WMSC)_map.getLayers().get(i)).initPreloadTileMatrix(newExtent, nearestLevel);
						}
					}
				} catch(Exception ex) {
					Log.e("[PreloadRequestThread]", "Exception (preloadMapLayers): " + ex.getMessage());
				}
			}
		}
	}
	
	@Override
	public void run() {
		
	}
}
