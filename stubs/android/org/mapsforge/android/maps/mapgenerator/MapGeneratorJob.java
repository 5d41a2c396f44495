/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.android.maps.mapgenerator;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.core.Tile;

/** One tile to render from a map file. */
public class MapGeneratorJob {
	public final Tile tile;
	public final File mapFile;
	public final JobParameters jobParameters;
	public final DebugSettings debugSettings;

	public MapGeneratorJob(Tile tile, File mapFile, JobParameters jobParameters, DebugSettings debugSettings) {
		this.tile = tile;
		this.mapFile = mapFile;
		this.jobParameters = jobParameters;
		this.debugSettings = debugSettings;
	}
}
