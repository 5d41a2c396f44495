/*
 * Loads and draws one map tile of a WMS layer. update asks the layer for a request string, starts
 * a requester thread of the layer's requester type, and receives its "loadingsuccess" or
 * "loadingerror" event through actionPerformed. The result is wrapped in a GraphicObject, and
 * "tileloaded" events are raised on the tile and the map. The layer's default tile image stands in
 * when the request fails, returns no image or, if enabled, times out; _isDefaultTileImageLoaded
 * records that case so the shared default image is not recycled with the tile's own bitmaps.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.requesterthread.HTTPRequesterThread;
import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

public class WMSTile extends Tile {

	protected GraphicObject _graphicObject = null;
	/**
	 * Requester thread of the latest update; stopRequest cancels it and makes it ignore its
	 * response.
	 */
	private RequesterThread _thread;

	/**
	 * Request string of the latest update, compared with error events to drop results from older
	 * requests.
	 */
	protected String _lastRequest = null;

	protected boolean _isDefaultTileImageLoaded = false;
	/**
	 * Created and registered only when the layer has a map and shows default tiles on failure;
	 * destroyTile unregisters under the same condition.
	 */
	private ActionListener _listener = null;
	
	public WMSTile(int tileWidth, int tileHeight, Pixel pixel, WMS layer) {
		super(tileWidth, tileHeight, pixel, layer);

		this.init();
	}

	public WMSTile(int tileWidth, int tileHeight, WMS layer) {
		super(tileWidth, tileHeight, layer);

		this.init();
	}

	public WMSTile(Layer layer) {
		super((WMS) layer);

		this.init();
	}

	public WMSTile(Pixel pixel, WMS layer) {
		super(pixel, layer);

		this.init();
	}

	private void init() {

		// The timeout listener acts only on a request still running; it shows the default image
		// without a new-image event, stops the request and reports the failure on the map.
		if (getLayer() != null && getLayer().getMap() != null && getLayer().getShowDefaultTileOnLoadingFail()) {
			_listener = new ActionListener() {
				public boolean actionPerformed(Event ev) {
					if (ev.getType().compareTo("timeout") == 0) {
						if (_thread != null && _thread.isAlive()
							&& !_thread.isDone()) {
								//Timeout has expired. Try to show default tile
							
								if (((WMS) _layer).getDefaultTileImage() != null) {
									_isDefaultTileImageLoaded = true;
									Bitmap bitmap = ((WMS) _layer).getDefaultTileImage();
									setGraphicObject(bitmap, false);
								}
								
								stopRequest();
	
								if (_layer != null && _layer.getMap() != null) {
									_layer.getMap().getEvents().trigger(new Event("tilerequestederror"));
									_layer.getMap().getEvents().trigger(new Event("tileloadingerror"));
								}
						}
					}
					// Returns false regardless of the event.
					return false;
				}
			};
			
			getLayer().getMap().getEvents().register(_listener, "timeout");
		}
	}
	
	protected void _onLoadingError(Event ev) {

		// For errors the event object is the request string, whereas success events carry the
		// RequesterThread.
		if (_lastRequest != null
				&& _lastRequest.compareTo((String) ev.getObject()) == 0) {
			this._layer.getEvents().trigger(new Event("loadingerror", this));
			if (_layer != null && _layer.getMap() != null) {
				this._layer.getMap().getEvents().trigger(new Event("tileloadingerror"));
			}
		}

		// Trigger loaded event even if a default image is present
		if (((WMS) this._layer).getDefaultTileImage() != null) {
			_isDefaultTileImageLoaded = true;
			Bitmap bitmap = ((WMS) this._layer).getDefaultTileImage();
			setGraphicObject(bitmap, false);
			if (_layer != null && _layer.getMap() != null) {
				this._layer.getMap().getEvents().trigger(new Event("tileloaded"));
			}
		}
	}

	protected void _onLoadingSuccess(Event ev) {
		Bitmap bitmap = null;
		// A thread that finished without an image falls back to the default tile image; the map's
		// "tileloaded" below is raised even if neither exists.
		if (((RequesterThread) ev.getObject()).getImg() != null) {
			_isDefaultTileImageLoaded = false;
			bitmap = ((RequesterThread) ev.getObject()).getImg();
			setGraphicObject(bitmap);
		} else {
			if (((WMS) this._layer).getDefaultTileImage() != null) {
				_isDefaultTileImageLoaded = true;
				bitmap = ((WMS) this._layer).getDefaultTileImage();
				setGraphicObject(bitmap);
			}
		}
		if (_layer != null && _layer.getMap() != null) {
			this._layer.getMap().getEvents().trigger(new Event("tileloaded"));
		}
	}

	@Override
	public boolean actionPerformed(Event ev) {

		// Only the two requester-thread results are handled here; other event types are ignored.
		if (ev.getType().compareTo("loadingerror") == 0) {
			_onLoadingError(ev);
		} else if (ev.getType().compareTo("loadingsuccess") == 0) {
			_onLoadingSuccess(ev);
		}

		return false;
	}

	@Override
	public void clear() {
		super.clear();

		// Stops the running request so a late response cannot refill the cleared tile.
		stopRequest();

		if (_graphicObject != null && _graphicObject.getGraphic() != null) {
			// The argument is true unless the current bitmap is the layer's default image.
			_graphicObject.clear(!_isDefaultTileImageLoaded);
		}
	}

	@Override
	public void destroyTile() {
		if (this.getGraphicObject() != null) {
			this.getGraphicObject().clear();
		}

		// Same condition as in init, so the listener is unregistered only if it was registered.
		if (this.getLayer() != null && this.getLayer().getMap() != null && this.getLayer().getShowDefaultTileOnLoadingFail()) {
			this.getLayer().getMap().getEvents().unregister(_listener, "timeout");
		}

		// last: it drops the layer the listener is unregistered through
		super.destroyTile();
	}

	@Override
	public void draw(Canvas canvas, int translateX, int translateY) {
		super.draw(canvas, translateX, translateY);

		GraphicObject gr = this.getGraphicObject();

		if (gr != null) {
			gr.draw(canvas, _dispX, _dispY);
		}
	}

	public GraphicObject getGraphicObject() {
		return _graphicObject;
	}

	public String getRequest() {
		// The layer builds the request from this tile's current width, height and extent.
		return ((WMS) this.getLayer()).getRequest(this.getWidth(),
				this.getHeight(), this.getExtent());
	}

	public String getRequest(Extent extent, int width, int height) {
		return ((WMS) this.getLayer()).getRequest(width, height, extent);
	}

	@Override
	public void hide() {
		super.hide();

		if (_graphicObject != null) {
			_graphicObject.setVisibility(false);
		}
	}

	public void setGraphicObject(Bitmap bitmap) {
		setGraphicObject(bitmap, true);
	}

	/**
	 * isNewImage false is used for default images and back-buffer copies so they raise no
	 * "tileloaded" events. A new GraphicObject needs _pixel to be set; an existing one is reused
	 * and repositioned.
	 */
	public void setGraphicObject(Bitmap bitmap, boolean isNewImage) {
		if (bitmap != null) {
			if (_graphicObject != null) {
				_graphicObject.setBitmap(bitmap, !_isDefaultTileImageLoaded);
				if (_pixel != null)
					_graphicObject.setPixel(_pixel);
			} else {
				_graphicObject = new GraphicObject(bitmap, _pixel.getX(), _pixel.getY());
			}
			_isLoaded = true;
			if (isNewImage) {
				getEvents().trigger(new Event("tileloaded", this));
				if (_layer != null && _layer.getMap() != null) {
					_layer.getMap().getEvents().trigger(new Event("tileloaded", this));
				}
			}
			// The graphic follows the tile's own visibility, including a hidden tile.
			_graphicObject.setVisibility(_visibility);
		} else {
			// A null bitmap releases the graphic, leaving the tile with nothing to draw.
			if (_graphicObject != null) {
				_graphicObject.clear(!_isDefaultTileImageLoaded);
				_graphicObject = null;
			}
		}
	}

	@Override
	public void setPixel(Pixel pixel) {
		super.setPixel(pixel);
		if (_graphicObject != null) {
			_graphicObject.setPixel(pixel);
		}
	}

	@Override
	public void setSize(int width, int height) {
		// Width and height change even if the bitmap scaling below fails.
		this.setWidth(width);
		this.setHeight(height);

		if (_graphicObject != null && _graphicObject.getGraphic() != null) {
			try {
				// Scaling without filtering; on failure the error is logged and the old graphic is
				// kept.
				Bitmap bitmap = Bitmap.createScaledBitmap(_graphicObject.getGraphic(), width,
						height, false);
				// TODO: See if this bitmap needs to be recycled or not
				_graphicObject.clear(!_isDefaultTileImageLoaded);
				_graphicObject = new GraphicObject(bitmap);
				if (_pixel != null)
					_graphicObject.setPixel(_pixel);
			} catch (OutOfMemoryError e) {
				Log.e("[WMSTile]", "Error setting new tile size");
			} catch (Exception e) {
				Log.e("[WMSTile]", "Error setting new tile size");
			}
		}
	}

	@Override
	public void show() {
		super.show();

		if (_graphicObject != null) {
			_graphicObject.setVisibility(true);
		}
	}

	public void stopRequest() {
		if (_thread != null) {
			_thread.cancelExecution();
			_thread.ignoreResponse();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void update() {

		// Stopped first so the previous thread's response is ignored whatever happens below.
		stopRequest();

		super.update();

		// Runs only for a visible layer and a tile not yet loaded.
		if (this.getLayer().getVisibility() && !_isLoaded) {
			_lastRequest = getRequest();

			boolean clearOnRefresh = false;
			if (_layer.getType().compareTo("WMS") == 0) {
				clearOnRefresh = ((WMS)_layer).getClearOnRefresh();
			} else if (_layer.getType().compareTo("WMSC") == 0) {
				clearOnRefresh = ((WMSC)_layer).getClearOnRefresh();
			} else {
				// Layer types other than WMS and WMSC always clear on refresh.
				clearOnRefresh = true;
			}
			
			if (clearOnRefresh) {
				clear();
			} 
			
			getLayer().getEvents().trigger(new Event("layerloading", getLayer()));

			// For a tiled layer the loading flag and the map's pending-request count are set once
			// per batch; a single-tile layer adds a pending request on every update.
			if (
				getLayer().getType().contains("WMS") &&
				( 
					((WMS)getLayer()).isSingleTile() || 
					!((WMS)getLayer()).isLoadingTiles()
				)	
			)	{
				((WMS)getLayer()).setLoadingTiles(true);
				getLayer().getMap().addPendingLayerRequests();
			}

			// Drops the current graphic before the new request starts.
			this.setGraphicObject(null);

			//Recycle old bitmap
			if (_thread != null && _thread.getImg() != null && !_isDefaultTileImageLoaded) {
				_thread.getImg().recycle();
			}
			
			// Requester type 0 is plain HTTP, the others use a tile provider
			int requesterType = WMSC.HTTP_REQUESTER;
			// Only WMSC layers choose a requester type; plain WMS layers use HTTP.
			if (_layer instanceof WMSC) {
				requesterType = ((WMSC)_layer).getRequesterType();
			} else {
				requesterType = WMSC.HTTP_REQUESTER;
			}
			
			boolean isDebugModeOn = false;
			if (getLayer() != null && getLayer().getMap() != null) {
				isDebugModeOn = getLayer().getMap().isDebugModeOn(); 
			}
			
			switch(requesterType) {
			case WMSC.TILE_PROVIDER_REQUESTER:
				_thread = new TileProviderRequesterThread(_lastRequest, WMSC.TILE_PROVIDER_REQUESTER, isDebugModeOn);
				break;
			case WMSC.SD_CARD_TILE_PROVIDER_REQUESTER:
				_thread = new TileProviderRequesterThread(_lastRequest, WMSC.SD_CARD_TILE_PROVIDER_REQUESTER, isDebugModeOn);
				break;
			case WMSC.TILE_PROVIDER_REQUESTER_ONLINE:
				_thread = new TileProviderRequesterThread(_lastRequest, WMSC.TILE_PROVIDER_REQUESTER_ONLINE, isDebugModeOn);
				break;
			case WMSC.SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE:
				_thread = new TileProviderRequesterThread(_lastRequest, WMSC.SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE, isDebugModeOn);
				break;
			case WMSC.HTTP_REQUESTER:
				_thread = new HTTPRequesterThread(_lastRequest, isDebugModeOn);
				break;
			// An unknown requester type returns without starting a request, leaving the tile
			// unloaded.
			default:
				return;
			}
			
			if (_thread != null) {
				// Registered before start so the thread's result event cannot be missed; as a
				// daemon thread it does not keep the process alive.
				_thread.registerEvent(this, "loadingerror");
				_thread.registerEvent(this, "loadingsuccess");
				_thread.setDaemon(true);
				_thread.start();
			}
		}
	}
}
