/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;

import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.map.reader.MapDatabase;

/** Renders nothing: the bitmap stays as it is. */
public class DatabaseRenderer {
	private MapDatabase mapDatabase;

	public DatabaseRenderer() {
	}

	public void setMapDatabase(MapDatabase mapDatabase) {
		this.mapDatabase = mapDatabase;
	}

	public boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		return mapDatabase != null && mapDatabase.hasOpenFile();
	}
}
