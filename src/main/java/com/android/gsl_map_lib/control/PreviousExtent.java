package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Tool;

/**
 * This class allows the user to go back to the last zoom/center configuration retrieved from the cache. 
 * It is useful as a button to return to the last configuration of zoom/center.
 */
public class PreviousExtent extends Control implements ActionListener {

    /**
     * This control saves the user different zoom/center states applied to the map.
     */
    private NavigationCache _cache = null;
    
    /**
     * Creates a new instance of PreviousExtent. This control displays the map to the last
     * zoom/center configuration stored in the cache (see NavigationCache class).
     * @param cache - Navigation cache of previous extents used by the viewer
    */    
    public PreviousExtent(NavigationCache cache) {

        _cache = cache;
        _cache.getEvents().register(this, "previousextent" );
        _cache.getEvents().register(this, "nopreviousextent" );
        if (!_cache.arePreviousExtents()) {
            deactivateTools();
        }

    }

    /**
     * Action performed
     * @param evt - Event with a configuration provided by NavigationCache class
    */    
    @Override
    public boolean actionPerformed(Event evt) {
        if (evt.getType().compareTo("previousextent") == 0) {
            activateTools();
        } else {
            if (evt.getType().compareTo("nopreviousextent") == 0) {
                deactivateTools();
            }
        }
        return false;
    }

    /**
     * Activate the tool and executes the "previous" from cache.
    */
    @Override
    public void activate() {
        super.activate();
        _cache.previous();
    }
    
    @Override
    public void addTool(Tool tool) {
        super.addTool(tool);
        if (!_cache.arePreviousExtents()) {
            tool.deactivate();
        }
    }

}
