/*
 * Turns touch input on the map panel, and on the Google overlay panel when that view shows, into
 * map pans, pinch zooms and double-tap zooms. One OnTouchListener runs a state machine over
 * gestureStatus (IDLE, GESTUREREADY, ZOOMREADY, DRAGGING, ZOOMING). While fingers move, real map
 * drawing is turned off and a screen capture view is shifted or scaled as a preview; finger lifts
 * then commit the result to the map through _move or _zoomTo. _doDigitalZoom turns the ratio of
 * current to initial finger spacing into a tentative zoom level using zoomChangeFactor, which
 * setMap derives from the map's resolutions. setMap also registers a listener that hides the
 * capture, restores drawing and fires a deferred "mapgestureend" once the map reports the action
 * processed.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Point;
import android.util.Log;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * init marks the control as toggle and excluder and sets _consumeEvent to false, so touches still
 * reach other listeners unless a double tap is handled.
 */
public class GestureControl extends Control {
	/**
	 * IDLE is the gesture status outside a touch sequence; it shares the value 0 with NONE, which
	 * belongs to the separate mode field.
	 */
	static final int IDLE = 0;
	private Pixel _formerPx;
	/**
	 * Last finger position at which a drag step was applied; per-step movement is measured from
	 * it, and the pan committed on lift ends here.
	 */
	private int _formerX;
	private int _formerY;
	private Pixel _initPinchPx;
	/**
	 * Second finger position when a pinch starts; ZOOMREADY compares live positions with it using
	 * _pinchPositionPrecision.
	 */
	private int _initPinchX;
	private int _initPinchY;
	private Pixel _initPx;
	/**
	 * Gesture anchor; _move and getMoveExtent measure the whole pan from this point.
	 */
	private int _initX;
	private int _initY;
	Integer googlePivotX;
	Integer googlePivotY;
	/**
	 * When false, drag steps neither move the preview nor update _formerX, though the status still
	 * becomes DRAGGING.
	 */
	private boolean _panned = true;
	/**
	 * Null outside a gesture. ACTION_DOWN caches the map's feature-touching setting and turns it
	 * off, and ACTION_UP restores it and clears it back to null.
	 */
	private Boolean _mapTouchingFeaturesEnabled = null;
	private boolean _gestureStarted = false;
	/**
	 * Pixel thresholds: total movement from the start needed to count as a pan, per-step movement
	 * before the preview moves, and the tolerances for each finger while a pinch is still only
	 * ZOOMREADY.
	 */
	private double _minDisplacement = 2;
	private double _displacementPrecision = 25;
	private double _initialPositionPrecision = 5;
	private double _pinchPositionPrecision = 15;
	/**
	 * Finger spacing at the last processed pinch step; a step is processed only if the spacing
	 * exceeds minPinchDistance and differs from this by more than minDiferenceBetweenPinchMoves.
	 */
	private float currentZoomDistance = 0.0f;
	private float minDiferenceBetweenPinchMoves = 10f;
	private float minPinchDistance = 10f;
	/**
	 * mode records DRAG or ZOOM; ACTION_POINTER_UP commits a zoom only when it is ZOOM.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private int mode = NONE;
	/**
	 * +1 when fingers spread, -1 when they close, 0 when no pinch step has been seen; reset on
	 * every finger lift.
	 */
	private int zoomchange = 0;
	private boolean _draggingstarted = false;
	private int areaDispX = 0;
	private int areaDispY = 0;
	/**
	 * Spacing when the pinch began; zoomFactor is the last accepted current/initial ratio, kept
	 * for _zoomTo to commit.
	 */
	private float initialZoomDistance = 0.0f;
	private float zoomFactor = 0.0f;
	/**
	 * Ratio used to turn a spacing factor into whole zoom steps; setMap replaces this default.
	 */
	private double zoomChangeFactor = 2.0;
	/**
	 * Set by the "imagelimitreached" event; while set, _doDigitalZoom drops steps whose factor
	 * does not drop below the last accepted one.
	 */
	private boolean ignoreMovements = false;
	private int blurrImageOnResize = 0;
	/**
	 * Tentative target zoom level tracked while a pinch is in progress.
	 */
	private int nextZoomTo = 0;

	/**
	 * Filled by the initializing _doDigitalZoom pass when the Google view shows; the max is capped
	 * at the highest level the view can show.
	 */
	private Integer googleMinZoom = null;
	private Integer googleMaxZoom = null;
	
	/**
	 * Snapshot view displaced or scaled as a preview while a gesture runs, in place of redrawing
	 * the map.
	 */
	private ImageViewPanel screenCaptureView = null;
	
	/**
	 * Gesture statuses: GESTUREREADY one finger down, ZOOMREADY two fingers but not yet pinching,
	 * DRAGGING panning, ZOOMING pinching.
	 */
	static final int GESTUREREADY = 1;
	static final int ZOOMREADY = 2;
	static final int DRAGGING = 3;
	static final int ZOOMING = 4;
	private int gestureStatus = IDLE;
	/**
	 * Status before the last transition; a GESTUREREADY move after ZOOMING uses it to re-anchor
	 * the remaining finger.
	 */
	private int gestureFormerStatus = IDLE;

	/**
	 * Set by the sgn 0 pass of _doDigitalZoom and cleared by _zoomTo, so each pinch after a commit
	 * starts with a new initializing pass.
	 */
	private boolean zoomInitialized = false;
	/**
	 * Set by _zoomTo only when the map's zoom level really changed; ACTION_UP uses it to choose
	 * how to redraw and when to announce the gesture end.
	 */
	private boolean zoomChanged = false;
	/**
	 * Set when a drag step would carry the view outside the map's max extent; on lift it forces a
	 * Google view redraw.
	 */
	private boolean outOfMaxExtent = false;
	/**
	 * With the Google view, "mapgestureend" is held back until the map reports its redraw; this
	 * flag tells the setMap listener to fire it then.
	 */
	private boolean gestureEndEventPending = false;
	private boolean gesturePerformed = false;
	
	/**
	 * Separate from _active; the touch handler works only when both are true.
	 */
	protected boolean enabled = true;
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	boolean mGoogleLoadedOnce = false;
	
	/**
	 * Touch handler shared by the map panel and the Google overlay panel; activate registers it
	 * and deactivate removes it.
	 */
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View paramView, MotionEvent event) {
			if (_active && enabled) {
				if (mParent != null) {
					// Stops the parent ViewGroup from intercepting later events, so it cannot take
					// over a drag or pinch.
					mParent.requestDisallowInterceptTouchEvent(true);
				}
				
				// Reads the double-tap flag from whichever panel is currently showing.
				if (!_map.googleMapsViewVisible() && _map.getPanel().getDoubleTapped() 
					|| _map.googleMapsViewVisible() && _map.getGoogleView().getOverlayPanel().getDoubleTapped()
						) {
						 
					// Capturamos el double tap para que los eventos doubletap puedan actuar sobre una capa del mapa
					if (_map.getEvents().trigger(new Event("doubletap", event.getX(), event.getY()))){
						// A listener that handles "doubletap" (trigger returns true) stops the
						// zoom.
						return true;
					}
					
					_map.getEvents().trigger(new Event("doubletapzooming"));
					_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
					
					int x = (int) event.getX();
					int y = (int) event.getY();
					// A double tap zooms in by exactly one level.
					int newZoomLvl = _map.getZoomLvl() + 1;
					Coordinates currentCenter;
					int resolutionsSize;
					
					currentCenter = _map.getCenter();
					
					resolutionsSize = _map.getResolutions().size();
					
					if (_map.googleMapsViewVisible()) {
						int minZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
						int maxZoomShowable = _map.getGoogleView().getMaxZoomLevelAvailable();
						int maxZoomGoogleSatellite = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
						int maxZoom = maxZoomGoogleSatellite <= maxZoomShowable ? maxZoomGoogleSatellite : maxZoomShowable;
						// For Google, the level count runs from the layer's min level to the lower
						// of its max and the showable max; for min 3 and max 12 that is 10, so the
						// zoom goes ahead only while newZoomLvl is below 10.
						resolutionsSize = maxZoom - minZoom + 1;
						
						if (newZoomLvl < resolutionsSize) {						
							double mapCoordsX2;						
							double mapCoordsY2;						
							
							// Coordinate under the tap at the current level, taken before zooming
							// so the tapped spot can be held in place.
							double[] mapCoords2 = _map.getCoordFromPixelArray(x, y, false);
							mapCoordsX2 = mapCoords2[0];
							mapCoordsY2 = mapCoords2[1];
							
							_map.zoomTo(newZoomLvl);
							
							// Coordinate under the same pixel at the new level; shifting the
							// center by the difference keeps the tapped spot under the finger,
							// e.g. 100 before and 102 after with center 500 gives a center of 498.
							double[] mapCoords3 = _map.getCoordFromPixelArray(x, y, newZoomLvl);
							double mapCoordsX3 = mapCoords3[0];
							double mapCoordsY3 = mapCoords3[1];
							
							_map.moveTo(currentCenter.getX() - (mapCoordsX3 - mapCoordsX2), currentCenter.getY() - (mapCoordsY3 - mapCoordsY2));
						}
					}
					else {					
						if (newZoomLvl < resolutionsSize) {
							double mapCoordsX2;						
							double mapCoordsY2;						
							double[] mapCoords2 = _map.getCoordFromPixelArray(x, y, false);
							mapCoordsX2 = mapCoords2[0];
							mapCoordsY2 = mapCoords2[1];						
							
							// Here the coordinate is computed for the new level without zooming
							// first, and zoom and move are applied together in one moveTo call.
							double[] mapCoords3 = _map.getCoordFromPixelArray(x, y, newZoomLvl);
							double mapCoordsX3 = mapCoords3[0];
							double mapCoordsY3 = mapCoords3[1];

							_map.moveTo(currentCenter.getX() - (mapCoordsX3 - mapCoordsX2), currentCenter.getY() - (mapCoordsY3 - mapCoordsY2), newZoomLvl);							
						}
					}
					
					// Fired even when the map was already at its top level and nothing changed.
					_map.getEvents().trigger(new Event("endzooming"));
					
					return true;
				}
				
				try {
					// Masking strips the pointer index, so second-finger down and up events match
					// their cases.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// A new touch sequence resets every per-gesture flag.
						gestureEndEventPending = false;
						gestureFormerStatus = gestureStatus;
						gestureStatus = GESTUREREADY;
						gesturePerformed = false;
						zoomChanged = false;
						outOfMaxExtent = false;

						// Shows the capture instead of the live drawing; with the Google view its
						// extent is first synced to the map and it is brought to the front.
						screenCaptureView = _map.getScreenCaptureView();
						if (!_map.googleMapsViewVisible()) {
                            if (screenCaptureView != null) {
                                screenCaptureView.enableMovement(true);
                                _map.getMainPanel().disableDrawing();
                                screenCaptureView.updateView();
                                screenCaptureView.requestFocus();
                            }
						}
						else {
                            if (screenCaptureView != null) {
                                screenCaptureView.enableMovement(true);
                                screenCaptureView.setExtent(_map.getExtent());
                                screenCaptureView.bringToFront();
                                screenCaptureView.updateView();
                                screenCaptureView.requestFocus();
                                _map.getGoogleView().disableDrawing();
                            }
						}
						
						_gestureStarted = true;
						_initX = (int) event.getX();
						_initY = (int) event.getY();
						_formerX = (int) event.getX();
						_formerY = (int) event.getY();
						// The null check keeps the value cached by an earlier ACTION_DOWN if no
						// ACTION_UP arrived in between.
						if (_mapTouchingFeaturesEnabled == null) {
							_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
						}
						if (_mapTouchingFeaturesEnabled) {
							_map.setTouchingFeaturesEnabledValue(false);
						}
						mode = NONE;
						_draggingstarted = false;
						break;
					// A finger lifted while another stays down: a pinch is committed now and the
					// status returns to GESTUREREADY so the remaining finger can pan.
					case MotionEvent.ACTION_POINTER_UP:
						if (screenCaptureView != null) {
							screenCaptureView.enableMovement(false);
						}
						if (gestureStatus == ZOOMING) {
							gestureFormerStatus = gestureStatus;
							if (mode == ZOOM && zoomchange!=0) {
								// Commits the pinch using the last accepted zoomFactor, then
								// "processaction" makes the map redraw.
								_zoomTo(zoomchange);
								
								if (screenCaptureView != null) {
									_map.getEvents().trigger(new Event("processaction"));
									if (_map.googleMapsViewVisible()) {
										screenCaptureView.setExtent(_map.getExtent());
									}
								}
							}
							getMap().setDragging(false);
							zoomchange=0;
							_draggingstarted = false;
							
							if (_map.googleMapsViewVisible()) {
								if (zoomChanged) {
                                    if (screenCaptureView != null) {
										screenCaptureView.updateView();
                                        screenCaptureView.requestFocus();
                                    }
								}
							}
						
							gestureStatus = GESTUREREADY;
							gesturePerformed = true;
						}
						else if (gestureStatus == ZOOMREADY) {
							gestureFormerStatus = gestureStatus;
							gestureStatus = GESTUREREADY;
						}
						break;
					// A second finger touched down.
					case MotionEvent.ACTION_POINTER_DOWN:
						if (screenCaptureView != null) {
							screenCaptureView.enableMovement(true);
						}
						
						// From one finger at rest, record both finger anchors and take the current
						// spacing as the pinch's starting spacing.
						if (gestureStatus == GESTUREREADY) {
							gestureFormerStatus = gestureStatus;
							currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
							initialZoomDistance = currentZoomDistance;
							_draggingstarted = false;
							mode = ZOOM;
							_initX = (int) event.getX(0);
							_initY = (int) event.getY(0);
							_formerX = (int) event.getX(0);
							_formerY = (int) event.getY(0);
							_initPinchX = (int) event.getX(1);
							_initPinchY = (int) event.getY(1);
						}
						else if (gestureStatus == DRAGGING) {
							gestureFormerStatus = gestureStatus;
							
							double displacementX = _formerX - _initX;
							double displacementY = _formerY - _initY;
							
							// Se completa el desplazamiento pendiente antes de iniciar el zoom
							if (Math.abs(displacementX) > _minDisplacement || Math.abs(displacementY) > _minDisplacement) {
								if (!(_formerX == _initX && _formerY == _initY)) {
									_move(_formerX, _formerY);
									
									if (_map.googleMapsViewVisible()) {
										if (screenCaptureView != null) {
											screenCaptureView.setExtent(_map.getExtent());
										}
									}
								}
							}
							
							if (_map.googleMapsViewVisible()) {
								_map.getGoogleView().enableDrawing();
								_map.getGoogleView().redrawOverlay();
							}
							
							// Re-anchor on the new finger positions after the pan was applied.
							_initX = (int) event.getX(0);
							_initY = (int) event.getY(0);
							_formerX = (int) event.getX(0);
							_formerY = (int) event.getY(0);
							_initPinchX = (int) event.getX(1);
							_initPinchY = (int) event.getY(1);
							
							// Turn live drawing off again and refresh the capture so the pinch
							// preview starts from the moved map.
							if (!_map.googleMapsViewVisible()) {
								if (screenCaptureView != null) {
									_map.getMainPanel().disableDrawing();
									screenCaptureView.updateView();
									screenCaptureView.requestFocus();
								}
							}
							else {
                                if (screenCaptureView != null) {
									_map.getGoogleView().disableDrawing();
                                    screenCaptureView.updateView();
                                    screenCaptureView.requestFocus();
                                }
							}
							
							currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
							initialZoomDistance = currentZoomDistance;
							
							// Only fingers far enough apart start a pinch; the map is marked as
							// dragging and listeners are told a zoom gesture began.
							if (currentZoomDistance > minPinchDistance) {
								if (!_gestureStarted || !_draggingstarted) {
									getMap().setDragging(true);
									_map.getEvents().trigger(new Event("mapgesturezooming"));
								}
								_draggingstarted = false;
								mode = ZOOM;
								_initX = (int) event.getX(0);
								_initY = (int) event.getY(0);
								_formerX = (int) event.getX(0);
								_formerY = (int) event.getY(0);
								_initPinchX = (int) event.getX(1);
								_initPinchY = (int) event.getY(1);
								float previousZoomDistance = currentZoomDistance;
								currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								if (_map.googleMapsViewVisible()) {
									int currentZoomLvl = _map.getZoomLvl();
									int maxZoom = (googleMaxZoom != null && googleMinZoom != null) ? googleMaxZoom - googleMinZoom : _map.getResolutions().size() - 1;
									Integer pivotX = null;
									Integer pivotY = null;
									boolean googleZooming = false;
									if (initialZoomDistance != 0 && currentZoomDistance != 0 && ((zoomchange < 0 && currentZoomLvl > 0) || (zoomchange > 0 && currentZoomLvl < maxZoom))) {
										float factor = (currentZoomDistance - previousZoomDistance) / previousZoomDistance;
										pivotX = (int)Math.floor(event.getX(0) + (Math.abs(event.getX(0) - event.getX(1)) / 2) * (event.getX(0) > event.getX(1) ? -1 : 1));
										pivotY = (int)Math.floor(event.getY(0) + (Math.abs(event.getY(0) - event.getY(1)) / 2) * (event.getY(0) > event.getY(1) ? -1 : 1));
										Point point = new Point(pivotX, pivotY);
										_map.getGoogleView().getGoogleMapObject().zoomBy(factor, point);
										googleZooming = true;
									}
									
									// sgn 0 is the initializing pass: it records the pinch
									// midpoint, sets nextZoomTo to the current level and reads the
									// Google zoom limits.
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0, true, pivotX, pivotY);
									
									// After a live Google zoom, the capture takes the Google map's
									// visible region as its extent, southwest corner as minimum
									// and northeast as maximum, and displaceImage(0, 0) redraws it
									// there.
									if (googleZooming) {
										LatLngBounds bounds = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds; 
										double x1 = bounds.northeast.longitude;
										double y1 =  bounds.northeast.latitude;
										double x2 = bounds.southwest.longitude;
										double y2 = bounds.southwest.latitude;
										screenCaptureView.setExtent(x2, y2, x1, y1, _map.getProjection());
										screenCaptureView.displaceImage(0.0, 0.0);
									}
								}
								else {
									_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0);
								}
							}
							gesturePerformed = true;
						}
						
						// Every second-finger touch ends in ZOOMREADY, whatever the status was
						// before.
						gestureStatus = ZOOMREADY;
						break;
					case MotionEvent.ACTION_MOVE:
						switch (gestureStatus) {
							case IDLE:
								break;
							case GESTUREREADY:
								// The pinch just ended with one finger left; re-anchor on it and
								// show the capture again so the pan does not jump.
								if (gestureFormerStatus == ZOOMING) {

									_initX = (int) event.getX(0);
									_initY = (int) event.getY(0);
									_formerX = (int) event.getX(0);
									_formerY = (int) event.getY(0);	
									
									if (!_map.googleMapsViewVisible()) {
										if (screenCaptureView != null) {
											_map.getMainPanel().disableDrawing();
											screenCaptureView.updateView();
	                                        screenCaptureView.requestFocus();
										}
									}
									else {
										if (screenCaptureView != null) {
											screenCaptureView.setExtent(_map.getExtent());
											_map.getGoogleView().disableDrawing();
											screenCaptureView.updateView();
	                                        screenCaptureView.requestFocus();
										}
									}
								}
								// Movement below _displacementPrecision on both axes keeps the
								// status; with the default 25, a step of (10, 30) falls through
								// into DRAGGING because 30 is not below 25.
								double displacementX = (int) event.getX() - _formerX;
								double displacementY = (int) event.getY() - _formerY;
								if (Math.abs(displacementX) < _displacementPrecision && Math.abs(displacementY) < _displacementPrecision) {
									gestureFormerStatus = gestureStatus;
									break;
								}
							// Also reached by fall-through from GESTUREREADY.
							case DRAGGING:
                                gestureFormerStatus = gestureStatus;
								outOfMaxExtent = false;
								
								if (_panned && _gestureStarted) {
									
									_draggingstarted = true;
									// Displacement from the anchor drives the preview and
									// max-extent check, while displacement from the last applied
									// step decides whether to act.
									displacementX = (int) event.getX() - _initX;
									displacementY = (int) event.getY() - _initY;
									double displacementFormerX = (int) event.getX() - _formerX;
									double displacementFormerY = (int) event.getY() - _formerY;
		
									// The preview moves only when the total pan exceeds
									// _minDisplacement and this step exceeds
									// _displacementPrecision, so it advances in steps of at least
									// that many pixels.
									if ((Math.abs(displacementX) > _minDisplacement || Math.abs(displacementY) > _minDisplacement)) {
										if ((Math.abs(displacementFormerX) > _displacementPrecision || Math.abs(displacementFormerY) > _displacementPrecision)) {
											
											_map.getEvents().trigger(new Event("mapgesturedragging"));
											
											getMap().setDragging(true);
											double x = 0;
											double y = 0;
											double x2 = 0;
											double y2 = 0;
											if (_map.getMaxExtent() != null) {												
												// Extent the map would have after this pan, checked
												// against the max extent before anything moves.
												double[] mapCoords = getMoveExtent((int)event.getX(), (int)event.getY());												
												x = mapCoords[0];
												y = mapCoords[1];
												x2 = mapCoords[2];
												y2 = mapCoords[3];
											}
									        
											if (_map.getMaxExtent() != null && !_map.getMaxExtent().contains(x, y, x2, y2, _map.getProjection(), true)) {
												outOfMaxExtent = true;
											}
											else {
												if (_map.getMaxExtent() != null) {
													// Screen center shifted back by the displacement
													// gives the new center; for width 480 and
													// displacementX 40 the pixel x is 240 - 40 = 200.
													double[] mapCoords = _map.getCoordFromPixelArray(Math.round(_map.getWidth() / 2) - (int) displacementX, Math.round(_map.getHeight() / 2) - (int) displacementY, false);
													x = mapCoords[0];
													y = mapCoords[1];
												}
												
												// Accepted steps advance _formerX and _formerY;
												// rejected steps leave them, so movement keeps
												// adding up from the last accepted point.
												if (_map.getMaxExtent() == null || _map.getMaxExtent().contains(x, y, _map.getProjection())) {
													_formerX = (int) event.getX();
													_formerY = (int) event.getY();
													if (screenCaptureView != null) {
														if (_map.googleMapsViewVisible()) {
															// The Google map scrolls by the opposite of this
															// step so it follows the finger, while the capture
															// is shifted by the total displacement from the
															// anchor.
															_map.getGoogleView().getGoogleMapObject().scrollViewBy((float) -displacementFormerX, (float) -displacementFormerY);
															if (screenCaptureView.getVisibility() != View.VISIBLE) {
																_map.getGoogleView().disableDrawing();
																screenCaptureView.setVisible(true);
															}
	                                                        screenCaptureView.displaceImage((int) displacementX, (int) displacementY);
	                                                    }
	                                                    else {
															screenCaptureView.displaceImage((int) displacementX, (int) displacementY);
														}
													}
												}
											}
										}
									}
								}
								// The status becomes DRAGGING even when no step was applied, so
								// ACTION_UP still checks for a pan to commit.
								mode = DRAG;
								gestureStatus = DRAGGING;
								gesturePerformed = true;
								break;
							case ZOOMREADY:
								int firstX = (int) event.getX(0);
								int firstY = (int) event.getY(0);
								int secondX = (int) event.getX(1);
								int secondY = (int) event.getY(1);
								// Both fingers still within tolerance of their start (5 and 15
								// pixels by default): refresh the second finger's anchor and the
								// spacing and stay ZOOMREADY; otherwise fall through to ZOOMING.
								if (Math.abs(_initX - firstX) <= _initialPositionPrecision
										&& Math.abs(_initY - firstY) <= _initialPositionPrecision
										&& Math.abs(_initPinchX - secondX) <= _pinchPositionPrecision
										&& Math.abs(_initPinchY - secondY) <= _pinchPositionPrecision) {
									gestureFormerStatus = gestureStatus;
									_initPinchX = (int) event.getX(1);
									_initPinchY = (int) event.getY(1);
									currentZoomDistance = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
									initialZoomDistance = currentZoomDistance;
									gestureStatus = ZOOMREADY;
									mode = ZOOM;
									_map.getEvents().trigger(new Event("mapgesturezooming"));
									break;
								}
								// Si los dedos se han desplazado, se continúa como zoom
							case ZOOMING:
								gestureFormerStatus = gestureStatus;
								float currentZoomDistanceAux = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								// A step counts only when spacing changed by more than the minimum
								// since the last processed step; from 200, a new spacing of 215
								// gives +1, while 205 is ignored and 200 stays the base, so small
								// changes add up.
								if (currentZoomDistanceAux>minPinchDistance && Math.abs(currentZoomDistanceAux - currentZoomDistance) > minDiferenceBetweenPinchMoves) {
									_map.getEvents().trigger(new Event("mapgesturezooming"));
									getMap().setDragging(true);
									if (currentZoomDistance < currentZoomDistanceAux) {
										zoomchange = 1;
									}
									else {
										if (currentZoomDistance > currentZoomDistanceAux) {
											zoomchange = -1;
										}									
									}
									float previousZoomDistance = currentZoomDistance;
									currentZoomDistance = currentZoomDistanceAux;

									// If the Google view shows and the capture is hidden, show it
									// with the map's extent before scaling it.
									if (_map.googleMapsViewVisible()) {
										if (screenCaptureView != null && !(screenCaptureView.getVisibility() == View.VISIBLE)) {
											_map.getGoogleView().disableDrawing();
											screenCaptureView.setVisible(true);
											screenCaptureView.setExtent(_map.getExtent());
										}
									}
									
									if (_map.googleMapsViewVisible()) {
										int currentZoomLvl = _map.getZoomLvl();
										int maxZoom = (googleMaxZoom != null && googleMinZoom != null) ? googleMaxZoom - googleMinZoom : _map.getResolutions().size() - 1;
										Integer pivotX = null;
										Integer pivotY = null;
										boolean googleZooming = false;
										// Live Google zoom only when there is room in that
										// direction; the factor is the relative spacing change
										// (200 to 230 gives 0.15) and the pivot is the finger
										// midpoint (x 100 and 300 give 200).
										if (initialZoomDistance != 0 && currentZoomDistance != 0 && ((zoomchange < 0 && currentZoomLvl > 0) || (zoomchange > 0 && currentZoomLvl < maxZoom))) {
											float factor = (currentZoomDistance - previousZoomDistance) / previousZoomDistance;
											pivotX = (int)Math.floor(event.getX(0) + (Math.abs(event.getX(0) - event.getX(1)) / 2) * (event.getX(0) > event.getX(1) ? -1 : 1));
											pivotY = (int)Math.floor(event.getY(0) + (Math.abs(event.getY(0) - event.getY(1)) / 2) * (event.getY(0) > event.getY(1) ? -1 : 1));
											Point point = new Point(pivotX, pivotY);
											_map.getGoogleView().getGoogleMapObject().zoomBy(factor, point);
											googleZooming = true;
										}
										// The first pinch step after a commit runs the
										// initializing pass before the real step.
										if (!zoomInitialized) {
											_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0, true, pivotX, pivotY);
										}
										_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), zoomchange, true, pivotX, pivotY);
										if (googleZooming && screenCaptureView != null) {
											LatLngBounds bounds = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds; 
											double x1 = bounds.northeast.longitude;
											double y1 =  bounds.northeast.latitude;
											double x2 = bounds.southwest.longitude;
											double y2 = bounds.southwest.latitude;
											screenCaptureView.setExtent(x2, y2, x1, y1, _map.getProjection());
											screenCaptureView.displaceImage(0.0, 0.0);
										}
									}
									else {
										if (!zoomInitialized) {
											_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), 0);
										}
										_doDigitalZoom((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1), zoomchange);
									}
								}
						
								mode = ZOOM;
								gestureStatus = ZOOMING;
								gesturePerformed = true;
								break;
						}
						break;
					// The last finger lifted: commit what is pending and restore normal drawing.
					case MotionEvent.ACTION_UP:
						if (screenCaptureView != null) {
							screenCaptureView.enableMovement(false);
						}
						boolean eventSet = false;
						boolean redraw = false;
						switch (gestureStatus) {
						case GESTUREREADY:
							// A one-finger touch after a pinch, or after a rejected drag, still
							// needs a Google redraw when the zoom changed or the max extent was
							// hit.
							if (zoomChanged || outOfMaxExtent) {
								if (_map.googleMapsViewVisible()) {
									redraw = true;
								}	
							}
							break;
						case DRAGGING:
							gestureFormerStatus = gestureStatus;
							
							// The pan committed runs from the anchor to the last applied step
							// position, the same place the preview reached.
							double displacementX = _formerX - _initX;
							double displacementY = _formerY - _initY;

							if (Math.abs(displacementX) > _minDisplacement || Math.abs(displacementY) > _minDisplacement) {
								if (!(_formerX == _initX && _formerY == _initY)) {
									_move(_formerX, _formerY);
									eventSet = true;
								}
							}
							
							getMap().setDragging(false);
							if (outOfMaxExtent) {
								if (_map.googleMapsViewVisible()) {
									redraw = true;
                                }
							}
							break;
						}
						
						// Para tener en cuenta lon gestos como tap y distinguirlos de los drag y los zoom
						if (eventSet || zoomChanged || gesturePerformed) {
							// Reduces to Google view shown and map changed: then the event waits
							// for the listener in setMap; otherwise it fires now.
							if (_map.googleMapsViewVisible() && (!_map.googleMapsViewVisible() || eventSet || zoomChanged)) {
								gestureEndEventPending = true;
							} 
							else {
								_map.getEvents().trigger(new Event("mapgestureend"));
							}															
						}
						if (_mapTouchingFeaturesEnabled != null) {
							_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
							_mapTouchingFeaturesEnabled = null;
						}
						// Back to IDLE, so moves before the next ACTION_DOWN are ignored.
						mode = NONE;
						gestureStatus = IDLE;
						zoomchange=0;
						_draggingstarted = false;
						_gestureStarted = false; 
						if (screenCaptureView != null) {
							_map.getEvents().trigger(new Event("processaction"));
							screenCaptureView.setClearComputedPixels(true);
						}

						_map.deactivateBitmapPanel();
                        if (_map.googleMapsViewVisible()) {
							// On the Google view with no map change, the capture is dropped at
							// once; otherwise it stays up until the listener hides it after the
							// redraw.
							if (! eventSet && ! zoomChanged) {
                                if (screenCaptureView != null) {
                                    _map.getGoogleView().enableDrawing();
                                    screenCaptureView.setVisible(false);
									_map.getGoogleView().redrawOverlay();
								}
							}
							else {
								_map.getGoogleView().notifyRedraw(true);
							}
							
							if (redraw) {
								_map.getGoogleView().redraw();
							}
						}
						else {
							// Without the Google view, the capture is hidden and released and the
							// main panel draws again.
							if (screenCaptureView != null) {
								screenCaptureView.setVisible(false);
							}
							screenCaptureView = null;
							_map.getMainPanel().enableDrawing();
							_map.getMainPanel().invalidate();
						}
						break;
					}
				} catch (Exception e) {
					// Exceptions are logged and swallowed; the status left by the failed event
					// remains until the next ACTION_DOWN resets it.
					Log.e("[GestureControl]", "Exception (onTouch): " + e.getMessage());
					e.printStackTrace();
				}
			}
			// Apart from the double-tap path, the result is _consumeEvent, which init sets to
			// false.
			return _consumeEvent;
		}		
	};


	/**
	 * Pixel-coordinate overload that always redraws the preview and uses the finger midpoint as
	 * scale pivot.
	 */
	private void _doDigitalZoom(int x1, int y1, int x2, int y2, int sgn) {
		_doDigitalZoom(x1, y1, x2, y2, sgn, true, null, null);
	}
	
	/**
	 * With sgn 0 it only initializes. Otherwise it turns zoomFactor = current/initial spacing into
	 * a tentative level aux: with zoomChangeFactor 2, spreading to 2.0 gives round(0.5) = 1 and
	 * aux = level + 1, pinching to 0.5 gives round(1.0) = 1 and aux = level - 1; the preview is
	 * then scaled.
	 */
	private void _doDigitalZoom(int x1, int y1, int x2, int y2, int sgn, boolean redraw, Integer pivotX, Integer pivotY) {

		int currentZoomLvl = _map.getZoomLvl();
		// With Google limits known, the top level counts from the Google min level; otherwise it
		// is the last resolution index.
		int maxZoom = (_map.googleMapsViewVisible() && googleMaxZoom != null && googleMinZoom != null) ? googleMaxZoom - googleMinZoom : _map.getResolutions().size() - 1;

		// Control para que no se zoome si llegamos al limite
		if (sgn != 0) {
			if (initialZoomDistance != 0 && currentZoomDistance != 0 && ((sgn < 0 && currentZoomLvl >= 0) || (sgn > 0 && currentZoomLvl < maxZoom))) {
				// The previous factor is kept so a rejected step can restore it and _zoomTo
				// commits only the last accepted one.
				float tempZoomFactor = zoomFactor;
				zoomFactor = currentZoomDistance / initialZoomDistance;
				double zoomF;
				int zoomStep;
				int aux;
				if (sgn > 0) {
					zoomF = ((double) zoomFactor - 1)/zoomChangeFactor;  
					zoomStep = (int) Math.round(zoomF);
					// With the Google view, a change between 10% and 100% still counts as one
					// level; 1.05 stays at 0.
					if (_map.googleMapsViewVisible() && zoomStep == 0) {
						if (zoomFactor - 1 > 0.1 && zoomFactor - 1 < 1) {
							zoomStep = 1;
						}
					}						
					aux = currentZoomLvl + zoomStep;
				}
				else {
					zoomF = (1 - (double) zoomFactor)*zoomChangeFactor;
					zoomStep = (int) Math.round(zoomF);
					if (_map.googleMapsViewVisible() && zoomStep == 0) {
						if (1 - zoomFactor > 0 && 1 - zoomFactor < 0.9) {
							zoomStep = 1;
						}
					}						
					aux = currentZoomLvl - zoomStep;
				}

				// After "imagelimitreached", steps that do not shrink the factor are dropped until
				// one shrinks it, which clears the flag.
				if (ignoreMovements) {
					if (zoomFactor >= tempZoomFactor) {
						zoomFactor = tempZoomFactor;
						return;
					}
					else {
						ignoreMovements = false;
					}
				}

				// Rejects steps past either end: aux out of range, pinching at level 0, spreading
				// at the top, or landing on either end with a rounded-down remainder.
				if ((aux != currentZoomLvl && (aux < 0 || aux > maxZoom)) ||
					(currentZoomLvl == 0 && currentZoomDistance < initialZoomDistance) || 
					(currentZoomLvl == maxZoom && currentZoomDistance > initialZoomDistance) ||
					(aux == 0 && zoomStep > 0 && zoomF - zoomStep > 0) ||
					(aux == maxZoom && zoomStep > 0 && zoomF - zoomStep > 0)) { 
					zoomFactor = tempZoomFactor;
					return;
				}
				
				calculateAreaCenter(x1, y1, x2, y2);

				if (!_map.googleMapsViewVisible()) {
					// Spreading past the last target stops clearing the canvas on redraw, and
					// pinching turns clearing back on.
					if (aux != nextZoomTo){
						if (aux > nextZoomTo) {
							//Al aumentar el zoom hay que dejar de borrar el canvas al reconstruir el mapa. 
							_map.setClearOnRedraw(false);
						}
						else{
							//Al reducir el zoom volvemos a utilizar el método de borrado del VectorLayer para reconstruir el mapa
							_map.setClearOnRedraw(true);
						}
						nextZoomTo = aux;						
					}		
					
					if (screenCaptureView != null && redraw) {
						// Scales the preview by current/initial spacing around the given pivot, or
						// the finger midpoint when none is given.
						if (pivotX == null || pivotY == null) {
							screenCaptureView.updateScale(areaDispX, areaDispY, (currentZoomDistance / initialZoomDistance));
						}
						else {
							screenCaptureView.updateScale(pivotX, pivotY, (currentZoomDistance / initialZoomDistance));
						}
					}
				}
				else {						
					if (aux >= 0 && aux <= maxZoom) {
						// nextZoomTo only moves in the gesture's direction and is held within the
						// Google min and max levels.
						if (sgn < 0 && aux < nextZoomTo) {
							if (googleMinZoom == null || aux < googleMinZoom) {
								nextZoomTo = aux;								
							}
							else {
								nextZoomTo = googleMinZoom;
							}
						}
						else if (sgn > 0 && aux > nextZoomTo) {
							if (googleMaxZoom == null || aux <= googleMaxZoom) {
								nextZoomTo = aux;								
							}
							else {
								nextZoomTo = googleMaxZoom;
							}
						}
					}
						
					if (screenCaptureView != null && redraw) {
						if (pivotX == null || pivotY == null) {
							screenCaptureView.updateScale(areaDispX, areaDispY, (currentZoomDistance / initialZoomDistance));
						}
						else {
							screenCaptureView.updateScale(pivotX, pivotY, (currentZoomDistance / initialZoomDistance));
						}
					}
				}					
			}
		}
		else {
			// Initializing pass run at the start of each pinch.
			zoomInitialized = true;
			
			calculateAreaCenter(x1, y1, x2, y2);
						
			nextZoomTo = _map.getZoomLvl();
			
			if (_map.googleMapsViewVisible()) {
				googleMinZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
				int maxZoomShowable = _map.getGoogleView().getMaxZoomLevelAvailable();
				googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
				
				// A layer max above what the view can show is capped to the showable max.
				if (googleMaxZoom > maxZoomShowable) {
					googleMaxZoom = maxZoomShowable;
				}
			}
		}
	}

	/**
	 * Pixel overloads of the same zoom step, without an explicit pivot.
	 */
	private void _doDigitalZoom(Pixel px1, Pixel px2, int sgn) {
		_doDigitalZoom(px1, px2, sgn, true);
	}
	
	private void _doDigitalZoom(Pixel px1, Pixel px2, int sgn, boolean redraw) {
		_doDigitalZoom(px1.getX(), px1.getY(), px2.getX(), px2.getY(), sgn, redraw, null, null);
	}
	
	/**
	 * Converts anchor and end pixels in one call and moves the center opposite to the finger, so
	 * the content follows it; a null result leaves the map unmoved.
	 */
	private void _move(int x, int y) {
		double[] mapCoords = _map.getCoordFromPixelArray(_initX, _initY, x, y, false);
		if (mapCoords != null){
			_map.moveTo(_map.getCenter().getX() - (mapCoords[2] - mapCoords[0]), _map.getCenter().getY() - (mapCoords[3] - mapCoords[1]));
		}
	}

	/**
	 * Same pan from _initPx to a Pixel, built from two separate pixel-to-coordinate conversions.
	 */
	private void _move(Pixel px) {
		Coordinates initCoords = _map.getCoordFromPixel(_initPx, false); // false = para que no trunque las coordenadas
		Coordinates finalCoords = _map.getCoordFromPixel(px, false); // false = para que no trunque las coordenadas
		
		double displacementX = finalCoords.getX() - initCoords.getX();
		double displacementY = finalCoords.getY() - initCoords.getY();
		
		double finalX = _map.getCenter().getX() - displacementX;
		double finalY = _map.getCenter().getY() - displacementY;
		Coordinates resultCoords = new Coordinates(finalX, finalY, finalCoords.getProjection());
		_map.moveTo(resultCoords);
	}

	/**
	 * Commits a pinch: recomputes the step count from the last accepted zoomFactor, clamps it to
	 * the resolution range and moves the map, then sets zoomChanged if the level changed and
	 * clears the pinch flags.
	 */
	private void _zoomTo(int sgn) {
		int currentZoomLvl = _map.getZoomLvl();
		// Coordinate under the pinch midpoint at the current level, read before zooming so it can
		// be held in place.
		double[] areaDispCoords = _map.getCoordFromPixelArray(areaDispX, areaDispY, false);
		double areaCoordX = areaDispCoords[0];
		double areaCoordY = areaDispCoords[1];
		
		boolean googleZooming = _map.googleMapsViewVisible();
		if (googleZooming) {
			// Stops any running Google animation before the Google center is read.
			_map.getGoogleView().getGoogleMapObject().stopAnimation();
		}
		
		// zoomFactor starts at 0, so nothing is committed before any step was accepted.
		if (zoomFactor > 0) {
			int newZoomLvl;
			if (sgn > 0) {
				// Already at the top resolution: a spread commits nothing.
				if (currentZoomLvl != _map.getResolutions().size() - 1) {
					newZoomLvl = (int) Math.round((zoomFactor - 1)/zoomChangeFactor);
					if (newZoomLvl == 0) {
						if (zoomFactor - 1 > 0.1 && zoomFactor - 1 < 1) {
							newZoomLvl = 1;
						}
					}						
					if (newZoomLvl > 0) {
						newZoomLvl = currentZoomLvl + newZoomLvl;
						// Clamped to the last resolution index.
						if (newZoomLvl >=_map.getResolutions().size()) {
							newZoomLvl=_map.getResolutions().size() - 1;
						}
						
						// The Google view is recentered on its own current center; other views
						// keep the midpoint coordinate fixed as in the double-tap path.
						if (googleZooming) {
							LatLng center = getMap().getGoogleView().getCenter();
							_map.moveTo(center.longitude, center.latitude, newZoomLvl);
						} 
						else {
							double[] mapCoords2 = _map
									.getCoordFromPixelArray(areaDispX, areaDispY, newZoomLvl);
							double mapCoordsX2 = mapCoords2[0];
							double mapCoordsY2 = mapCoords2[1];

							_map.moveTo(_map.getCenter().getX()
									- (mapCoordsX2 - areaCoordX), _map
									.getCenter().getY()
									- (mapCoordsY2 - areaCoordY), newZoomLvl);
						}
					}
				}
			}
			else {
				// Already at level 0: a pinch commits nothing.
				if (currentZoomLvl != 0) {
					newZoomLvl = (int) Math.round((1 - zoomFactor)*zoomChangeFactor);
					if (newZoomLvl == 0) {
						if (1 - zoomFactor > 0 && 1 - zoomFactor < 0.9) {
							newZoomLvl = 1;
						}
					}
					if (newZoomLvl > 0) {
						newZoomLvl = currentZoomLvl - newZoomLvl;		
						if (newZoomLvl < 0) {
							newZoomLvl = 0;
						}
						if (newZoomLvl >=_map.getResolutions().size()) {
							newZoomLvl=_map.getResolutions().size() - 1;
						}
						
						if (googleZooming) {
							LatLng center = getMap().getGoogleView().getCenter();
							_map.moveTo(center.longitude, center.latitude, newZoomLvl);
						}
						else {
							double[] mapCoords2 = _map
									.getCoordFromPixelArray(areaDispX, areaDispY, newZoomLvl);
							double mapCoordsX2 = mapCoords2[0];
							double mapCoordsY2 = mapCoords2[1];

							_map.moveTo(_map.getCenter().getX()
									- (mapCoordsX2 - areaCoordX), _map
									.getCenter().getY()
									- (mapCoordsY2 - areaCoordY), newZoomLvl);
						}
					}
				}
			} 
		}
		
		// Compared with the level read at entry, so zoomChanged is set only by a real change.
		if (currentZoomLvl != getMap().getZoomLvl()) {
			zoomChanged = true;
		}
		
		zoomInitialized = false;
		ignoreMovements = false;
	}

	/**
	 * Integer division runs before Math.round, so odd sums round down, e.g. (101 + 200) / 2 = 150.
	 */
	private void calculateAreaCenter(int x1, int y1, int x2, int y2) {
		areaDispX = Math.round((x1 + x2) / 2);
		areaDispY = Math.round((y1 + y2) / 2);
	}

	@SuppressWarnings("unused")
	private void calculateAreaCenter(Pixel px1, Pixel px2) {
		calculateAreaCenter(px1.getX(), px1.getY(), px2.getX(), px2.getY());
	}
	
	@SuppressWarnings("unused")
	private Pixel getAreaCenter(int x1, int y1, int x2, int y2) {
		// Local variables shadow the fields, so this leaves the stored midpoint unchanged.
		int areaDispX = Math.round((x1 + x2) / 2);
		int areaDispY = Math.round((y1 + y2) / 2);

		return new Pixel(areaDispX, areaDispY);
	}

	@SuppressWarnings("unused")
	private Pixel getAreaCenter(Pixel px1, Pixel px2) {
		return getAreaCenter(px1.getX(), px1.getY(), px2.getX(), px2.getY());
	}

	@SuppressWarnings("unused")
	private Extent getMoveExtent(Pixel px) {
		Coordinates initCoords = _map.getCoordFromPixel(_initPx, false); // false = para que no trunque las coordenadas
		Coordinates finalCoords = _map.getCoordFromPixel(px, false); // false = para que no trunque las coordenadas
		
		double displacementX = finalCoords.getX() - initCoords.getX();
		double displacementY = finalCoords.getY() - initCoords.getY();
		
		double finalX = _map.getCenter().getX() - displacementX;
		double finalY = _map.getCenter().getY() - displacementY;
		Coordinates resultCoords = new Coordinates(finalX, finalY, finalCoords.getProjection());

		return _map.calculateExtent(resultCoords);
	}

	/**
	 * Returns the map extent after panning from the anchor to (px, py), using the same center
	 * shift as _move.
	 */
	private double[] getMoveExtent(int px, int py) {
		double[] initCoords = _map.getCoordFromPixelArray(_initX, _initY, px, py, false); // false = para que no trunque las coordenadas

		double finalX = _map.getCenter().getX() - (initCoords[2] - initCoords[0]);
		double finalY = _map.getCenter().getY() - (initCoords[3] - initCoords[1]);

		return _map.calculateExtentArray(finalX, finalY);
	}

	/**
	 * Euclidean distance; the arguments are both x values first, then both y values, e.g. (0,0)
	 * and (30,40) give 50.
	 */
	private float spacing(float px1, float px2, float py1, float py2) {
		float x = px1 - px2;
		float y = py1 - py2;
		float spc = (float) Math.sqrt((y * y) + (x * x));
		return spc;
	}
    
    /**
     * Parent whose touch interception is blocked during gestures; may be null.
     */
    private ViewGroup mParent;
    public double mGoogleDigitalZoomFactor = 1;

    public GestureControl() {
    	this(null);
    }

    /**
     * Each constructor ends in init, which fixes the toggle, excluder and consume settings.
     */
    public GestureControl(ViewGroup parent) {
        mParent = parent;
    	init();
	}
    
    public GestureControl(boolean enabledOnCreation) {
    	this(enabledOnCreation, null);
    }
    
    public GestureControl(boolean enabledOnCreation, ViewGroup parent) {
    	super(enabledOnCreation);
        mParent = parent;
    	init();
    }

    public void init() {
		_isToggle = true;
        _isExcluder = true;
        _consumeEvent = false;
    }

    /**
     * Needs the map set first; the handler is registered on the map panel and, if present, the
     * Google overlay panel, keyed by this class.
     */
    @Override
    public void activate() {
		super.activate();
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().addTouchListener(_handler, GestureControl.class);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null) {
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, GestureControl.class);
			}
		}
	}

	/**
	 * Listeners are removed before the base class deactivates.
	 */
	@Override
	public void deactivate() {
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().removeTouchListener(_handler);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null) {
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
			}
		}
		super.deactivate();
	}
	
	public double getInitialPositionPrecision() {
		return _initialPositionPrecision;
	}

	public void setInitialPositionPrecision(double initialPositionPrecision) {
		_initialPositionPrecision = initialPositionPrecision;
	}

	public void setMinDisplacement(double px) {
		_minDisplacement = px;
	}

	/**
	 * The argument is ignored; the current minimum displacement is returned.
	 */
	public double getMinDisplacement(double d) {
		return _minDisplacement;
	}

	public double getPinchPositionPrecision() {
		return _pinchPositionPrecision;
	}

	public void setPinchPositionPrecision(double pinchPositionPrecision) {
		_pinchPositionPrecision = pinchPositionPrecision;
	}

	public void setPanned(boolean p) {
		_panned = p;
	}

	/**
	 * Despite its name this takes no argument and returns the current displacement precision.
	 */
	public double setDisplacementPrecision() {
		return _displacementPrecision;
	}

	public void setDisplacementPrecision(double displacementPrecision) {
		_displacementPrecision = displacementPrecision;
	}

	public void setMinPinchDistance(float minPinchDistance){
		this.minPinchDistance = minPinchDistance;
	}
	
	public void setMinDiferenceBetweenPinchMoves(float minDiferenceBetweenPinchMoves){
		this.minDiferenceBetweenPinchMoves = minDiferenceBetweenPinchMoves;
	}
	
	public double getZoomChangeFactor() {
		return zoomChangeFactor;
	}

	public void setZoomChangeFactor(double zoomChangeFactor) {
		this.zoomChangeFactor = zoomChangeFactor;
	}
	
	/**
	 * Stored as 0 or 1 and converted to and from boolean here.
	 */
	public boolean getBlurrImageOnResize() {
		return blurrImageOnResize == 1 ? true : false;
	}

	public void setBlurrImageOnResize(boolean blurrImageOnResize) {
		this.blurrImageOnResize = blurrImageOnResize ? 1 : 0;		
	}
	
	/**
	 * Sets zoomChangeFactor to the mean ratio of consecutive resolutions, e.g. 4, 2, 1 gives (2 +
	 * 2) / 2 = 2; with no resolutions it stays 0.5.
	 */
	@Override
	public void setMap(Map map) {
		super.setMap(map);

		zoomChangeFactor = 0.5;
		
		if (map.getResolutions().size() > 0) {
			int max = map.getResolutions().size() - 1;
			double total = 0;
			for (int i = 0; i < max; i++) {
				total += map.getResolutions().get(i) / map.getResolutions().get(i+1);
			}
			
			zoomChangeFactor = total / (map.getResolutions().size() - 1);
		}

		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// Returning true reports the limit event as handled.
				if (event.getType().compareTo("imagelimitreached") == 0) {
					ignoreMovements = true;
					return true;
				}
				else if (event.getType().compareTo("actionprocessed") == 0 || event.getType().compareTo("featuretouched") == 0 || event.getType().compareTo("viewpanelredrawn") == 0) {
					if (_map.googleMapsViewVisible()) {
						_map.getGoogleView().enableDrawing();
						if (screenCaptureView != null) {
							screenCaptureView.setVisible(false);
						}
						_map.getGoogleView().redrawOverlay();
						if (gestureEndEventPending) {
							_map.getEvents().trigger(new Event("mapgestureend"));														
						}
					} else {
						_map.deactivateBitmapPanel();
						if (screenCaptureView != null) {
							screenCaptureView.setVisible(false);							
						}
						_map.getMainPanel().enableDrawing();
						_map.getMainView().invalidate();						
					}
				}
				else if (event.getType().compareTo("viewchanged") == 0) {
					// After a view switch the capture is set up again; the Google view is prepared
					// only if it had been shown before.
					initializeScreenView(mGoogleLoadedOnce);
					if (_map.googleMapsViewVisible()) {
						mGoogleLoadedOnce = true;
					}
				}
				
				// Every other event type is reported as not handled.
				return false;
			}
		};

		_map.getEvents().register(listener, "imagelimitreached");
		_map.getEvents().register(listener, "actionprocessed");
		_map.getEvents().register(listener, "featuretouched");
		_map.getEvents().register(listener, "viewpanelredrawn");
		_map.getEvents().register(listener, "viewchanged");

		if (_map.googleMapsViewVisible()) {
			mGoogleLoadedOnce = true;
		}
		
		// The Google branch of initializeScreenView runs with false when the Google view shows,
		// since true is passed only when it is hidden.
		initializeScreenView(!_map.googleMapsViewVisible());
	}

	public double getGoogleDigitalZoomFactor() {
		return mGoogleDigitalZoomFactor;
	}

	public void setGoogleDigitalZoomFactor(double googleDigitalZoomFactor) {
		mGoogleDigitalZoomFactor = googleDigitalZoomFactor;
	}
	
	/**
	 * Prepares the capture for the current view, triggers "processaction" so the map renders, then
	 * hides the capture and turns normal drawing back on; without the Google view the reference is
	 * released.
	 */
	public void initializeScreenView(boolean initializeGoogleView) {
		screenCaptureView = _map.getScreenCaptureView();

		if (!_map.googleMapsViewVisible()) {
			if (screenCaptureView!= null) {
				_map.getMainPanel().disableDrawing();
				screenCaptureView.updateView();
				screenCaptureView.requestFocus();
			}			
		}
		else {
			if (screenCaptureView!= null && initializeGoogleView) {
				screenCaptureView.bringToFront();
				_map.getGoogleView().disableDrawing();
				screenCaptureView.updateView();
				screenCaptureView.requestFocus();
			}
		}	
				
		if (screenCaptureView != null) {
			_map.getEvents().trigger(new Event("processaction"));
		}
		
		_map.deactivateBitmapPanel();
		if (_map.googleMapsViewVisible()) {
			if (screenCaptureView != null) {
				screenCaptureView.setVisible(false);
				_map.getGoogleView().enableDrawing();
				_map.getGoogleView().redrawOverlay();
			}
		}
		else {
			if (screenCaptureView != null) {
				screenCaptureView.setVisible(false);
			}
			screenCaptureView = null;
			_map.getMainPanel().enableDrawing();
			_map.getMainPanel().invalidate();
		}
	}
}
