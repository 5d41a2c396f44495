/*
 * Renders one tile on a worker thread. It builds a Mapsforge job for the tile's x, y and zoom,
 * draws it into a fresh RGB_565 bitmap sized to the tile, swaps that bitmap into the tile and
 * recycles the bitmap it replaces. The cancel flag is checked between steps. Every run ends by
 * clearing its references through destroy, so an instance is used only once.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_XYZRunnableRequest;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;

import org.mapsforge.core.Tile;

public class R_OSMMapsforgeTileRenderer extends A_XYZRunnableRequest {

	protected XYZTile tile;
	protected int[] xyz;
	protected DatabaseRenderer databaseRenderer;
	protected Tile tileCoordinates;
	protected File mapFile;
	protected JobParameters jobParameters;
	protected DebugSettings debugSettings;

	public R_OSMMapsforgeTileRenderer(XYZTile tile, int[] xyz,
			DatabaseRenderer databaseRenderer, File mapFile,
			JobParameters jobParameters,
			DebugSettings debugSettings) {
		super();
		this.databaseRenderer = databaseRenderer;
		this.mapFile = mapFile;
		this.jobParameters = jobParameters;
		this.debugSettings = debugSettings;
		this.tile = tile;
		this.xyz = xyz;
		// The zoom is narrowed to a byte for the Mapsforge Tile.
		tileCoordinates = new Tile(xyz[0], xyz[1], (byte) xyz[2]);
	}

	@Override
	public void destroy() {
		tile = null;
		xyz = null;
		databaseRenderer = null;
		tileCoordinates = null;
		mapFile = null;
		jobParameters = null;
		debugSettings = null;
		super.destroy();
	}

	@Override
	public void run() {
		if (!cancelledRequest) {
			MapGeneratorJob mapGeneratorJob = new MapGeneratorJob(
					tileCoordinates, mapFile,
					jobParameters, debugSettings);
			if (!cancelledRequest) {
				Bitmap bitmap = null;
				Bitmap oldBitmap = null;
				try {
					bitmap = Bitmap.createBitmap(tile.getWidth(),
							tile.getHeight(), Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
					bitmap = null;
					// If allocation runs out of memory, a retry count of zero marks the tile
					// failed and any other count reports success, and the tile is then cleared
					// below.
					if (tile.getRenderRetries() == 0) {
						tile.onRenderFail();
					} else {
						tile.onRenderSuccess();
					}
				}
				if (!cancelledRequest) {
					if (bitmap != null) {
						try {
							databaseRenderer.executeJob(mapGeneratorJob,
									bitmap);
							tile.onRenderSuccess();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							System.gc();
							if (tile.getRenderRetries() == 0) {
								tile.onRenderFail();
							} else {
								tile.onRenderSuccess();
							}
							bitmap = null;
						}
						if (!cancelledRequest) {
							// The old bitmap is read before the graphic is replaced and recycled
							// only afterwards, so the tile never holds a recycled bitmap.
							if (tile.getGraphicObject() != null) {
								oldBitmap = tile.getGraphicObject().getGraphic();
							}
							if (bitmap != null) {
								tile.setGraphicObject(bitmap, xyz);
							} else {
								tile.setGraphicObject(null);
							}
							if (oldBitmap != null) {
								oldBitmap.recycle();
							}
						}
					} else {
						if (tile.getGraphicObject() != null) {
							oldBitmap = tile.getGraphicObject().getGraphic();
						}
						tile.setGraphicObject(null);
						if (oldBitmap != null) {
							oldBitmap.recycle();
						}
					}
				}
			}
		}
		// A cancelled request still reports success to the tile.
		if (cancelledRequest) {
			tile.onRenderSuccess();
		}
		destroy();
	}

}
