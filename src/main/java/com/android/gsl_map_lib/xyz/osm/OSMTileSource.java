/*
 * Tile source whose controller is built from the URLs and tile file extension and run on a
 * background thread.
 */
package com.android.gsl_map_lib.xyz.osm;

public class OSMTileSource extends A_OSMTileSource {
	
	protected String[] urls;
	protected String tileFileExtension;
	
	public OSMTileSource(String[] urls, String tileFileExtension) {
		this.urls = urls;
		this.tileFileExtension = tileFileExtension;
	}
	
	@Override
	public void init() {
		// The controller is kept across restarts, but each call starts a new daemon thread, which
		// cannot keep the process alive.
		if (controller == null) {
			controller = new R_OSMController(urls, tileFileExtension);
		}
		
		Thread newThreadController = new Thread(controller);
		newThreadController.setDaemon(true);
        newThreadController.start();
	}

}
