package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Pixel;

/**
 * Class ShowCoordinates This control, when active, listens for clicks on
 * any point of the map and will automatically show the coordinates (X, Y)
 * and the projection of the clicked point.
 */
public class ShowCoordinates extends Control {

    private View.OnTouchListener _handler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Pixel px = new Pixel((int) event.getX(),
                        (int) event.getY());
                Coordinates ll = _map.getCoordFromPixel(px, false);
                _showCoords(ll);
            }
            return false;
        }
    };

    private void _showCoords(Coordinates point) {
        if (_map != null) {
            _map.showMessage("(" + point.getX() + ", " + point.getY()
                    + ")" + "\n" + point.getProjection());
            _map.refreshMap();
        }
    }

    /**
     * Default constructor
     */
    public ShowCoordinates() {
        super();
        _isToggle = true;
        _isExcluder = true;
    }

    /**
     * Constructor
     *
     * @param visible Sets the visibility of the control
     */
    public ShowCoordinates(boolean visible) {
        super(visible);
        _isToggle = true;
        _isExcluder = true;
    }

    /**
     * Activates the control
     */
    @Override
    public void activate() {
        super.activate();
        if (this._map != null && this._map.getPanel() != null) {
            this._map.getPanel().addTouchListener(_handler);

            if (_map.getGoogleView() != null
                    && _map.getGoogleView().getOverlayPanel() != null) {
                _map.getGoogleView().getOverlayPanel()
                        .addTouchListener(_handler);
            }
        }
    }

    /**
     * Deactivates the control
     */
    @Override
    public void deactivate() {
        if (this._map != null && this._map.getPanel() != null) {
            this._map.getPanel().removeTouchListener(_handler);

            if (_map.getGoogleView() != null
                    && _map.getGoogleView().getOverlayPanel() != null) {
                _map.getGoogleView().getOverlayPanel()
                        .removeTouchListener(_handler);
            }
        }
        super.deactivate();
    }
}
