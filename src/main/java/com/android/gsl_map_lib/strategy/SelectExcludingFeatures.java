/*
 * Selects a touched feature on the vector layers this strategy manages after clearing other
 * selections first. By default only features sharing the touched feature's id are unselected on
 * each layer, and unselectAllFeatures clears every feature instead. With unselectAlreadySelected,
 * every selected feature is unselected, and a touched feature that was already selected stays
 * unselected, so a second touch turns it off. The strategy listens for "featuretouched" on the
 * map.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.layer.Vector;

public class SelectExcludingFeatures extends Strategy {

	protected boolean unselectAllFeatures = false;
	protected boolean unselectAlreadySelected = false;
	
	public SelectExcludingFeatures() {
		super();
	}
	
	public SelectExcludingFeatures(boolean autoActivate) {
		super();
		this._autoActivate = autoActivate;
	}
	
	public SelectExcludingFeatures(boolean autoActivate, boolean unselectAllFeatures) {
		super();
		this._autoActivate = autoActivate;
		this.unselectAllFeatures = unselectAllFeatures;
	}
	
	public SelectExcludingFeatures(boolean autoActivate, boolean unselectAllFeatures, boolean unselectAlreadySelected) {
		super();
		this._autoActivate = autoActivate;
		this.unselectAllFeatures = unselectAllFeatures;
		this.unselectAlreadySelected = unselectAlreadySelected;
	}
	
	protected void _selectFeature(Feature feature) {
		boolean	featureSelected = false;
		String id = feature.getId();
		int numLayers = this._layers.size();
		Layer layer;
		Vector vector;
		Feature feat;
		
		for(int i=0;i<numLayers;i++) {
			layer = this._layers.get(i);
			if(layer.getType().compareTo("Vector")==0) {
				// unselectAlreadySelected takes precedence; unselectAllFeatures is only consulted
				// when it is false.
				if(this.unselectAlreadySelected == false) {
					if(this.unselectAllFeatures == false)
						((Vector)layer).unselectFeatures(id);
					else
						((Vector)layer).unselectFeatures();	
				}
				else {
					vector = (Vector)layer;
					int numFeatures = vector.getNumFeatures();
					for(int j=0; j<numFeatures; j++) {
						feat = vector.getFeature(j);
						if(feat.isSelected()) {
							// Matching is by id, so a selected feature with the same id on any
							// managed layer also counts as already selected.
							if(feat.getId().compareTo(id) == 0)
								featureSelected = true;
							feat.unselect();
						}
					}
				}
			}
		}
		// Only "featureselected" is triggered, on the touched feature's map; features cleared
		// above raise no unselected event.
		if(featureSelected == false) {
			feature.select();
			feature.getLayer().getMap().getEvents().trigger( new Event("featureselected", feature) );
		}
	}
	
	@Override
	public boolean actionPerformed(Event evt) {
		
		if(this._active) {
			if(evt.getType().compareTo("featuretouched")==0) {
				if(evt.getObject()!=null) {
					Vector l = ((Feature)evt.getObject()).getLayer();
					// Touches on features of layers not managed by this strategy are ignored.
					if(l != null && this._layers.contains(l))
						_selectFeature((Feature)evt.getObject());
				}
			}
		}
		
		// Always returns false, whatever the event.
		return false;
	}

	public boolean getUnselectAllFeatures() {
		return this.unselectAllFeatures;
	}
	
	public boolean getUnselectAlreadySelected() {
		return this.unselectAlreadySelected;
	}
	
	@Override
	public void removeLayer(Layer layer) {
		// The size is checked before super.removeLayer changes the list.
		if(this._layers.size()==0 && layer.getMap() != null)
			layer.getMap().getEvents().unregister(this, "featuretouched");
		super.removeLayer(layer);
	}
	
	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		if(layer.getMap() != null && layer.getType().compareTo("Vector")==0) {
			// A size of 1 after super.setLayer means this is the first layer, so the listener is
			// registered only when the first layer is a vector layer attached to a map.
			if(this._layers.size()==1)
				layer.getMap().getEvents().register(this, "featuretouched");
		}
	}
	
	public void setUnselectAllFeatures(boolean unselectAllFeatures) {
		 this.unselectAllFeatures = unselectAllFeatures;
	 }
	
	public void setUnselectAlreadySelected(boolean value) {
		this.unselectAlreadySelected = value;
	}
}
