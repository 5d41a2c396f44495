/*
 * Relays map lifecycle and tile events to an A_OSMController, waking its run loop by notifying on
 * the controller, the monitor that loop waits on when paused or idle.
 */
package com.android.gsl_map_lib.xyz.osm;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;

public abstract class A_OSMTileSource implements I_XYZTileSource {
	
	protected A_OSMController controller = null;

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onPause() {
		controller.pauseController();
		// The notify wakes a loop idling with no work, so it re-checks the pause flag.
		synchronized(controller)
		{
			controller.notify();
		}
	}

	@Override
	public void onRestart() {
		init();
	}

	@Override
	public void onResume() {
		synchronized(controller)
		{
			controller.notify();
		}
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		synchronized(controller)
		{
			// Finished is set before notify, so the woken loop exits and calls controllerEnd.
			controller.stopController();
			controller.notify();
		}
	}

	@Override
	public void resetTiles() {
		// the counter first, then the controller, as update() takes them
		synchronized(controller.mRequestCounter)
		{
			synchronized(controller)
			{
				controller.resetTiles();
			}
		}
	}

	@Override
	public void update(XYZTile tile) {
		controller.update(tile);
		synchronized(controller)
		{
			controller.notify();
		}
	}

}
