package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Class ZoomBox <br/>
 * This class represents a type-activated tool
 * that works similarly to {@link ZoomInClick}, but instead of clicking, the user
 * must draw a square (BOX) when the tool is activated.<br/>
 * If the user does a simple click instead of actually dragging the finger to form the BOX,
 * the behavior works exactly like the one of {@link ZoomInClick};
 * that is, calls {@link #_doZoom(Coordinates)}: if the tolerance set allows to consider
 * that the user actually did a click, will consider the drawn BOX as a simple single point.
 * I.e. the zoom will be done only centering on the point, and zooming to the next zoom level.<br/>
 * <br/>
 * Otherwise, the current extent will change to the one drawn.<br/>
 * This tool also draws an actual rectangle feature on the screen, and if configured,
 * will use the defined _style to do so.<br/>
 * For more information,
 * refer to the documentation of the parent class {@link ZoomInClick}
 */
public class ZoomBox extends ZoomInClick {
    private boolean _mapTouchingFeaturesEnabled;

    /**
     * The style used to draw the rectangle
     */
    protected Paint _style = null;

    /**
     * Vector layer used to draw the rectangle
     */
    protected Vector _vectorLayer;

    /**
     * Initial point clicked
     */
    protected Pixel _initPx;

    /**
     * The tolerance to use to consider if the user really clicked or if already moved the finger.
     * A click is assumed when both ABS(x1 - x2) < tolerance and ABS(y1 - y2) < tolerance
     */
    protected int _tolerance = 10;

    private boolean _zoomStarted = false;

    private void _doZoomBox(Pixel px1, Pixel px2) {
        int minX = Math.min(px1.getX(), px2.getX());
        int maxX = Math.max(px1.getX(), px2.getX());
        int minY = Math.min(px1.getY(), px2.getY());
        int maxY = Math.max(px1.getY(), px2.getY());

        Coordinates coordMin = _map.getCoordFromPixel(new Pixel(minX,
                maxY), false);
        Coordinates coordMax = _map.getCoordFromPixel(new Pixel(maxX,
                minY), false);

        _map.setExtent(new Extent(coordMin.getX(), coordMin.getY(), coordMax
                .getX(), coordMax.getY(), coordMin.getProjection()));
    }

    /**
     * Draws the rectangle on the map
     *
     * @param currPx The current clicked pixel (while dragging)
     */
    private void _drawBox(Pixel currPx) {
        // Obtain maximums
        int minX = Math.min(_initPx.getX(), currPx.getX());
        int minY = Math.min(_initPx.getY(), currPx.getY());
        int maxX = Math.max(_initPx.getX(), currPx.getX());
        int maxY = Math.max(_initPx.getY(), currPx.getY());

        // Y screen coordinates are inverse
        Coordinates coordMin = _map.getCoordFromPixel(new Pixel(minX,
                maxY), false);
        Coordinates coordMax = _map.getCoordFromPixel(new Pixel(maxX,
                minY), false);

        if (_vectorLayer.getNumFeatures() > 0) {
            _vectorLayer
                    .getFeature(0)
                    .setGeometry(
                            new Rectangle(coordMin.getX(), coordMin.getY(),
                                    coordMax.getX() - coordMin.getX(), coordMax
                                    .getY()
                                    - coordMin.getY(), _map.getProjection()));
        } else {
            Feature f = new Feature(new Rectangle(coordMin.getX(), coordMin
                    .getY(), coordMax.getX() - coordMin.getX(), coordMax.getY()
                    - coordMin.getY(), _map.getProjection()));

            // Set the style
            if (_style != null) {
                f.addStyle(_style);
                f.selectStyle(f.getNumStyles() - 1);
            }

            // Add to vectorlayer
            _vectorLayer.addFeature(f);
        }
    }

    /**
     * Initializes the handler for the tools behavior:<br/>
     * <b>- On action down:</b> adds a vector layer to draw the rectangle and triggers the "beginzooming" event.<br/>
     * <b>- On action up:</b> calls {@link #_doZoom(Coordinates)} or {@link #_doZoomBox(Pixel, Pixel)}, depending on if the user actually dragged the finger/mouse.<br/>
     * <b>- On move:</b> draw the corresponding rectangle (check {@link #_drawBox(Pixel)} method)
     */
    @Override
    protected void _initHandler() {
        _handler = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
                    _map.setTouchingFeaturesEnabledValue(false);
                    _initPx = new Pixel((int) event.getX(),
                            (int) event.getY());

                    _vectorLayer = new Vector("zoomBox");
                    _map.addLayer(_vectorLayer, false);

                    Event evt = new Event("beginzooming");
                    _map.getEvents().trigger(evt);

                    _zoomStarted = true;

                    // Up
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (_zoomStarted) {
                        if (getLockDrawOnAction()){
                            Event evt = new Event("tapzooming");
                            _map.getEvents().trigger(evt);

                            _map.getEvents().trigger(new Event("lockcanvas"));
                            try {
                                _vectorLayer.clearFeatureList();
                                _map.removeLayer(_vectorLayer);

                                Pixel currPx = new Pixel((int) event.getX(),
                                        (int) event.getY());

                                if (Math.abs(currPx.getX() - _initPx.getX()) < _tolerance
                                        && Math.abs(currPx.getY() - _initPx.getY()) < _tolerance) {
                                    // THEN considering a single click
                                    _doZoom(_map.getCoordFromPixel(currPx, false));
                                } else {
                                    _doZoomBox(_initPx, currPx);
                                }
                        _map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);

                            } finally {
                                _map.getEvents()
                                        .trigger(new Event("unlockcanvas"));
                            }
                        }
                        else {
                            _vectorLayer.clearFeatureList();
                            _map.removeLayer(_vectorLayer);

                            Pixel currPx = new Pixel((int) event.getX(),
                                    (int) event.getY());

                            if (Math.abs(currPx.getX() - _initPx.getX()) < _tolerance
                                    && Math.abs(currPx.getY() - _initPx.getY()) < _tolerance) {
                                // THEN considering a single click
                                _doZoom(_map.getCoordFromPixel(currPx, false));
                            } else {
                                _doZoomBox(_initPx, currPx);
                            }
                            _map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
                        }
                        Event evtend = new Event("endzooming");
                        _map.getEvents().trigger(evtend);

                        _zoomStarted = false;
                    }
                    // Moving
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (_zoomStarted) {
                        Pixel currPx = new Pixel((int) event.getX(),
                                (int) event.getY());
                        _drawBox(currPx);

                        if (_map.googleMapsViewVisible()) {
                            _map.getGoogleView().redrawOverlay();
                        } else {
                            _map.getMainView().invalidate();
                        }
                    }
                }
                return _consumeEvent;
            }

        };

    }

    /**
     * Activates the control.<br/>
     * The handler is added to the regular panel of the MapView and, if there is a GoogleMaps view
     * with an overlay panel, to that overlay panel as well
     */
    @Override
    public void activate() {
        super.activate();
        if (this._map != null && this._map.getPanel() != null) {
            // Create handler
            if (_handler == null) {
                _initHandler();
            }

            this._map.getPanel().addTouchListener(_handler, 0);
            if (_map.getGoogleView() != null
                    && _map.getGoogleView().getOverlayPanel() != null)
                _map.getGoogleView().getOverlayPanel()
                        .addTouchListener(_handler, 0);
        }
    }

    /**
     * Deactivates the control.<br/>
     * The handler is removed from the regular panel of the MapView and, if there is a GoogleMaps view
     * with an overlay panel, from that overlay panel as well
     */
    @Override
    public void deactivate() {
        if (this._map != null && this._map.getPanel() != null) {
            this._map.getPanel().removeTouchListener(_handler);

            if (_map.getGoogleView() != null
                    && _map.getGoogleView().getOverlayPanel() != null)
                _map.getGoogleView().getOverlayPanel()
                        .removeTouchListener(_handler);
        }
        super.deactivate();
    }

    /**
     * Gets the current set tolerance
     *
     * @return The current set tolerance
     */
    public int getTolerance() {
        return _tolerance;
    }

    /**
     * Initialize
     */
    @Override
    public void init() {
        super.init();
        // Set as controls that consume the event (to disable other drawing actions)
        _consumeEvent = true;
    }

    /**
     * Default constructor
     */
    public ZoomBox() {
        super();
        this.init();

    }

    /**
     * Constructor
     *
     * @param visible Sets the visibility of the control
     */
    public ZoomBox(boolean visible) {
        super(visible);
        this.init();
    }

    /**
     * Constructor
     *
     * @param visible   Sets the visibility of the control
     * @param toolPanel Sets if the control panel is a tool panel or not
     */
    public ZoomBox(boolean visible, boolean toolPanel) {
        super(visible, toolPanel);
        this.init();
    }

    /**
     * Sets the style to use for the rectangle
     *
     * @param style The style of the rectangle
     */
    public void setStyle(Paint style) {
        _style = style;
    }

    /**
     * Sets the new tolerance to use to consider if the user really clicked or if already moved the finger.
     * A click is assumed when both ABS(x1 - x2) < tolerance and ABS(y1 - y2) < tolerance
     */
    public void setTolerance(int tolerance) {
        _tolerance = tolerance;
    }
}
