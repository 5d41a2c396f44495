package es.valnerix.apparca.mapviewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.Vector.StyleHandler;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

/**
 * <p>
 * Element which shows icon on map and tip when it was clicked.
 *
 */
public class MapTipOverlay {
	
	Context context;
	MapOverlayManager facade;
	String layerName;
	Vector layer;
	Feature feature;
	Map map;
	/**
	 * Read by initialize only when it creates the layer, so constructors must set it before
	 * calling initialize.
	 */
	SelectExcludingFeatures selectFilter = null;
	protected String anchorPosition = "TOP";
	
	/**
	 * Icon in the map
	 */
	int iconResId;
	protected MapOverlayManager.FeatureIconFactory iconFactory;
	
	/**
	 * Create map tip an draw it on map.
	 * 
	 * @param facade have access to map
	 * @param layerName name of the layer in where point will be added
	 * @param iconId icon to be drawn in map
	 * @param layout layout of map tip
	 */
	public MapTipOverlay(Context context, MapOverlayManager facade, String layerName, int iconId, int layout, OnClickListener tipClickListener) {
		this.initialize(context, facade, layerName, iconId, layout, tipClickListener, null);
	}
	
	/**
	 * Create map tip an draw it on map.
	 * 
	 * @param facade have access to map
	 * @param layerName name of the layer in where point will be added
	 * @param iconId icon to be drawn in map
	 * @param layout layout of map tip
	 * @param tipClickListener listener for map tip content click
	 * @param styleHandler layer style
	 */
	public MapTipOverlay(Context context, MapOverlayManager facade, String layerName, int iconId, int layout, OnClickListener tipClickListener, StyleHandler styleHandler) {
		this.initialize(context, facade, layerName, iconId, layout, tipClickListener, styleHandler);
	}
	
	/**
	 * Create map tip an draw it on map.
	 * 
	 * @param facade have access to map
	 * @param layerName name of the layer in where point will be added
	 * @param iconId icon to be drawn in map
	 * @param layout layout of map tip
	 * @param tipClickListener listener for map tip content click
	 * @param selectFilter strategy for selecting only one feature at a time
	 */
	public MapTipOverlay(Context context, MapOverlayManager facade, String layerName, int iconId, int layout, OnClickListener tipClickListener, SelectExcludingFeatures selectFilter) {
		// Must be assigned before initialize, which adds it as a layer strategy.
		this.selectFilter = selectFilter;
		this.initialize(context, facade, layerName, iconId, layout, tipClickListener, null);
	}
	
	/**
	 * Create map tip an draw it on map.
	 * 
	 * @param facade have access to map
	 * @param layerName name of the layer in where point will be added
	 * @param iconId icon to be drawn in map
	 * @param layout layout of map tip
	 * @param tipClickListener listener for map tip content click
	 * @param selectFilter strategy for selecting only one feature at a time
	 * @param styleHandler layer style
	 */
	public MapTipOverlay(Context context, MapOverlayManager facade, String layerName, int iconId, int layout, OnClickListener tipClickListener, SelectExcludingFeatures selectFilter, StyleHandler styleHandler) {
		this.selectFilter = selectFilter;
		this.initialize(context, facade, layerName, iconId, layout, tipClickListener, styleHandler);
	}
	
	/**
	 * Move map tip location maintaining content
	 * @param projection of the new point
	 */
	public void setLocation(double newLon, double newLat, String projection) {
		// A hidden or uninitialized tip ignores moves.
		if (this.isVisible()) {
			feature.setGeometry(new Point(newLon, newLat, projection));
		}
	}
	
	/**
	 * Get map tip location
	 * @return location
	 */
	public Point getLocation() {
		if (this.isVisible()) {
			return (Point) feature.getGeometry();
		}
		return null;
	}
	
	/**
	 * Show map tip in layer
	 */
	public void showMapTip() {
		// showMapTip, updateMapTip and clearMapTip do nothing when initialize ended early.
		if (feature != null) {
			feature.showMaptip();
		}
	}
	
	/**
	 * Update map tip when content is changed.
	 */
	public void updateMapTip() {
		if (feature != null) {
			feature.updateMaptip();
		}
	}
	
	/**
	 * Remove map tip and clear its content
	 */
	public void clearMapTip() {
		if (feature != null) {
			feature.destroyMapTip();
			// Afterwards the feature has no tip content or offset until setTipContent is called
			// again.
			feature.setMapTipContent(null);
			feature.setMapTipOffset(null);
		}
	}
	
	/**
	 * Remove map tip and take the feature off its layer
	 */
	public void remove() {
		if (feature != null) {
			// Captured so the posted removal still targets this feature.
			final Feature removed = feature;
			feature.destroyMapTip();
			// The feature field is kept, so isVisible reports false from here on.
			feature.setVisibility(false);
			// after the hide its map tip may have posted, which still reads the feature's layer
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// This runs on the main looper after work already queued there, such as what
					// the hide may have posted.
					layer.removeFeature(removed);
					refreshLayer();
				}
			});
		}
	}
	
	/**
	 * Get point by geometry with name geometryName
	 * @param geometryName name of the geometry
	 * @return point geometry
	 */
	public Point getGeometryPoint(String geometryName) {
		Point point = null;
		
		// Null, empty or blank names return null without touching the feature.
		if (geometryName != null && geometryName.trim().length() != 0) {
			if (this.isVisible()) {
				point = (Point)feature.getGeometry(geometryName);
			}
		}
		
		return point;
	}
	
	/**
	 * Get layer of map tip
	 */
	public Vector getLayer() {
		return this.layer;
	}
	
	/**
	 * Get layer of map tip name.
	 */
	public String getLayerName() {
		return this.layerName;
	}
	
	/**
	 * Check is map tip is visible.
	 */
	public boolean isVisible() {
		if (feature != null) {
			return feature.getVisibility();
		}
		return false;
	}
	
	/**
	 * Makes map tip visible or not.
	 */
	public void setVisible(boolean visible) {
		if (feature != null) {
			// Hide when changing visibility
			if (feature.getVisibility() != visible) {
				// The open tip is hidden first so it does not stay on screen across the visibility
				// change.
				feature.hideMaptip();
				feature.setVisibility(visible);
			}
			
			// Showing a feature also shows its layer, but hiding one never hides the layer.
			if (visible && !layer.getVisibility()) {
				layer.setVisibility(visible);
			}
		}
	}
	
	/**
	 * Refresh the overlay layer.
	 */
	public void refreshLayer() {
		if (this.layer != null) {
			this.layer.refresh();
		}
	}
	
	/**
	 * Creates and set content of this map tip.
	 * 
	 * @param listener on map tip click 
	 */
	public void showContent(int layout, OnClickListener listener) {
		this.setTipContent(layout, new Integer[]{2,0,0,0}, new Boolean[]{null, null, null, null, true}, listener);
	}
	
	/**
	 * Creates and set content of this map tip.
	 * 
	 * @param offset map tip offset
	 * @param corners map tip corners
	 * @param listener on map tip click
	 */
	public void setTipContent(int layout, Integer[] offset, Boolean[] corners, OnClickListener listener) {
		// Requires initialize to have created the feature.
		feature.setTouchable(true);
		
		View tipContent = View.inflate(context, layout, null);
		
        if (listener != null) {
	        // Add onClick listener
    		tipContent.setTag(this.feature);
			tipContent.setClickable(true);
			tipContent.setOnClickListener(listener);
        }
        
		feature.setMapTipContent(tipContent, corners);
		feature.setMapTipOffset(offset);
	}

	
	/**
	 * Change icon in map 
	 */
	public void setIcon(int drawableResId) {
		this.setIconImage(drawableResId, true);
	}
	
	/**
	 * Change icon in map 
	 */
	public void setIconImage(int iconResId, boolean refreshLayer) {
		// A repeated id is a no-op. The iconResId field starts at 0, so an iconId of 0 never
		// builds a marker. Without refreshLayer only the stored id changes, and the icon factory
		// reports it while the feature keeps its old icon.
		if (this.iconResId != iconResId) {
			this.iconResId = iconResId;
			
			if (refreshLayer) {
		        // The same marker serves both the normal and the selected icon, anchored at its
		        // top.
		        final Marker marker = new Marker(BitmapFactory.decodeResource(context.getResources(), iconResId));
		        marker.setTopGravityPoint();
		        feature.setIconImage(marker);
		        feature.setSelectedIconImage(marker);
			}
		}
	}
	
	/**
	 * Get icon factory returning this overlay's icon and anchor position
	 */
	public MapOverlayManager.FeatureIconFactory getIconFactory() {
		// Built once, it reads iconResId and anchorPosition on each call, so later changes show
		// through.
		if (iconFactory == null) {
			iconFactory = new MapOverlayManager.FeatureIconFactory() {			
				@Override
				public int getIconResource(String locationName, boolean isSelected) {
					return iconResId;
				}
	
				@Override
				public String getMarkerPosition(String locationName, boolean isSelected) {
					return anchorPosition;
				}
			};
		}
		
		return iconFactory;
	}
	
	/**
	 * Common initialization for all constructors.
	 */
	protected void initialize(Context context, MapOverlayManager facade, String layerName, int iconId, int layout, OnClickListener tipClickListener, StyleHandler styleHandler) {
		this.context = context;
		this.facade = facade;
		this.layerName = layerName;
		
		// Check that facade & map are instantiated
		if (facade == null) {
			// An early return leaves map, layer and feature null.
			return;
		}
		
		Facade mapFacade = facade.getMapFacade();
		if (mapFacade == null) {
			return;
		}
		
		map = mapFacade.getMap();
		if (map != null) {
			// Check for existing layer or create new one
			Layer tempLayer = map.getLayerByName(this.layerName);
			
			// An existing layer with this name is reused as a Vector and keeps its own strategy
			// and style, so selectFilter and styleHandler only apply to a new layer.
			if (tempLayer != null) {
				// Existing layer
				this.layer = (Vector) tempLayer;
			} else {
				// Create new layer
				this.layer = new Vector(this.layerName);
				map.addLayer(this.layer);
				
				if (selectFilter != null) {
					layer.addStrategy(selectFilter);
					layer.setUnselectFeaturesOnMapClick(true);
				}
				
				if (styleHandler != null) {
					//Assing style handler for the layer (optional)
					layer.setStyleHandler(styleHandler);
				}
			}
	    
	        // Create feature and set non selectable property
	        feature = new Feature(null) {

				@Override
				public void changeProjection(String newProjection) {
					// avoid exception when _geometry is not yet created
					if(_geometry != null) {
						_geometry.changeProjection(newProjection);
						if (_labelPosition != null) {
							_labelPosition.changeProjection(newProjection);
						}
					}
				}
	        };
	        // The feature cannot be selected; only its tip content reacts to clicks.
	        feature.setSelectable(false);
	        
            // Set icon
	        this.setIconImage(iconId, true);
	        
	        // Add to layer
	        layer.addFeature(feature);
	        
	        // Set tip content listener
	        this.showContent(layout, tipClickListener);
		}
}

}
