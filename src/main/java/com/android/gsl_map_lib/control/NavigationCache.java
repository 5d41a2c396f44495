package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

/**
 * This control saves the user different zoom/center states applied to the map.
 * The NavigationCache class allows to the user navigate between those states. Use PreviousExtent and NextExtent (control)tool classes to allow user to navigate in the cache.
 */
public class NavigationCache extends Control implements ActionListener {

    /**
     * This variable keeps the extent list used to get the next and previous extent.
     */
    private ArrayList<Extent> _extentList = null;

    /**
     * This variable keeps the index of the current extent.
     */
    private int _currentExtentIndex = -1;

    /**
     * This variable keeps the zoom_level list used to get the next and previous zoom_level.
     */
    private ArrayList<Integer> _zoomList = null;

    /**
     * Navigation Cache constructor. This class initializes its variables and inits this object's state.
     */
    public NavigationCache() {

        super();
        _extentList = new ArrayList<Extent>();
        _zoomList = new ArrayList<Integer>();

        _isToggle = true;

    }

    /**
     * Creates a new instance of NavigationCache as indicates the parameter.
     * @param isToggle Indicates wheter it is a toggle control.
     */
    public NavigationCache(boolean isToggle) {

        super(isToggle);

        _extentList = new ArrayList<Extent>();
        _zoomList = new ArrayList<Integer>();

        _isToggle = true;

    }

    /**
     * This method adds a new extent in the cache.
     * @param extent - extent to be added in the cache.
     */
    private void _addExtent(Extent extent) {
        if (isActivated()) {
            if (_currentExtentIndex >= 0) {
                while (_currentExtentIndex < (_extentList.size() - 1)) {
                    _extentList.remove(_currentExtentIndex + 1);
                }
            }
            _extentList.add(extent);
            _currentExtentIndex++;
            _events.trigger(new Event("previousextent"));
            _events.trigger(new Event("nonextextent"));
        }
    }

    /**
     * This method adds a new extent in the cache and his correspondent zoom level.
     * @param extent - extent to be added in the cache.
     * @param zoom - zoom to be added in the cache.
     */
    private void _addExtent(Extent extent, int zoom) {
        if (isActivated()) {
            if (_currentExtentIndex >= 0) {
                while (_currentExtentIndex < (_extentList.size() - 1)) {
                    _extentList.remove(_currentExtentIndex + 1);
                    _zoomList.remove(_currentExtentIndex + 1);
                }
            }
            _extentList.add(extent);
            _zoomList.add(zoom);
            _currentExtentIndex++;
            _events.trigger(new Event("previousextent"));
            _events.trigger(new Event("nonextextent"));
        }
    }

    /**
     * Stores the extent of a map extent change event together with the current zoom level.
     */
    @Override
    public boolean actionPerformed(Event evt) {

        if (isActivated()) {
            Extent zoomExtent = (Extent) evt.getObject();
            _addExtent(zoomExtent.clone(), _map.getZoomLvl());
        }

        return false;
    }

    /**
     * This method indicates whether or not there exists or not any "next configuration" stored.
     * This method is used internally in order to execute the NextExtent class. But generally is not required to be used by user.
     * @return indicates whether or not there exists or not any "next configuration" stored.
     */
    public boolean areNextExtents() {
        return (_currentExtentIndex < (_extentList.size() - 1));
    }

    /**
     * This method indicates whether or not there exists or not any "previous configuration" stored
     * @return indicates whether or not there exists or not any "previous configuration"  stored
     */
    public boolean arePreviousExtents() {

        return (_currentExtentIndex > 0);
    }

    /**
     * Resets the zoom_level and extent list associated with this control.
     */
    public void clear() {

        _extentList.clear();

        _zoomList.clear();

        _currentExtentIndex = -1;

        _events.trigger(new Event("nopreviousextent"));

        _events.trigger(new Event("nonextextent"));

    }

    /**
     * Returns the selected extent
     * @return the selected extent
     */
    public Extent getSelectedExtent() {
        if ((_currentExtentIndex >= 0) && (_currentExtentIndex < _extentList.size())) {
            return _extentList.get(_currentExtentIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns the selected zoom
     * @return the selected zoom
     */
    public Integer getSelectedZoom() {

        if ((_currentExtentIndex >= 0) && (_currentExtentIndex < _zoomList.size())) {
            return _zoomList.get(_currentExtentIndex);
        } else {
            return null;
        }
    }

    /**
     * This method displays the map in the next configuration stored in the cache.
     */
    public void next() {

        if (isActivated()) {

            if (areNextExtents()) {
                _currentExtentIndex++;
                _active = false;
                _map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom().intValue());
                _active = true;
                _events.trigger(new Event("previousextent"));
                if (!areNextExtents()) {
                    _events.trigger(new Event("nonextextent"));
                }
            }
        }
    }

    /**
     * This method displays the map in the previous extent stored in the cache.
     */
    public void previous() {

        if (isActivated()) {

            if (arePreviousExtents()) {

                _currentExtentIndex--;
                _active = false;
                _map.moveTo(getSelectedExtent().getCenter(), getSelectedZoom().intValue());
                _active = true;
                if (!arePreviousExtents()) {
                    _events.trigger(new Event("nopreviousextent"));
                }
                _events.trigger(new Event("nextextent"));
            }
        }

    }

    /**
     * Registers to listen for Map events (change the center and change the zoom).
     * @param map
     *            Map associated with this control.
     */
    @Override
    public void setMap(Map map) {

        super.setMap(map);

        map.getEvents().register(this, "extentchanged");
        map.getEvents().register(this, "zoomextentchanged");

        Extent initialExtent = map.getExtent();

        if (initialExtent != null) {
            _addExtent(initialExtent.clone(), map.getZoomLvl());
        }

    }

}
