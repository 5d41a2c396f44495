/*
 * Zooms the map out by one level when the control is activated. onBeforeActivate announces the
 * zoom with the current extent, then activate lowers the zoom level while the canvas is locked and
 * signals the end.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

/**
 * Class: ZoomOut Allows user to zoom out of map.
 */
public class ZoomOut extends Control{
	// Members
	protected boolean _isToggle = false;
	protected boolean _isExcluder = false;

	// Constructors - docs inherited.
	public ZoomOut() {
		super();
	}

	public ZoomOut(boolean isToggle) {
		super(isToggle);
	}

	public ZoomOut(boolean isToggle, boolean isExcluder) {
		super(isToggle, isExcluder);
	}

	@Override
	public void activate() {
		_map.getEvents().trigger(new Event("lockcanvas"));
		try {
			// Unlocking sits in finally so the canvas is released even if zooming throws;
			// endzooming then is not triggered.
			_doZoom();
		} finally {
			_map.getEvents().trigger(new Event("unlockcanvas"));
		}
		_map.getEvents().trigger(new Event("endzooming"));
	}

	@Override
	public void onBeforeActivate() {
		_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
		_map.getEvents().trigger(new Event("tapzooming"));
	}

	
	private void _doZoom() {
		Map map = _map;
		if (map != null)
			map.zoomTo(map.getZoomLvl() - 1);
	}


}
