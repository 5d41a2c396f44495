/*
 * An image tile addressed by x, y and zoom indexes. getXYZForTile derives them from the tile's
 * extent, the layer's max extent and the map's resolution and zoom level. setGraphicObject(bitmap,
 * xyz) accepts a bitmap only when the layer is visible and the given indexes match the tile's
 * current ones, so results for a position the tile has left are dropped. update passes the tile to
 * the XYZ layer's tile source; a retry counter, raised on each render failure and reset on
 * success, and a source data object are stored on the tile.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.XYZ;

public class XYZTile extends ImageTile {

	protected Object tileSourceDataObject = null;
	/**
	 * Starts at zero by Java default; the layer-only constructor also resets it explicitly.
	 */
	protected int mRenderRetries = 0;

	public XYZTile(int tileWidth, int tileHeight, Layer layer) {
		super(tileWidth, tileHeight, layer);
	}

	public XYZTile(int tileWidth, int tileHeight, Pixel pixel, Layer layer) {
		super(tileWidth, tileHeight, pixel, layer);
	}

	public XYZTile(Layer layer) {
		super(layer);
		this.resetRenderRetries();
	}

	public XYZTile(Pixel pixel, Layer layer) {
		super(pixel, layer);
	}

	public int getRenderRetries() {
		return mRenderRetries;
	}

	public Object getTileSourceDataObject() {
		return tileSourceDataObject;
	}

	public int[] getXYZForTile() {
		double resolution = this.getLayer().getMap().getResolution();
		int[] xyz = new int[3];
		try {
			// A fixed 256-pixel step is used whatever the tile's own width. Example: minX 5120
			// units right of the max extent's minX at resolution 10 gives 5120 / 2560 = 2; y
			// counts downward from the max extent's top.
			int x = (int) Math.round((_extent.getMinX() - _layer
					.getMaxExtent().getMinX()) / (resolution * 256.0));
			int y = (int) Math.round((_layer.getMaxExtent()
					.getMaxY() - _extent.getMaxY()) / (resolution * 256.0));

			xyz[0] = x;
			xyz[1] = y;
			xyz[2] = this.getLayer().getMap().getZoomLvl(); 
			return xyz; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void increaseRenderRetries() {
		this.mRenderRetries++;
	}

	public void onRenderFail() {
		this.increaseRenderRetries();
	}

	public void onRenderSuccess() {
		this.resetRenderRetries();
	}

	public void resetRenderRetries() {
		this.mRenderRetries = 0;
	}

	public void setGraphicObject(Bitmap bitmap, int[] xyz) {
		if (this.getLayer() != null && this.getLayer().getVisibility()) {
			int[] xyzTile = this.getXYZForTile();
			// All three indexes must match; otherwise the bitmap is dropped without any event.
			if (xyzTile[0] == xyz[0] && 
				xyzTile[1] == xyz[1] && 
				xyzTile[2] == xyz[2]) {
					// The one-argument overload loads with trigger true, so "tileloaded" fires on
					// the tile and its map.
					super.setGraphicObject(bitmap);
			}
		}
	}

	public void setTileSourceDataObject(Object object) {
		tileSourceDataObject = object;
	}
	
	@Override
	public void update() {
		// The cast requires an XYZ layer and throws ClassCastException for any other layer type.
		super.update();
		((XYZ)this.getLayer()).getXYZTileSource().update(this);
	}
}
