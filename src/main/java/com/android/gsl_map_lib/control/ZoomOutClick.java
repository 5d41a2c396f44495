/*
 * Zooms the map out by one level around the point the user touches. While active, one touch
 * handler is registered on the map panel and, when present, on the overlay panel. A press triggers
 * the begin events with the current extent. The release converts the touch pixel to map
 * coordinates and moves the map there one level lower, with the canvas locked.
 */
package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Pixel;

public class ZoomOutClick extends Control{
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				_map.getEvents().trigger(
						new Event("beginzooming", _map.getExtent()));
				_map.getEvents().trigger(new Event("tapzooming"));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				_map.getEvents().trigger(new Event("lockcanvas"));
				try {
					// The pixel is truncated to whole numbers before conversion, so the zoom
					// center can be off by under one pixel.
					_doZoom(_map.getCoordFromPixel(new Pixel((int)event.getX(), (int)event.getY()), false));
				} finally {
					_map.getEvents().trigger(new Event("unlockcanvas"));
				}
				_map.getEvents().trigger(new Event("endzooming"));
			}
			// The handler returns _consumeEvent, which init sets to true, so touches are reported
			// as consumed.
			return _consumeEvent;
		}
	};

	// Constructors - docs inherited.
	public ZoomOutClick() {
		super();
		init();
	}

	public ZoomOutClick(boolean isToggle) {
		super(isToggle);
		init();
	}

	public ZoomOutClick(boolean isToggle, boolean isExcluder) {
		super(isToggle, isExcluder);
		init();
	}

	protected void _doZoom(Coordinates coordinates) {
		if (_map != null)
			_map.moveTo(coordinates, _map.getZoomLvl() - 1);
	}
	
	@Override
	public void activate() {
		super.activate();
		if(_map != null && _map.getPanel() != null){
			// The listener is added after super.activate; deactivate removes it before
			// super.deactivate, reversing that order.
			_map.getPanel().addTouchListener(_handler, MotionEvent.ACTION_DOWN);
			if(_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, MotionEvent.ACTION_DOWN);
		}
	}
	
	@Override
	public void deactivate() {
		if(_map != null && _map.getPanel() != null){
			_map.getPanel().removeTouchListener(_handler);
			if(_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
		
	}
	
	/**
	 * Each constructor calls init after super, so these three flags end up true whatever arguments
	 * were passed.
	 */
	public void init(){
		_isToggle = true;
		_isExcluder = true;
		_consumeEvent = true;
	}


}
