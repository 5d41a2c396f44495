/*
 * Serves OSM map tiles rendered from a local Mapsforge map file by running a rendering controller
 * on a daemon thread.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import com.android.gsl_map_lib.xyz.osm.A_OSMTileSource;

public class OSMMapsforgeTileSource extends A_OSMTileSource {

	protected String mapFilePath;

	public OSMMapsforgeTileSource(String mapFilePath) {
		super();
		this.mapFilePath = mapFilePath;
	}

	@Override
	public void init() {
		// Only the first init builds a controller; later calls reuse it.
		if (controller == null) {
			controller = new R_OSMMapsforgeController(mapFilePath);
		}
		Thread t = new Thread(controller);
		t.setDaemon(true);
		t.start();
	}
}
