package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Extent;

/**
 * This control allows the user to change the map extent for a predefined
 * {@link Extent} value.
 */
public class PredefinedExtent extends Control {

	/**
	 * It indicates if the system must change it loading state while the extent is set. This property must change
	 * to false in order to do not change the loading state.
	 *
	 */
	private boolean _changeMapLoadingState = true;
	
    /**
     * It is the new map extent.
     */
    private Extent _extent;
    
    /**
     * It is like "PredefinedExtent(Extent)", but also allows to set the 
     * system as "_isToggle".
     * 
     * @param extent - map predefined 
     * @param isToggle If the tool is toggle, i.e. only one tool can be activate
     */
    public PredefinedExtent(Extent extent, boolean isToggle) {
        super(isToggle);
        _extent = extent;
    }

    /**
     * Allows creating a new PredefinedExtent class. To activate this tool, the developer
     * only needs calls to the "activate" method.
     * 
     * @param extent - new extent to show in the map 
     */
    public PredefinedExtent(Extent extent) {
        _extent = extent;
    }

    /**
     * Overloaded method used to activate the tool.
     */
    @Override
    public void activate() {

        super.activate();

        // Changes the displayed extent into the selected map.
        if ( (_map != null) && (_extent != null) ) {
            
        	
        	boolean isLoading = getMap().isMapLoading();
        	
        	if( _changeMapLoadingState ){
        		_map.setMapLoading(true);	
        	}
        	
            _map.setExtent(_extent.clone());
            
            if( _changeMapLoadingState ){
            	_map.setMapLoading(isLoading);
            }
            
            
            
        }
    }

    /**
     * Sets if the map loading state will change.
     * @param changeMapLoadingState boolean to set if the map loading state will change.
     */
    public void setChangeMapLoadingState(boolean changeMapLoadingState){
    	_changeMapLoadingState = changeMapLoadingState;
    }
    
    /**
     * Sets the predefined extent displayed when the control is used.
     * @param extent - Extent to be setted.
     */
    public void setExtent(Extent extent) {

        _extent = extent;
    }
}
