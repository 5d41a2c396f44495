/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.map.reader;

import java.io.File;

/** Keeps the map file it was opened on; reads no data. */
public class MapDatabase {
	private File mapFile;

	public MapDatabase() {
	}

	/**
	 * Unlike mapsforge, whose openFile reads the header and returns a FileOpenResult, this reads
	 * nothing and reports nothing; a missing file leaves none open.
	 */
	public void openFile(File mapFile) {
		this.mapFile = mapFile != null && mapFile.isFile() ? mapFile : null;
	}

	public void closeFile() {
		mapFile = null;
	}

	public boolean hasOpenFile() {
		return mapFile != null;
	}
}
