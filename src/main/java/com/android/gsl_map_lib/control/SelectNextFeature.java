package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;

/**
 * This class allows the user to select the next feature in relation with the selected element in some layer
 * in order to perform some action over it.
 */
public class SelectNextFeature extends Control{

    // The feature selector allows to add like selected the current feature pointer, and move this pointer
    // in order to get the next or previous feature's position.
    private FeatureSelector _selector;

    public SelectNextFeature(FeatureSelector selector){
        _selector = selector;
    }

    /**
     * Overloaded method used to activate the control.
     */
    @Override
    public void activate(){

         super.activate();

        // Selects the next feature.
        _selector.selectNextFeature();

        // Refreshes the map.
        if(_map != null){
            _map.refreshMap();
        }

    }

}
