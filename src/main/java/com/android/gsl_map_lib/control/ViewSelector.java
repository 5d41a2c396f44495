package com.android.gsl_map_lib.control;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Class ViewSelector <br/>
 * This class represents a type-activated control that handles the visibility of the "normal" MapView
 * and the Google Maps view linked to the current map.
 */
public class ViewSelector extends Control {

    protected boolean _isToggle = true;
    protected boolean _isExcluder = false;

    /**
     * The view type for this ViewSelector
     * Currently the only possible values are "GOOGLE" and "NORMAL"
     */
    private String _viewType;

    /**
     * Performs a delayed change of the view, automatically showing the correct views.
     * This means showing the Google Maps view and hiding the MapView canvas if the type is GOOGLE,
     * and hides the Google Maps view/shows the MapView if the type is NORMAL
     */
    private void _delayedViewChange() {
        if (_map == null)
            return;

        if (_viewType.compareTo("GOOGLE") == 0
                && !_map.googleMapsViewVisible()) {
            if (_map.getMainPanel() != null)
                _map.getMainPanel().setVisibility(View.INVISIBLE);
            if (_map.getMainScreenCaptureView() != null)
                _map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);

            _map.getGoogleView().setVisibility(View.VISIBLE);
            this.getMap().getEvents().trigger(new Event("viewchanged", _viewType));
            this.getMap().checkScaleConstraints();
        } else if (_viewType.compareTo("NORMAL") == 0
                && _map.googleMapsViewVisible()) {
            if (_map.getMainPanel() != null)
                _map.getMainPanel().setVisibility(View.VISIBLE);
            if (_map.getMainScreenCaptureView() != null)
                _map.getMainScreenCaptureView().setVisibility(View.VISIBLE);

            _map.getGoogleView().setVisibility(View.INVISIBLE);
            this.getMap().getEvents().trigger(new Event("viewchanged", _viewType));
            this.getMap().checkScaleConstraints();
        }

    }

    /**
     * Changes the showed view, automatically showing the correct views.<br/>
     * This means:<br/>
     * - Showing the Google Maps view and hiding the MapView canvas if the type is GOOGLE<br/>
     * - Hiding the Google Maps view and showing the MapView canvas if the type is NORMAL<br/>
     * <br/>
     * In both cases, first checks if there are overlayed elements; if so, a delayed change is requested instead
     */
    protected void _changeView() {
        if (_map == null)
            return;

        if (_viewType.compareTo("GOOGLE") == 0
                && !_map.googleMapsViewVisible()) {
            if (_map.getOverlayedElements() == 0) {
                // Trigger event
                this.getMap().getEvents().trigger(new Event("changingview"));

                // Set visibilities
                if (_map.getMainPanel() != null)
                    _map.getMainPanel().setVisibility(View.INVISIBLE);
                if (_map.getMainScreenCaptureView() != null)
                    _map.getMainScreenCaptureView().setVisibility(View.INVISIBLE);

                _map.getGoogleView().setVisibility(View.VISIBLE);
                this.getMap().getEvents().trigger(new Event("viewchanged", _viewType));
                this.getMap().checkScaleConstraints();
            } else {
                this.getMap().getEvents()
                        .trigger(new Event("delayedchangeview", _viewType));
            }
        } else if (_viewType.compareTo("NORMAL") == 0
                && _map.googleMapsViewVisible()) {
            if (_map.getOverlayedElements() == 0) {
                // Trigger event
                this.getMap().getEvents().trigger(new Event("changingview"));

                // Set visibilities
                if (_map.getMainPanel() != null)
                    _map.getMainPanel().setVisibility(View.VISIBLE);
                if (_map.getMainScreenCaptureView() != null) {
                    _map.getMainScreenCaptureView().clearPanel();
                    _map.getMainScreenCaptureView().setVisibility(View.VISIBLE);
                }

                _map.getGoogleView().setVisibility(View.INVISIBLE);

                this.getMap().getEvents().trigger(new Event("viewchanged", _viewType));
                this.getMap().checkScaleConstraints();
            } else {
                this.getMap().getEvents()
                        .trigger(new Event("delayedchangeview", _viewType));
            }
        }
    }

    /**
     * Activates the control
     */
    @Override
    public void activate() {
        if (!isActivated()) {
            super.activate();
            _changeView();

            int size = _tools.size();
            for (int i = 0; i < size; ++i)
                _tools.get(i).onControlActivate();
        }
    }

    /**
     * Adds a tool to the control.<br/>
     * Notice that the conditions to call the onControlActivate method of the tool
     * depend on the relationship between the type of ViewSelector
     * and the current user view (Google Maps or MapView).<br/>
     * <b>This means that, adding a tool will automatically activate or deactivate
     * the tools, depending if the current state locks them or not.</b>
     *
     * @param tool The tool to be added
     */
    @Override
    public void addTool(Tool tool) {
        super.addTool(tool);

        if (_viewType.compareTo("GOOGLE") == 0 && _map != null
                && _map.googleMapsViewVisible()) {
            tool.onControlActivate();
        } else if (_viewType.compareTo("NORMAL") == 0 && _map != null
                && !_map.googleMapsViewVisible()) {
            tool.onControlActivate();
        } else {
            tool.onControlDeactivate();
        }
    }

    /**
     * Gets the view type associated to the control
     *
     * @return The view type associated to the control
     */
    public String getViewType() {
        return _viewType;
    }

    /**
     * Sets the map associated to the control and creates the corresponding events handling
     *
     * @param map The map to be used
     */
    @Override
    public void setMap(Map map) {
        super.setMap(map);
        if (_viewType.compareTo("GOOGLE") == 0 && _map != null
                && _map.googleMapsViewVisible()) {
            int size = _tools.size();
            for (int i = 0; i < size; ++i)
                _tools.get(i).onControlActivate();
        } else if (_viewType.compareTo("NORMAL") == 0 && _map != null
                && !_map.googleMapsViewVisible()) {
            int size = _tools.size();
            for (int i = 0; i < size; ++i)
                _tools.get(i).onControlActivate();
        } else {
            int size = _tools.size();
            for (int i = 0; i < size; ++i)
                _tools.get(i).onControlDeactivate();
        }

        ActionListener listener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event evt) {
                if (evt.getType().compareTo("viewchanged") == 0) {
                    if (_viewType.compareTo("GOOGLE") == 0 && _map != null
                            && !_map.googleMapsViewVisible()) {
                        int size = _tools.size();
                        for (int i = 0; i < size; ++i) {
                            _tools.get(i).onControlDeactivate();
                        }
                    } else if (_viewType.compareTo("NORMAL") == 0
                            && _map != null && _map.googleMapsViewVisible()) {
                        int size = _tools.size();
                        for (int i = 0; i < size; ++i) {
                            _tools.get(i).onControlDeactivate();
                        }
                    }
                } else if (evt.getType().compareTo("continueviewchange") == 0) {
                    if (_viewType.compareTo((String) evt.getObject()) == 0) {
                        _delayedViewChange();
                    }
                }
                return false;
            }

        };
        this.getMap().getEvents().register(listener, "viewchanged");
        this.getMap().getEvents().register(listener, "continueviewchange");

    }

    /**
     * Sets the view type associated
     *
     * @param viewType The view to associate. Possible values: "GOOGLE" or "NORMAL"
     */
    public void setViewType(String viewType) {
        _viewType = viewType;
    }

    /**
     * Constructor
     *
     * @param viewType The view type of the control to be created
     */
    public ViewSelector(String viewType) {
        super();
        _viewType = new String(viewType.toString());
    }
}
