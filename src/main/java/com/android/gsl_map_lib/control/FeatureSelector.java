/*
 * A map control that keeps one current vector feature, stored as a layer index and a feature
 * index, and moves that selection forward or backward across all layers or to a feature with a
 * given id. It listens to the map for added and removed layers and to each vector layer for added
 * and removed features. On these it announces the total feature count as a "changenumfeatures"
 * event, and it advances the selection when the stored indices no longer resolve. While active, a
 * touch listener unselects the current feature when a release lands beyond the click tolerance
 * from it. setMap must run first, since every other method reads _map.
 */
package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

public class FeatureSelector extends Control implements ActionListener {
	/**
	 * Together with _selectedFeatureIndex this is the only record of the selection; -1 in both
	 * means none, and the pair is resolved against the current layers on each lookup.
	 */
	protected int _selectedLayerIndex = -1;
	protected int _selectedFeatureIndex = -1;
	/**
	 * When false, navigation skips features whose geometry neither intersects nor lies inside the
	 * current map extent.
	 */
	protected boolean _areFeaturesOutOfExtentSelectables = true;
	protected boolean _centerInFeaturesOutOfExtentWhenSelected = true;
	/**
	 * Measured in screen pixels; _doClick converts it to a map distance.
	 */
	protected int _clickTolerance = 5;
	/**
	 * Reacts only to ACTION_UP and returns false, so the touch is not consumed and other listeners
	 * still receive it.
	 */
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				_doClick(_map.getCoordFromPixel(new Pixel((int)event.getX(), (int)event.getY()), false));
			}
			return false;
		}
	};
	
	public FeatureSelector() {
		super();
		_isToggle = true;
	}
	
	public FeatureSelector(boolean active) {
		super(active);
		_isToggle = true;
	}
	
	private void _doClick(Coordinates coord) {
		// tolerance and size the click
		Feature feature = getSelectedFeature();
        // Converts the tolerance to map units by measuring the diagonal between pixel (0,0) and
        // pixel (t,t); with tolerance 5 at 2 map units per pixel that is sqrt(10²+10²) ≈ 14.1
        // units.
        Coordinates tmpCoord  = _map.getCoordFromPixel(new Pixel(0, 0), false);
        Coordinates tmp2Coord = _map.getCoordFromPixel(new Pixel(_clickTolerance,_clickTolerance), false);
        double dist = Math.sqrt(Math.pow((tmp2Coord.getX() - tmpCoord.getX()),2) +
		           					Math.pow((tmp2Coord.getY() - tmpCoord.getY()), 2));
        
        // and do the click on the new coordinate: a click off the selected feature unselects it
        if(feature != null && !feature.getGeometry().intersects(new Point(coord.getX(),coord.getY(), _map.getProjection()), dist)) {
            unselectCurrentFeature();
        }
	}
	
	/**
	 * Marks the feature selected, then, if centering is on and the geometry neither intersects nor
	 * lies inside the extent, moves to the centre of its bounds one zoom level below the level
	 * that fits them.
	 */
	protected void _selectFeature(Feature feature) {
		feature.select();
		if(_centerInFeaturesOutOfExtentWhenSelected && (feature.getGeometry()!=null) && (!feature.getGeometry().intersects(_map.getExtent())
				&& !_map.getExtent().contains(feature.getGeometry().getBounds()))) {
			Extent ext = feature.getGeometry().getBounds();
			_map.moveTo(ext.getCenter(), _map.getZoomForExtent( ext ) - 1);
		}
	}
	
	public boolean actionPerformed(Event evt) {
		if(evt.getType().compareTo("addlayer") == 0) {
			Layer layer = (Layer)evt.getObject();
			// Feature events from the new layer keep the announced count current.
			if((layer != null) && (layer instanceof Vector)) {
				layer.getEvents().register(this, "addfeature");
				layer.getEvents().register(this, "removefeature");
				getEvents().trigger( new Event("changenumfeatures", Integer.valueOf(getNumFeaturesInMap())));
			}
		}
		if(evt.getType().compareTo("removelayer") == 0) {
			Layer layer = (Layer)evt.getObject();
			if((layer != null) && (layer instanceof Vector)) {
				// Layer indices may shift after a removal; if the stored pair no longer resolves,
				// the next selectable feature is chosen and the count is announced.
				if(getSelectedFeature() == null) {
					selectNextFeature();
					getEvents().trigger( new Event("changenumfeatures", Integer.valueOf(getNumFeaturesInMap())));
				}
			}
		}
		if(evt.getType().compareTo("addfeature") == 0) {
			getEvents().trigger( new Event("changenumfeatures", Integer.valueOf(getNumFeaturesInMap())));
		}
		if(evt.getType().compareTo("removefeature") == 0) {
			// When the stored indices no longer resolve to a feature, the selection moves on to
			// the next selectable one.
			if(getSelectedFeature() == null) {
				selectNextFeature();
			}
			getEvents().trigger( new Event("changenumfeatures", Integer.valueOf(getNumFeaturesInMap())));
		}

		
		return false;
	}
	
	@Override
    public void activate() {
        super.activate();
        // Restores the remembered selection, which deactivate unselected without clearing the
        // indices.
        selectCurrentFeature();
        if( (_map != null) &&  (_map.getPanel() != null) ){
        	_map.getPanel().addTouchListener(_handler);
        	// The overlay panel gets the same listener so taps over it are seen too.
        	if( (_map.getGoogleView() != null) && (_map.getGoogleView().getOverlayPanel() != null) ) {
        		_map.getGoogleView().getOverlayPanel().addTouchListener(_handler);
        	}
        }
    }
	
	public boolean areFeaturesOutOfExtentSelectables() {
		return _areFeaturesOutOfExtentSelectables;
	}
	
	public void centerInFeaturesOutOfExtentWhenSelected(boolean value) {
		_centerInFeaturesOutOfExtentWhenSelected = value;
	}
	
	public boolean centerInFeaturesOutOfExtentWhenSelected() {
		return _centerInFeaturesOutOfExtentWhenSelected;
	}
	
	@Override
    public void deactivate(){
        // Unselects but keeps both indices, so a later activate reselects the same feature.
        unselectCurrentFeature();
        if( (_map != null) &&  (_map.getPanel() != null) ){
        	_map.getPanel().removeTouchListener(_handler);
        	if( (_map.getGoogleView() != null) && (_map.getGoogleView().getOverlayPanel() != null) ) {
        		_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
        	}
        }
        super.deactivate();
    }
	
	public int getClickTolerance() {
		return _clickTolerance;
	}

	/**
	 * Only Vector layers contribute; other layers count as zero.
	 */
	public int getNumFeaturesInMap() {
		int ret = 0;
		int numLayers = _map.getNumLayers();
	
		for(int i=0; i<numLayers; i++) {
			Layer layer = _map.getLayer(i);
			if((layer != null) && (layer instanceof Vector)) {
				ret += ((Vector) layer).getNumFeatures();
			}
		}
		
		return ret;
	}
	
	public Feature getSelectedFeature() {
		Feature ret = null;
		Layer layer = _map.getLayer(_selectedLayerIndex);
		if( (layer != null) && (layer instanceof Vector) ) {
			ret = ((Vector)layer).getFeature(_selectedFeatureIndex);
		}
		
		return ret;
	}
	
	public boolean selectCurrentFeature() {
		boolean ret = false;
		
		Feature feature = getSelectedFeature();
		if(feature != null) {
			ret = true;
			
			feature.select();
		}
		
		return ret;
	}
	
	/**
	 * Uses the same wrapping scan as selectNextFeature, but stops only on a feature that passes
	 * the navigation rules and whose id equals id.
	 */
	public boolean selectFeatureById(String id) {
		boolean ret = false;
		
		int numLayers = _map.getNumLayers();
		// An out-of-range layer index, as after a failed search, restarts at layer 0; otherwise
		// the current feature is unselected before searching.
		if((_selectedLayerIndex < 0) || (_selectedLayerIndex >= numLayers)) {
			_selectedLayerIndex = 0;
		} else {
			Feature feature = getSelectedFeature();
			if(feature != null) {
				feature.unselect();
			}
		}
		
		Layer layer = null;
		// Up to numLayers+1 passes, so the start layer is seen twice: first after the current
		// feature, then from its start after wrapping. With 3 layers and a selection at layer 1,
		// feature 4, it scans layer 1 from 5, then layers 2 and 0, then layer 1 from 0.
		for(int k=0; (k<(numLayers+1)) && !ret; ) {
			layer = _map.getLayer(_selectedLayerIndex);
			if((layer != null) && (layer instanceof Vector)) {
				while((_selectedFeatureIndex + 1 < ((Vector)layer).getNumFeatures()) && !ret) {
					_selectedFeatureIndex++;
					// A feature passes if out-of-extent features are allowed, or if its geometry
					// intersects or lies inside the map extent.
					boolean rightExtent = _areFeaturesOutOfExtentSelectables
										|| (((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry().intersects((_map.getExtent()))
										|| (_map.getExtent().contains(((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry())));
					Feature feature = ((Vector)layer).getFeature(_selectedFeatureIndex);
					boolean selectable = rightExtent && feature.getSelectable()	&& feature.getNavigable();
					if(selectable && feature.getId().compareTo(id) == 0) {
						ret = true;
					} else {
						ret = false;
					}
				}
			}
			
			if(!ret) {
				// Moves to the next layer modulo the count (-1 with no layers) and resets the
				// feature index, so the next layer is scanned from 0.
				_selectedLayerIndex = (numLayers > 0) ? (_selectedLayerIndex+1)%numLayers : -1;
				k++;
				_selectedFeatureIndex = -1;
			}
		}
		
		
		// After a failed search both indices are -1, so nothing is selected and the next call
		// restarts at layer 0.
		if(!ret) {
			_selectedFeatureIndex = -1;
			_selectedLayerIndex = -1;
		} else {
			// layer still refers to the layer in which the loop found the match.
			_selectFeature(((Vector) layer).getFeature(_selectedFeatureIndex));
		}

		return ret;
	}
	
	/**
	 * Returns false and clears both indices when no feature passes the selectable, navigable and
	 * extent rules.
	 */
	public boolean selectNextFeature() {
		boolean ret = false;
		int numLayers = _map.getNumLayers();
		if((_selectedLayerIndex < 0) || (_selectedLayerIndex >= numLayers)) {
			_selectedLayerIndex = 0;
		} else {
			Feature feature = getSelectedFeature();
			if(feature != null) {
				feature.unselect();
			}
		}
		
		Layer layer = null;
		for(int k=0; (k<(numLayers+1)) && !ret; ) {
			layer = _map.getLayer(_selectedLayerIndex);
			if((layer != null) && (layer instanceof Vector)) {
				while((_selectedFeatureIndex + 1 < ((Vector)layer).getNumFeatures()) && !ret) {
					_selectedFeatureIndex++;
					boolean rightExtent = _areFeaturesOutOfExtentSelectables
										|| (((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry().intersects((_map.getExtent()))
										|| (_map.getExtent().contains(((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry())));
					if(rightExtent && ((Vector)layer).getFeature(_selectedFeatureIndex).getSelectable()
							&& ((Vector)layer).getFeature(_selectedFeatureIndex).getNavigable()) {
						ret = true;
					} else {
						ret = false;
					}
				}
			}
			
			if(!ret) {
				_selectedLayerIndex = (numLayers > 0) ? (_selectedLayerIndex+1)%numLayers : -1;
				k++;
				_selectedFeatureIndex = -1;
			}
		}
		
		
		if(!ret) {
			_selectedFeatureIndex = -1;
			_selectedLayerIndex = -1;
		} else {
			_selectFeature(((Vector) layer).getFeature(_selectedFeatureIndex));
		}

		return ret;
	}

	public boolean selectPreviousFeature() {
		boolean ret = false;
		int numLayers = _map.getNumLayers();
		// With the feature index at -1 the first pass scans nothing, so the last layer is reached
		// again on the final wrapping pass.
		if((_selectedLayerIndex < 0) || (_selectedLayerIndex >= numLayers)) {
			_selectedLayerIndex = numLayers - 1;
		} else {
			Feature feature = getSelectedFeature();
			if(feature != null) {
				feature.unselect();
			}
		}
		
		Layer layer = _map.getLayer(_selectedLayerIndex);
		for(int k=0; (k<(numLayers+1)) && !ret; ) {
			if((layer != null) && (layer instanceof Vector)) {
				// Decrements before testing, so starting from a layer's feature count covers its
				// features from last to first.
				while(_selectedFeatureIndex - 1 >= 0 && !ret) {
					_selectedFeatureIndex--;
					boolean rightExtent = _areFeaturesOutOfExtentSelectables
										|| (((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry().intersects((_map.getExtent()))
										|| (_map.getExtent().contains(((Vector)layer).getFeature(_selectedFeatureIndex).getGeometry())));
					if(rightExtent && ((Vector)layer).getFeature(_selectedFeatureIndex).getSelectable()
							&& ((Vector)layer).getFeature(_selectedFeatureIndex).getNavigable()) {
						ret = true;
					} else {
						ret = false;
					}
				}
			}
			
			if(!ret) {
				// Adding numLayers keeps the modulo non-negative: from layer 0 of 3, (0+3-1)%3 =
				// 2.
				_selectedLayerIndex = (numLayers > 0) ? (_selectedLayerIndex+numLayers-1)%numLayers : -1;
				k++;
				layer = _map.getLayer(_selectedLayerIndex);
				// Setting the index one past the end makes the next decrement land on the final
				// feature; other layer types keep the old index but are skipped.
				if(layer instanceof Vector) {
					_selectedFeatureIndex = ((Vector)layer).getNumFeatures();
				}
			}
		}
		
		if(!ret) {
			_selectedFeatureIndex = -1;
			_selectedLayerIndex = -1;
		} else {
			_selectFeature(((Vector) layer).getFeature(_selectedFeatureIndex));
		}

		return ret;
	}
	
	public void setClickTolerance(int tolerance) {
		_clickTolerance = tolerance;
	}
	
	public void setFeaturesOutOfExtentSelectables(boolean value) {
		_areFeaturesOutOfExtentSelectables = value;
	}
	
    @Override
    public void setMap(Map map){
    	super.setMap(map);
    	// Existing vector layers are registered for feature events as well; the count is announced
    	// only if at least one of them holds features.
    	_map.getEvents().register(this, "addlayer");
    	_map.getEvents().register(this, "removelayer");
    	boolean trigger = false;
    	int numLayers = _map.getNumLayers();
    	for(int i=0; i<numLayers; i++) {
    		Layer layer = _map.getLayer(i);
    		if((layer != null) && (layer instanceof Vector)) {
    			layer.getEvents().register(this, "addfeature");
    			layer.getEvents().register(this, "removefeature");
    			trigger = trigger || (((Vector)layer).getNumFeatures() > 0);
    		}
    	}
    	
    	if(trigger) {
    		getEvents().trigger( new Event("changenumfeatures", Integer.valueOf(getNumFeaturesInMap())));
    	}
    }
	
	/**
	 * Returns true only when a feature was found; the indices are kept.
	 */
	public boolean unselectCurrentFeature() {
		boolean ret = false;
		
		Feature feature = getSelectedFeature();
		if(feature != null) {
			ret = true;
			
			feature.unselect();
		}
		
		return ret;
	}

}
