/*
 * Pans the map by a fixed screen distance each time the control is activated. It converts the
 * pixel displacement into map units using the current extent's size relative to the map's pixel
 * size, shifts the extent center, and recenters the map there. A direction other than the four
 * exact uppercase names leaves the center as it is, but moveTo is still called.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

public class MoveDirection extends Control{
	
	protected boolean _isToggle = false;
	protected boolean _isExcluder = false;
	private String _direction = "NORTH"; //EAST, WEST, SOUTH
	private int _displacementPixels = 20; //pixels

	public MoveDirection(String direction, int displacementPixels) {
		super();
		this._direction = direction;
		this._displacementPixels = displacementPixels;
	}
	
	@Override
	public void activate() {
		super.activate();
		Map map = _map;
		if(map!=null){
			Extent extent = map.getExtent();
			double lon = extent.getCenter().getX();
			double lat = extent.getCenter().getY();
			if(_direction.compareTo("NORTH") == 0 || _direction.compareTo("SOUTH") == 0) {
				// The cast avoids integer division, which would give 0. For example, 20 pixels on
				// a 400-pixel-tall map with an extent height of 10 gives 0.05 × 10 = 0.5 map
				// units.
				double ratioY = (double)_displacementPixels/_map.getHeight();
				double extentY = extent.getHeight();
				double relativeDistY = extentY * ratioY;
				if(_direction.compareTo("NORTH") == 0)
					lat = lat + relativeDistY;
				else
					lat = lat - relativeDistY;
			}
			else if(_direction.compareTo("EAST") == 0 || _direction.compareTo("WEST") == 0) {
				double ratioX = (double)_displacementPixels/_map.getWidth();
				double extentX = extent.getWidth();
				double relativeDistX = extentX * ratioX;
				if(_direction.compareTo("EAST") == 0)
					lon = lon + relativeDistX;
				else
					lon = lon - relativeDistX;
			}
			// The new center keeps the extent's projection, so the shifted coordinates stay in the
			// map's own units.
			Coordinates newCenter = new Coordinates(lon, lat, extent.getProjection());
			_map.moveTo(newCenter);
		}
	}
}
