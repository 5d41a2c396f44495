/*
 * Renders map tiles offline from a Mapsforge map file. One MapDatabase feeds one DatabaseRenderer,
 * which uses the OSMARender theme. initialSetup opens the file and controllerEnd closes it. Each
 * valid tile request cancels the tile's previous renderer and hands a new one to a requester
 * thread, so all renderers share the same database and renderer.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_OSMController;
import com.android.gsl_map_lib.xyz.osm.mapsforge.lib.OSMARenderTheme;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.mapsforge.map.reader.MapDatabase;

public class R_OSMMapsforgeController extends A_OSMController {

	protected File mapFile;
	protected MapDatabase mapDatabase;
	protected DatabaseRenderer databaseRenderer;
	protected JobParameters jobParameters;
	protected DebugSettings debugSettings;

	protected final float DEFAULT_TEXT_SCALE = 1;

	public R_OSMMapsforgeController(String mapFilePath) {
		super();
		mapFile = new File(mapFilePath);
		mapDatabase = new MapDatabase();
		databaseRenderer = new DatabaseRenderer();
		databaseRenderer.setMapDatabase(mapDatabase);
		jobParameters = new JobParameters(OSMARenderTheme.OSMARENDER, DEFAULT_TEXT_SCALE);
		debugSettings = new DebugSettings(false, false, false);
		setThreadPoolSize(1);
	}

	@Override
	protected void controllerEnd() {
		super.controllerEnd();
		mapDatabase.closeFile();
	}

	@Override
	protected boolean createNewRequest(XYZTile tile) {
		if (tile == null || tile.getLayer() == null
				|| tile.getLayer().getVisibility() == false) {
			return false;
		}
		int[] xyz = tile.getXYZForTile();
		if (xyz == null) {
			return false;
		}
		// The bound comes from the map's current zoom, not from xyz[2]. At zoom 3 it is 8, so x
		// and y must lie in 0..7.
		int maxTilesAxis = (int) Math.pow(2.0, tile.getLayer().getMap()
				.getZoomLvl());
		if (xyz[0] < 0 || xyz[1] < 0 || xyz[0] >= maxTilesAxis
				|| xyz[1] >= maxTilesAxis) {
			return false;
		}

		R_OSMMapsforgeTileRenderer request = (R_OSMMapsforgeTileRenderer) tile
				.getTileSourceDataObject();
		// The tile keeps its latest renderer as its data object, and cancelling the old one stops
		// a stale job from replacing the new result.
		if (request != null) {
			request.cancelRequest();
		}
		request = new R_OSMMapsforgeTileRenderer(tile, xyz, databaseRenderer,
				mapFile, jobParameters, debugSettings);
		tile.setTileSourceDataObject(request);
		return createRequesterThread(request);
	}

	@Override
	protected void initialSetup() {
		super.initialSetup();
		mapDatabase.openFile(mapFile);
	}
}
