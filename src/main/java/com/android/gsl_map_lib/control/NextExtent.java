package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Tool;

public class NextExtent extends Control implements ActionListener {
    
    /**
     * This control saves the user different zoom/center states applied to the map.
     */
    private NavigationCache _cache = null;
    
    /**
     * Creates a new instance of NextExtent. This control displays the map to the next
     * zoom/center configuration stored in the cache (see NavigationCache class).
     * @param cache - Navigation cache of previous extents used by the viewer
    */    
    public NextExtent(NavigationCache cache) {

        _cache = cache;
        _cache.getEvents().register(this, "nextextent" );
        _cache.getEvents().register(this, "nonextextent" );
        if (!_cache.areNextExtents()) {
            deactivateTools();
        }

    }

    /**
     * Action performed
     * @param evt - Event with a configuration provided by NavigationCache class
    */      
    @Override
    public boolean actionPerformed(Event evt) {
        if (evt.getType().compareTo("nextextent") == 0) {
            activateTools();
        } else {
            if (evt.getType().compareTo("nonextextent") == 0) {
                deactivateTools();
            }
        }
        return false;
    }
    
    /**
     * Activate the tool and executes the "next" from cache.
    */
    @Override
    public void activate() {
        super.activate();
        _cache.next();
    }
    
    @Override
    public void addTool(Tool tool) {
        super.addTool(tool);
        if (!_cache.areNextExtents()) {
            tool.deactivate();
        }
    }
    
}
