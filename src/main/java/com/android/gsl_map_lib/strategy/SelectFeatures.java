/*
 * Toggles the selection of a touched feature on the layers this strategy manages. Each touch fires
 * "featureselected" or "featureunselected" on the feature's map. The strategy registers for
 * "featuretouched" when its first vector layer is added.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.layer.Vector;

public class SelectFeatures extends Strategy {

	public SelectFeatures() {
		super();
	}
	
	public SelectFeatures(boolean autoActivate) {
		super();
		this._autoActivate = autoActivate;
	}
	
	/**
	 * The feature must belong to a layer attached to a map, since the map's event manager is
	 * reached through it.
	 */
	protected void _selectFeature(Feature feature) {
		EventsManager events;
		Event event;
		if(feature.isSelected()) {
			feature.unselect();
			events = feature.getLayer().getMap().getEvents();
			event = new Event("featureunselected", feature);
		}
		else {
			feature.select();
			events = feature.getLayer().getMap().getEvents();
			event = new Event("featureselected", feature);
		}
		// A single trigger is fired after the branch has chosen the manager and the event type.
		events.trigger(event);
	}
	
	@Override
	public boolean actionPerformed(Event evt) {
		
		if(this._active) {
			if(evt.getType().compareTo("featuretouched")==0) {
				if(evt.getObject()!=null) {
					Vector l = ((Feature)evt.getObject()).getLayer();
					if(l != null && this._layers.contains(l))
						_selectFeature((Feature)evt.getObject());
				}
			}
		}
		
		return false;
	}

	@Override
	public void removeLayer(Layer layer) {
		if(this._layers.size()==0 && layer.getMap() != null)
			layer.getMap().getEvents().unregister(this, "featuretouched");
		super.removeLayer(layer);
	}
	
	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		if(layer.getMap() != null && layer.getType().compareTo("Vector")==0) {
			// Registers only when this is the first layer added, so the strategy is not registered
			// twice.
			if(this._layers.size()==1)
				layer.getMap().getEvents().register(this, "featuretouched");
		}
	}
	
}
