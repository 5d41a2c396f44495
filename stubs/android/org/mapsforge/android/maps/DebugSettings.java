/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.android.maps;

public class DebugSettings {
	public final boolean drawTileCoordinates;
	public final boolean drawTileFrames;
	public final boolean highlightWaterTiles;

	public DebugSettings(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWaterTiles) {
		this.drawTileCoordinates = drawTileCoordinates;
		this.drawTileFrames = drawTileFrames;
		this.highlightWaterTiles = highlightWaterTiles;
	}
}
