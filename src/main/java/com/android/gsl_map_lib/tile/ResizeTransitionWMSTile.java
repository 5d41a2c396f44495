/*
 * Keeps a second, plain WMSTile as a back buffer holding a copy of the last loaded image, so that
 * a zoom can show a scaled preview while the new image loads. Each bitmap set on this tile is
 * copied into the back buffer, and a successful load resets the back buffer's extent, size and
 * resolution to match. On "beforetilematrixload", startTransition scales the back buffer by the
 * ratio of its resolution to the map's, moves it to where its old extent now lies on screen, and
 * clears the front tile. On "alltilesloaded" the back buffer is hidden again.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.WMS;

public class ResizeTransitionWMSTile extends WMSTile {

	/**
	 * Created lazily by _beforeUpdate.
	 */
	protected WMSTile _backBufferTile = null;
	/**
	 * Ratio applied by the last transition, so a repeated update at the same zoom step does not
	 * resize again; reset to 1.0 after each successful load.
	 */
	protected double _lastRatio = 1.0;
	/**
	 * True while a scaled back buffer is shown; _onLoadingError then keeps the preview instead of
	 * setting the default image.
	 */
	protected boolean _backBufferActive = false;

	/**
	 * Each constructor registers for layer events and then builds the back buffer; its resolution
	 * starts equal to the map's, so the first startTransition takes the ratio-1 branch.
	 */
	public ResizeTransitionWMSTile(int tileWidth, int tileHeight, Pixel pixel, WMS layer) {
		super(tileWidth, tileHeight, pixel, layer);

		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		
		_beforeUpdate();
	}

	public ResizeTransitionWMSTile(int tileWidth, int tileHeight, WMS layer) {
		super(tileWidth, tileHeight, layer);

		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		
		_beforeUpdate();
	}

	public ResizeTransitionWMSTile(Layer layer) {
		super(layer);

		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		
		_beforeUpdate();
	}

	public ResizeTransitionWMSTile(Pixel pixel, WMS layer) {
		super(pixel, layer);

		_layer.getEvents().register(this, "layerloaded");
		_layer.getEvents().register(this, "beforetilematrixload");
		_layer.getEvents().register(this, "alltilesloaded");
		
		_beforeUpdate();
	}

	/**
	 * The first call snapshots the current map resolution, extent and bitmap into a new back
	 * buffer; later calls only move it to this tile's pixel before computing the transition.
	 */
	protected void _beforeUpdate() {
		if (_backBufferTile == null) {
			_backBufferTile = new WMSTile(_tileWidth, _tileHeight, _pixel,
					(WMS) _layer);
			_backBufferTile.setResolution(_layer.getMap().getResolution());
			if (_extent != null) {
				_backBufferTile.setExtent(_extent.clone());
			}
			
			if (_graphicObject != null) {
				_backBufferTile.setGraphicObject(_graphicObject.copyBitmap(), false);
			}
		} else {
			_backBufferTile.setPixel(_pixel);
		}

		startTransition();
	}

	@Override
	protected void _onLoadingError(Event ev) {

		// Errors whose request string differs from _lastRequest come from an older request and are
		// not reported.
		if (_lastRequest != null
				&& _lastRequest.compareTo((String) ev.getObject()) == 0) {
			this._layer.getEvents().trigger(new Event("loadingerror", this));
		}

		// Trigger loaded event even if a default image is present
		if (((WMS) this._layer).getDefaultTileImage() != null && !_backBufferActive) {
			_isDefaultTileImageLoaded = true;
			Bitmap bitmap = ((WMS) this._layer).getDefaultTileImage();
			setGraphicObject(bitmap);
		}
	}

	@Override
	protected void _onLoadingSuccess(Event ev) {
		super._onLoadingSuccess(ev);

		// super sets the new bitmap, which the setGraphicObject override has already copied into
		// the back buffer; here its geometry is brought up to date as well.
		if (_backBufferTile != null) {
			if (_extent != null) {
				_backBufferTile.setExtent(_extent.clone());
			}
			_backBufferTile.setWidth(_tileWidth);
			_backBufferTile.setHeight(_tileHeight);
			_backBufferTile.setResolution(getResolution());
			
			_lastRatio = 1.0;
		}
	}

	@Override
	public boolean actionPerformed(Event ev) {
		// The layer's events are handled here first, then passed on to WMSTile for loading
		// results.
		if (ev.getType().compareTo("alltilesloaded") == 0) {
			if (_backBufferTile != null) {
				_backBufferTile.hide();
			}
			_backBufferActive = false;
		} else if (ev.getType().compareTo("beforetilematrixload") == 0) {
			_beforeUpdate();
		}

		return super.actionPerformed(ev);
	}

	@Override
	public void destroyTile() {
		// Unregistered before super.destroyTile, which releases the layer.
		if (_layer != null) {
			_layer.getEvents().unregister(this);
		}
		if (_backBufferTile != null) {
			_backBufferTile.destroyTile();
		}
		_backBufferTile = null;
		super.destroyTile();
	}

	@Override
	public void draw(Canvas canvas, int translateX, int translateY) {
		// Drawn after the front tile, so a visible back buffer covers it.
		super.draw(canvas, translateX, translateY);

		if (_backBufferTile != null
				&& _backBufferTile.getGraphicObject() != null
				&& _backBufferTile.getGraphicObject().getVisibility())
			_backBufferTile.draw(canvas, translateX, translateY);
	}

	@Override
	public void setGraphicObject(Bitmap bitmap) {
		super.setGraphicObject(bitmap);
		if (_graphicObject != null && _graphicObject.getGraphic() != null) {
			if (_backBufferTile != null) {
				// Passes false so the copy does not raise another "tileloaded" event.
				_backBufferTile.setGraphicObject(_graphicObject.copyBitmap(), false);
			}
		}
	}

	public void startTransition() {
		
		if (_backBufferTile == null) {
			return;
		}

		// Old resolution over new; a non-positive back-buffer resolution counts as 1. Example: 2.0
		// before and 1.0 after a zoom in gives ratio 2.
		double ratio = _backBufferTile.getResolution() > 0 ? _backBufferTile
				.getResolution() / _layer.getMap().getResolution() : 1;

		if (ratio != 1.0 && ratio != _lastRatio) {

			 if (_layer.getTransitionEffect().compareTo("resize") == 0) {
				final Extent pdExtent = _backBufferTile.getExtent();
				final Extent mapExtent = _layer.getMap().getExtent();

				if (pdExtent != null && mapExtent != null) {

					// Back buffer extent intersects current map extent
					if (mapExtent.contains(pdExtent)
							|| pdExtent.contains(mapExtent)
							|| mapExtent.intersects(pdExtent)) {

						// With a 256x256 back buffer and ratio 2 the size is 512x512, area 262144,
						// under the limit; ratio 4 gives 1024x1024 = 1048576, which is not below
						// it, so no resize happens.
						final double pdW = _backBufferTile.getWidth() * ratio;
						final double pdH = _backBufferTile.getHeight() * ratio;

						// Avoid resizing over 1024x1024 pixels in order to avoid
						// out of memory errors
						if ((pdW * pdH) < (1024 * 1024)) {
							// The extent's top-left corner (min X, max Y) is converted to a screen
							// pixel to become the new origin.
							final Coordinates newCoordOrig = new Coordinates(
									pdExtent.getMinX(), pdExtent.getMaxY());

							final Pixel dispNewOrig = _layer.getMap()
									.getPixelFromCoord(newCoordOrig);

							// Move target
							_backBufferTile.setPixel(dispNewOrig);
							_backBufferTile.setHeight((int) pdH);
							_backBufferTile.setWidth((int) pdW);

							// Resize target
							_backBufferTile.setSize((int) pdW, (int) pdH);
							_backBufferTile.show();
							_backBufferActive = true;

							// Clear the current front buffer tile
							clear();
						} else {
							_backBufferActive = false;
						}

					} else {
						// Back buffer is outside the map extent
						_backBufferTile.hide();
					}
				}
			}
		}
		else {
			// Also reached when the ratio equals the last one: a single-tile layer keeps showing
			// the back buffer, a tiled layer hides it.
			if (((WMS) _layer).isSingleTile()) {
				_backBufferTile.show();
			} else {
				_backBufferTile.hide();
			}
		}

		_lastRatio = ratio;
	}
}
