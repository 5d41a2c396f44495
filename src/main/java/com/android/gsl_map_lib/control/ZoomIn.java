package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * Class ZoomIn <br/>
 * When activated, the control automatically increments the zoom level of its current map
 */
public class ZoomIn extends Control {

    protected boolean _isToggle = false;
    protected boolean _isExcluder = false;

    private void _doZoom() {
        if (_map != null)
            _map.zoomTo(_map.getZoomLvl() + 1);
    }

    /**
     * Constructor
     */
    public ZoomIn() {
        super();
    }

    /**
     * Constructor
     *
     * @param visible Sets the visibility of the control
     */
    public ZoomIn(boolean visible) {
        super(visible);
    }

    /**
     * Constructor
     *
     * @param visible   Sets the visibility of the control
     * @param toolPanel Sets if the control panel is a tool panel or not
     */
    public ZoomIn(boolean visible, boolean toolPanel) {
        super(visible, toolPanel);
    }

    /**
     * Activates the control.<br/>
     * Locks the canvas, zooms in one level, unlocks the canvas and triggers the "endzooming" event
     */
    @Override
    public void activate() {
        super.activate();
        this._map.getEvents().trigger(new Event("lockcanvas"));
        try {
            _doZoom();
        } finally {
            this._map.getEvents().trigger(new Event("unlockcanvas"));
        }
        Event evtend = new Event("endzooming");
        this._map.getEvents().trigger(evtend);

    }

    /**
     * Processes the events that occur previous to the tool activation
     */
    @Override
    public void onBeforeActivate() {
        Event evt = new Event("beginzooming", this._map.getExtent());
        this._map.getEvents().trigger(evt);

        Event evt2 = new Event("tapzooming");
        this._map.getEvents().trigger(evt2);
    }
}
