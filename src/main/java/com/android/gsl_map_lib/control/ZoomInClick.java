package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Pixel;

/**
 * Class ZoomInClick <br/>
 * This class represents a type-activated control that not only
 * increments the zoom level of its current map, but also re-centers it to the point specified (that is,
 * zoom to the next zoom level and re-center the map. The steps for this are defined on {@link #_doZoom(Coordinates)}.<br/>
 * This tool sets the parameter "consumeEvent" in "true" which means that,
 * whenever it is active, it consumes the event of map clicking, avoiding other standard map behaviors to work.
 */
public class ZoomInClick extends Control {
    /**
     * Handler for use as self-defined motion event listener for control
     */
    protected View.OnTouchListener _handler = null;

    public void init() {
        _isToggle = true;
        _isExcluder = true;
        _consumeEvent = true;
    }

    /**
     * Increases the zoom level and re-centers the map in the specified point
     *
     * @param ll The coordinates location used for re-center
     */
    protected void _doZoom(Coordinates ll) {
        if (_map != null) {
            _map.moveTo(ll, _map.getZoomLvl() + 1);
        }
    }

    /**
     * Initializes the handler used to perform the actions when the screen is clicked.<br/>
     * Invokes {@link #_doZoom} to re-center/re-zoom the map.<br/>
     * "beginzooming" and "tapzooming" events are triggered when the screen is pressed,
     * and "lockcanvas"/"unlockcanvas" events when released.<br/>
     * "endzooming" event is triggered to end the processing behavior
     */
    protected void _initHandler() {
        _handler = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Event evt = null;

                // Down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    evt = new Event("beginzooming", _map.getExtent());
                    _map.getEvents().trigger(evt);

                    evt = new Event("tapzooming");
                    _map.getEvents().trigger(evt);

                    // Up
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lock canvas while zooming
                    _map.getEvents().trigger(new Event("lockcanvas"));
                    try {
                        Pixel center = new Pixel((int) event.getX(),
                                (int) event.getY());
                        _doZoom(_map.getCoordFromPixel(center, false));
                    } finally {
                        _map.getEvents().trigger(new Event("unlockcanvas"));
                    }
                    evt = new Event("endzooming");
                    _map.getEvents().trigger(evt);
                }
                return _consumeEvent;
            }
        };
    }

    /**
     * Default constructor
     */
    public ZoomInClick() {
        super();
        this.init();
        this._initHandler();
    }

    /**
     * Constructor
     *
     * @param visible Sets the visibility of the control
     */
    public ZoomInClick(boolean visible) {
        super(visible);
        this.init();
        this._initHandler();
    }

    /**
     * Constructor
     *
     * @param visible   Sets the visibility of the control
     * @param toolPanel Sets if the control panel is a tool panel or not
     */
    public ZoomInClick(boolean visible, boolean toolPanel) {
        super(visible, toolPanel);
        this.init();
        this._initHandler();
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

}
