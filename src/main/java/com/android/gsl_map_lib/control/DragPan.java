package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.google.android.gms.maps.GoogleMap;

/**
 * The Class DragPan.
 */
public class DragPan extends Control {

	/** The _panned. */
	private boolean _panned = true;
	
	/** The _pan started. */
	private boolean _panStarted = false;
	
	/** The _min displacement. */
	private double _minDisplacement = 2.0;

	/** The _displacement precision. */
	private double _displacementPrecision = 25;

	/** The _init px. */
	private Pixel _initPx;
	
	/** The _former px. */
	private Pixel _formerPx;
	
	/** The _map touching features enabled. */
	private boolean _mapTouchingFeaturesEnabled;
	
	/** The _handler. */
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		// On down it captures a screen image and pauses drawing. On move it shifts only that
		// image. On up it moves the map once and restores drawing.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (_active && enabled) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if(mParent != null) {
						// Stops an enclosing scrolling parent from taking over the gesture.
						mParent.requestDisallowInterceptTouchEvent(true);
					}

					_panStarted = true;

					_initPx = new Pixel((int) event.getX(), (int) event.getY());
					_formerPx = new Pixel((int) event.getX(), (int) event.getY());

					screenCaptureView = _map.getScreenCaptureView();

					if (!_map.googleMapsViewVisible()) {
						if (screenCaptureView != null) {

							/*
							 * Disable main view to avoid refreshing it when moving the image and
							 * therefore avoid the flickering.
							 */
							_map.getMainPanel().disableDrawing();

							/*
							 * Update captured screen view and make it visible in its own new view.
							 */
							screenCaptureView.updateView();

							screenCaptureView.requestFocus();

						}
					} else {
						if (screenCaptureView != null) {

							/*
							 * Capture the current screen by enabling the drawing cache on Google
							 * Map View and set the snapshot on the captured screen view when it
							 * is ready.
							 */
							_map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(
									true);

							GoogleMap googleMaps =
									_map.getGoogleView().getGoogleMapObject().getGoogleMap();

							GoogleMap.SnapshotReadyCallback callback =
									new GoogleMap.SnapshotReadyCallback() {
										/**
										 * A callback to manage the screenshot bitmap image.
										 */
										@Override
										public void onSnapshotReady(Bitmap snapshot) {
											screenCaptureView.setScreenBitmap(snapshot);

											screenCaptureView.updateView();

											screenCaptureView.requestFocus();
										}
									};

							// The snapshot arrives asynchronously, so the captured view is
							// refreshed only once the bitmap is ready.
							googleMaps.snapshot(callback);
						}
					}

					// Feature touching is off for the whole drag and restored to this saved value
					// on up or cancel.
					_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
					if(_mapTouchingFeaturesEnabled){
						_map.setTouchingFeaturesEnabledValue(false);
					}
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					if(mParent != null) {
						mParent.requestDisallowInterceptTouchEvent(true);
					}

					if(_panStarted){
						Pixel currentPx = new Pixel((int) event.getX(), (int) event.getY());

						/*
						 * If they are very similar pixels, treat as a touch
						 */
						double diffX = _formerPx.getX() - _initPx.getX();
						// Uses the last accepted point, not the release point, so the map lands
						// where the image was last shown. A release within _minDisplacement of the
						// start counts as a tap and does not move.
						double diffY = _formerPx.getY() - _initPx.getY();

						// Cancel never moves the map. With the default of 2, a last accepted point
						// of (101,150) from a start of (100,100) moves it.
						if (event.getAction() == MotionEvent.ACTION_UP
								&& (Math.abs(diffX) > _minDisplacement || Math.abs(diffY) > _minDisplacement)
								&& (currentPx.getX() != _initPx.getX() || currentPx.getY() != _initPx.getY())){
							_move(_formerPx);
						}	
						
						getMap().setDragging(false);

						if(_map.googleMapsViewVisible()){
							_map.getGoogleView().redrawOverlay();
						}
						
						_map.getEvents().trigger(new Event("mapdragend"));
						_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
						_panStarted = false;
					}

					// This runs on every up or cancel, even without a started pan, so drawing is
					// always restored.
					_map.deactivateBitmapPanel();
					
					if(_map.googleMapsViewVisible()){
						// Hide the captured screen view.
						if (screenCaptureView != null) {
							screenCaptureView.setVisible(false);
						}
					} else{
						// The reference is dropped and fetched again on the next down.
						screenCaptureView = null;
						_map.getMainPanel().enableDrawing();
						_map.getMainPanel().invalidate();
					}						
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE){
					if(_panned && _panStarted){
						if(mParent != null) {
							mParent.requestDisallowInterceptTouchEvent(true);
						}

						_map.getEvents().trigger(new Event("mapdragging"));
						getMap().setDragging(true);
						double diffX = ((int) event.getX()) - _initPx.getX();
						double diffY = ((int) event.getY()) - _initPx.getY();
						double diffXPx = ((int) event.getX()) - _formerPx.getX();
						double diffYPx = ((int) event.getY()) - _formerPx.getY();

						// Both limits must be passed. The total offset from the start must exceed
						// _minDisplacement, and the step from the last accepted point must exceed
						// _displacementPrecision. With the default 25, moving x from 100 to 120 is
						// ignored and 126 is applied.
						if ((Math.abs(diffX) > _minDisplacement || Math.abs(diffY) > _minDisplacement)
								&& (Math.abs(diffXPx) > _displacementPrecision || Math.abs(diffYPx) > _displacementPrecision)) {

							// To move the image we have to calculate the new center
							Pixel viewCenter = new Pixel(Math.round(_map.getWidth() / 2), Math.round(_map.getHeight() / 2));
							// This is the view point that would become the centre. Dragging
							// (+50,-20) in an 800x600 view gives (350,320).
							Pixel newPx = new Pixel(viewCenter.getX() - (int) diffX, viewCenter.getY() - (int) diffY);

							// With no max extent there is no limit. Otherwise a rejected step
							// leaves _formerPx unchanged, so the image and the final move stay at
							// the last allowed point.
							if((_map.getMaxExtent() == null 
									|| _map.getMaxExtent().
									contains(getMoveExtent(new Pixel((int)event.getX(), (int)event.getY())), true))
									&& (_map.getMaxExtent() == null 
									|| _map.getMaxExtent().contains(_map.getCoordFromPixel(newPx, false)))){	
								
								_formerPx.setX((int) event.getX());
								_formerPx.setY((int) event.getY());

								if (screenCaptureView != null) {
									// The offset is measured from the start point, not from the
									// previous step.
									screenCaptureView.displaceImage(diffX, diffY);
								}
							}
						}
					}						
				}
			}

			// Returns false because init sets _consumeEvent to false, so other touch listeners
			// still see the event.
			return _consumeEvent;
		}
	};

	/** The map capture. */
	private ImageViewPanel screenCaptureView = null;
	
	/** The enabled. */
	protected boolean enabled = true;

	/** Parent view delegate */
	private ViewGroup mParent;

	/**
	 * Instantiates a new drag pan.
	 */
	public DragPan() {
		super();
		
		init();
	}

	/**
	 * Instantiates a new drag pan.
	 *
	 * @param enabledByDefault the enabled by default
	 */
	public DragPan(boolean enabledByDefault) {
		super(enabledByDefault);

		init();
	}

	/**
	 * Instantiates a new drag pan.
	 *
	 * @param enabledByDefault the enabled by default
	 * @param parentView the parent view
	 */
	public DragPan(boolean enabledByDefault, ViewGroup parentView) {
		super(enabledByDefault);

		this.mParent = parentView;

		init();
	}


	/**
	 * Move.
	 *
	 * @param pixel the pixel
	 */
	private void _move(Pixel pixel){		
		// Converts the pixel drag to map units and shifts the centre the opposite way, so the
		// content follows the finger.
		Coordinates initialCoord = _map.getCoordFromPixel(_initPx, false);
		Coordinates coordPx = _map.getCoordFromPixel(pixel, false);
						
		double diffX = coordPx.getX() - initialCoord.getX();
		double diffY = coordPx.getY() - initialCoord.getY();
		
		// To center
		double centerX = _map.getCenter().getX() - diffX;
		double centerY = _map.getCenter().getY() - diffY;		
		Coordinates c = new Coordinates(centerX, centerY, coordPx.getProjection());
			
		_map.moveTo(c);
	}
	
	/**
	 * Gets the move extent.
	 *
	 * @param pixel the pixel
	 * @return the move extent
	 */
	private Extent getMoveExtent(Pixel pixel){		
		// Uses the same centre calculation as _move but only returns the resulting extent, without
		// moving.
		Coordinates initialCoord = _map.getCoordFromPixel(_initPx, false);
		Coordinates coordPx = _map.getCoordFromPixel(pixel, false);
						
		double diffX = coordPx.getX() - initialCoord.getX();
		double diffY = coordPx.getY() - initialCoord.getY();
		
		// To center
		double centerX = _map.getCenter().getX() - diffX;
		double centerY = _map.getCenter().getY() - diffY;		
		Coordinates c = new Coordinates(centerX, centerY, coordPx.getProjection());
			
		return _map.calculateExtent(c);
	}
	
	// Control.
	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.Control#activate()
	 */
	@Override
	public void activate(){
		super.activate();
	
		if(_map != null && _map.getPanel() != null) {
			// Registered on the Google overlay as well, so dragging works whichever view is
			// visible.
			_map.getPanel().addTouchListener(_handler, DragPan.class);

			if(_map.getGoogleView() != null
					&& _map.getGoogleView().getOverlayPanel() != null) {
				_map.getGoogleView().getOverlayPanel().addTouchListener(
						_handler, DragPan.class);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.Control#deactivate()
	 */
	@Override
	public void deactivate() {
		if(_map != null && _map.getPanel() != null) {
			_map.getPanel().removeTouchListener(_handler);

			if(_map.getGoogleView() != null
					&& _map.getGoogleView().getOverlayPanel() != null) {
				_map.getGoogleView().getOverlayPanel().removeTouchListener(
						_handler);
			}
		}

		super.deactivate();
	}

	/**
	 * Initializes the control flags.
	 */
	public void init(){
		_isToggle = true;
		_isExcluder = true;
		_consumeEvent = false;
	}
	
	/**
	 * Checks if is enabled.
	 *
	 * @return true, if is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the displacement precision.
	 *
	 * @param value the new displacement precision
	 */
	public void setDisplacementPrecision(double value){
		_displacementPrecision = value;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param value the new enabled
	 */
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.android.gsl_map_lib.Control#setMap(com.android.gsl_map_lib.Map)
	 */
	@Override
	public void setMap(Map map){
		super.setMap(map);
		
		ActionListener actionListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event eventObj) {
				if(eventObj.getType().compareTo("actionprocessed")==0 || eventObj.getType().compareTo("featuretouched")==0 ){
					// A feature touch or a processed action ends the drag display. Without this,
					// the main panel would stay non-drawing.
					if(_map.googleMapsViewVisible()){
						// Hide the captured screen view.
						if (screenCaptureView != null) {
							screenCaptureView.setVisible(false);
						}
					}
					else{
						_map.deactivateBitmapPanel();
						_map.getMainPanel().enableDrawing();
						_map.getMainView().invalidate();
					}
				}
				return false;
			}
		};
		_map.getEvents().register(actionListener, "actionprocessed");
		_map.getEvents().register(actionListener, "featuretouched");
				
	}
	
	/**
	 * Sets the min displacement.
	 *
	 * @param value the new min displacement
	 */
	public void setMinDisplacement(double value){
		_minDisplacement = value;
	}

	/**
	 * Sets the panned.
	 *
	 * @param value the new panned
	 */
	public void setPanned(boolean value){
		_panned = value;
	}
}
