/*
 * Shows and hides a loading indicator while map layers load. Once attached through setMap, the
 * control listens to the map for layer additions, resizes and timeouts. It also listens to each
 * layer flagged for loading icons for loading, loaded and error events, and actionPerformed routes
 * those events to showIcon or hideIcon. The indicator is either a platform dialog (a
 * ProgressDialog or a LoadingDialog, picked by the loading type) or an animated graphic object
 * built from caller-supplied bitmaps and kept centred on the map. setMap creates the dialog or
 * icon that showIcon and hideIcon act on.
 */
package com.android.gsl_map_lib.control;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.dialog.LoadingDialog;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import java.util.ArrayList;

public class LoadingMap extends Control implements ActionListener {

	private GraphicObject _loadingIcon;

	private ArrayList<Bitmap> _loadingBitmapList;

	private boolean _useAndroidLoading = true;
	/**
	 * 0 selects a ProgressDialog, 1 a LoadingDialog; the constructors turn any non-zero argument
	 * into 1.
	 */
	private int _androidLoadingType = 1;

	private boolean _hideOnFirstLoad = true;
	private boolean _showOnLoadOnly = true;
	private ProgressDialog _androidProgressDialog;
	private LoadingDialog _androidLoadingDialog;

	private String _loadingMessage = "Loading. Please wait...";

	public LoadingMap() {
		super();

		_useAndroidLoading = true;
		_hideOnFirstLoad = true;
		_showOnLoadOnly = true;
		_loadingMessage = "Loading. Please wait...";

		_androidLoadingType = 1;
		_loadingBitmapList = null;
	}

	public LoadingMap(int androidLoadingType) {
		super();
		_useAndroidLoading = true;
		if (androidLoadingType == 0) {
			_androidLoadingType = 0; // Progress Dialog
		} else {
			_androidLoadingType = 1; // Loading Dialog
		}
		_loadingBitmapList = null;
	}

	/**
	 * Only this constructor disables the dialogs and supplies a frame list, which addLoadingBitmap
	 * appends to; the other constructors set the list to null.
	 */
	public LoadingMap(ArrayList<Bitmap> loadingBitmaps) {
		super();
		_loadingBitmapList = loadingBitmaps;
		_useAndroidLoading = false;
	}

	public LoadingMap(String message) {
		super();
		_useAndroidLoading = true;
		_loadingBitmapList = null;
		// The concatenation turns a null argument into the text "null", so the message field never
		// holds a null reference.
		_loadingMessage = "" + message;

	}

	public LoadingMap(String message, int androidLoadingType) {
		super();
		_useAndroidLoading = true;
		if (androidLoadingType == 0) {
			_androidLoadingType = 0; // Progress Dialog
		} else {
			_androidLoadingType = 1; // Loading Dialog
		}
		_loadingBitmapList = null;
		_loadingMessage = "" + message;

	}

	private void addIconToMap() {
		_map.addGraphicObject(_loadingIcon);
		centerIconInMap();

	}

	/**
	 * Adds a bitmap to the animation frames
	 */
	public void addLoadingBitmap(Bitmap b) {
		_loadingBitmapList.add(b);
	}

	/**
	 * Instantiates an animated graphic object for loading using the provided
	 * bitmaps
	 */
	private void createLoadingIcon() {
		// The icon starts hidden and is put on the map only if a map is already attached; setMap
		// calls this after attaching, so there it is always added.
		_loadingIcon = new AnimatedGraphicObject(_loadingBitmapList);
		_loadingIcon.setVisibility(false);
		if (getMap() != null) {
			addIconToMap();
		}

	}

	public boolean actionPerformed(Event e) {
		if (e != null) {
			// Layers added after setMap subscribe here to the same four events setMap registers,
			// and only if the layer enables its loading icon control.
			if (e.getType().equals("addlayer")) {
				if (e.getObject() != null && e.getObject() instanceof Layer
						&& ((Layer) e.getObject()).getActiveLoadingIconControl()) {
					((Layer) (e.getObject())).getEvents().register(this, "layerloaded");
					((Layer) (e.getObject())).getEvents().register(this, "alltilesloaded");
					((Layer) (e.getObject())).getEvents().register(this, "layerloading");
					((Layer) (e.getObject())).getEvents().register(this, "loadingerror");
				}

			} else if (e.getType().equals("layerloading")) {
				// With _showOnLoadOnly set, a layerloading event shows the indicator only while
				// the map reports it is loading; otherwise every layerloading event shows it.
				if (!_showOnLoadOnly || getMap().isMapLoading()) {
					showIcon();
				}
			} else if (e.getType().equals("resize")) {
				// Dialogs need no repositioning, so only the bitmap icon is recentred on resize.
				if (!_useAndroidLoading) {
					centerIconInMap();
				}
			} else if (e.getType().equals("loadingerror") || e.getType().equals("timeout") || (!_hideOnFirstLoad && e.getType().equals("alltilesloaded"))
					|| (_hideOnFirstLoad && e.getType().equals("layerloaded"))) {
				// Errors and timeouts always hide the indicator; otherwise it hides on the first
				// layerloaded when _hideOnFirstLoad is set, or on alltilesloaded when it is not. A
				// removelayer event matches no branch and does nothing.
				hideIcon();
			}
		}
		// Returns false for every event.
		return false;
	}

	/**
	 * Centers the loading icon in the center of the map.
	 */
	protected void centerIconInMap() {
		// Example: a 480 by 800 map gives x = (480 - 101) / 2 = 189 and y = (800 - 13) / 2 - 13 =
		// 393 - 13 = 380, using integer division.
		int x = (_map.getWidth() - 101) / 2, y = ((_map.getHeight() - 13) / 2) - 13;
		_loadingIcon.setPixel(new Pixel(x, y));
	}

	public ArrayList<Bitmap> getLoadingBitmapList() {
		return _loadingBitmapList;
	}

	protected void hideIcon() {
		if (_useAndroidLoading) {
			if (_androidLoadingType == 0) {
				// The isShowing checks make repeated hide events harmless.
				if (_androidProgressDialog != null && _androidProgressDialog.isShowing()) {
					_androidProgressDialog.dismiss();
				}
			} else {
				if (_androidLoadingDialog != null && _androidLoadingDialog.isShowing()) {
					_androidLoadingDialog.dismiss();
				}
			}

		} else {
			if (_loadingIcon != null) {
				// The icon stays on the map and is only made invisible.
				_loadingIcon.setVisibility(false);
			}
		}

	}

	/**
	 * Whether to hide icon after first layer loaded, or wait for ALL layers to
	 * load
	 */
	public void setHideOnFirstLoad(boolean b) {
		_hideOnFirstLoad = b;
	}

	@Override
	/**
	 * Must override so we can add a references to ALL layers that are currently in
	 * the map
	 * Otherwise layers already added to the map will not display loading icons
	 */
	public void setMap(Map map) {
		super.setMap(map);
		// Layers already in the map never raise addlayer for this control, so the loop below
		// subscribes them directly.
		_map.getEvents().register(this, "addlayer");
		_map.getEvents().register(this, "removelayer");
		_map.getEvents().register(this, "resize");
		_map.getEvents().register(this, "timeout");

		int numLayers = _map.getNumLayers();
		for (int i = 0; i < numLayers; i++) {
			Layer layer = _map.getLayer(i);
			if (layer.getActiveLoadingIconControl()) {
				layer.getEvents().register(this, "layerloaded");
				layer.getEvents().register(this, "alltilesloaded");
				layer.getEvents().register(this, "layerloading");
				layer.getEvents().register(this, "loadingerror");
			}
		}

		if (_useAndroidLoading) {
			if (_androidLoadingType == 0) {
				// Both dialogs are built from the map's context and are cancelable.
				_androidProgressDialog = new ProgressDialog(getMap().getContext());
				_androidProgressDialog.setMessage(_loadingMessage);
				_androidProgressDialog.setIndeterminate(true);
				_androidProgressDialog.setCancelable(true);
				_androidProgressDialog.setTitle("");
			} else {
				_androidLoadingDialog = new LoadingDialog(getMap().getContext());
				_androidLoadingDialog.setCancelable(true);
				_androidLoadingDialog.setTitle("");
			}

		} else {
			createLoadingIcon();
		}

	}

	/**
	 * Whether to show the icon when the Map is actually loading, or whenever ANY
	 * event occurs within a layer that has an active loading icon control
	 * I.e. - show whenever a tile request is actually made for a layer
	 */
	public void setShowOnLoadOnly(boolean b) {
		_showOnLoadOnly = b;
	}

	protected void showIcon() {
		if (_useAndroidLoading) {
			if (_androidLoadingType == 0) {

				if (_androidProgressDialog != null && !_androidProgressDialog.isShowing()) {
					_androidProgressDialog.show();
				}
			} else {
				if (_androidLoadingDialog != null && !_androidLoadingDialog.isShowing()) {
					// Instead of showing the instance built in setMap, a new dialog carrying
					// _loadingMessage is created and replaces the field. The setMap instance only
					// serves as the non-null check, and this is the only place the message reaches
					// a LoadingDialog.
					_androidLoadingDialog = LoadingDialog.show(getMap().getContext(), "", _loadingMessage, true, true, null);
				}
			}

		} else {
			if (_loadingIcon != null) {
				_loadingIcon.setVisibility(true);
			}
		}
	}
}
