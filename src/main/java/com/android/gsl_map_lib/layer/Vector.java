/*
 * Holds the map features of one layer, draws them on a canvas in a fixed stacking order, styles
 * them from attribute values, and tracks their map tips, an icon cache and background work.
 * Features come in through addFeature or the loadData overloads, which can first parse raw input
 * with the configured Format. Styling, map assignment, reprojection and unselection run in
 * VectorAsyncTask instances, whose before, done and cancel handlers add and remove the task in
 * mTasks; most of them end by refreshing the map. Every draw overload runs the optional
 * StyleHandler first, then paints geometry and finally labels. Zoom and view events reach
 * actionPerformed, which updates each feature's active styles and hides or shows the layer against
 * its scale limit.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ActionListener so that map events such as zoom and view changes can be handed to
 * actionPerformed; every constructor calls init, which sets the layer type string.
 */
public class Vector extends Layer implements ActionListener{

	public interface StyleHandler{
		public void changeStyleForNewResolution(Vector layer, int pointStyleChange, int lineStyleChange);
		public int checkLineStyleChangeForNewResolution(Vector layer);
		public int checkPointStyleChangeForNewResolution(Vector layer);
	}
	
	/**
	 * Features in insertion order. This order sets the paint order inside each stacking group of
	 * the draw methods and is the index space used by getFeature. onBeforeRemove sets it to null.
	 */
	protected ArrayList<Feature> _featureList = new ArrayList<Feature>();
	/**
	 * Parser used by the Object-taking loadData overloads; while it is null those overloads return
	 * false without reading anything.
	 */
	protected Format _format = null;
	/**
	 * When true, loadData builds the union of the bounds of the features it adds and moves the map
	 * to show that union.
	 */
	protected boolean _centerInNewAddedData = false;
	/**
	 * Stored and returned only; the touch test in isTouchingAnotherFeature does not read it.
	 */
	protected int _touchingTolerance = 0;
	/**
	 * Map tips attached to features of this layer. display(false) and onBeforeRemove empty it by
	 * destroying each tip.
	 */
	protected ArrayList<MapTip> _mapTipList = new ArrayList<MapTip>();
	/**
	 * Count of shown map tips, raised by addShowingMapTip and lowered by removeShowingMapTip,
	 * which never takes it below zero.
	 */
	protected int _ShowingMapTipCount = 0;
	protected boolean _destroyMapTipOnClose = false;
	/**
	 * Last value applied by setUnselectFeaturesOnMapClick; features receive the new value only
	 * when it differs from this one.
	 */
	protected boolean _unselectFeaturesOnMapClick = false;
	protected boolean _touchingEnabled = true;
	/**
	 * Cache of decoded icon bitmaps keyed by drawable resource id. Features that share a resource
	 * share one Bitmap instead of decoding it again. containsIcon, containsIconId and getIcon read
	 * it, and onBeforeRemove sets it to null.
	 */
	protected HashMap<Integer, Bitmap> _iconList = new HashMap<Integer, Bitmap>();
	
	// Flag para deshabilitar/habilitar el showmaptip
	protected boolean _showMaptipEnabled = true;
	
	// Habilitar/deshabilitar la capacidad de selección
	protected boolean _selectionEnabled = true;
	
	// Lo podemos para limitar el uso de memoria
	protected boolean _recicleMarkerBitmapsOnDelete = false;
	
	// Handler para gestionar el cambio de estilo de los elementos de la capa en funcion de la resolucion 
	StyleHandler _styleHandler;
	
	/**
	 * When true, the done step of the zoom-change task started in actionPerformed refreshes the
	 * map.
	 */
	protected boolean _mRefreshOnZoomChange = false;
	/**
	 * Works together with the draw argument of the same meaning: only when both are true is label
	 * placement sent to a background task instead of drawing labels in the same pass.
	 */
	protected boolean _computeLabelOrientation = false;
	
	/**
	 * Tasks started by this layer that have not yet finished or been cancelled. registerTask
	 * creates the list on first use, and clearPendingTasks empties it and sets it to null.
	 */
	protected List<VectorAsyncTask> mTasks;
	
	
	/**
	 * Builds a layer with no scale limit, so actionPerformed never hides it because of scale.
	 */
	public Vector(){
		init();
		_visibilityScaleLimited = false;
	}
	
	/**
	 * Marks the layer as scale-limited and stores the limit. actionPerformed then compares the map
	 * scale with getScaleLimit() on zoom and view events.
	 */
	public Vector(double maxVisibleScale){
		init();
		
		_visibilityScaleLimited = true;
		_maxVisibleScale = maxVisibleScale;
	}


	/**
	 * Named layer; the scale-limit flag is left as the base class sets it.
	 */
	public Vector(String name){
		
		super(name);
		
		init();
		

	}
	
	public Vector(String name, double maxVisibleScale){
		
		super(name);
		
		init();
		
		_visibilityScaleLimited = true;
		_maxVisibleScale = maxVisibleScale;

	}
	
	
	/**
	 * Copies the attribute named by property into the feature label. A null feature, property or
	 * attribute leaves the label unchanged, and an attribute that is not a String makes the cast
	 * throw.
	 */
	protected void _setFeatureLabel(Feature feature, String property){
		
		if( (feature != null) && (property != null) ){
			
			if (feature.getAttributeValue(property) != null){
				
				feature.setLabel((String)feature.getAttributeValue(property));
				
			}
				
		}
		
	}
	
	
	/**
	 * Sets navigability from the attribute. It is true only for Boolean true or for a String that
	 * lowercases to "true", so "TRUE" gives true, while "yes", "1" or a missing attribute give
	 * false.
	 */
	protected void _setFeatureNavigable(Feature feature, String property){
		
		if( (feature != null) && (property != null) ){
				
				feature.setNavigable(
						(
								(feature.getAttributeValue(property) instanceof Boolean)
							&&
								((Boolean)feature.getAttributeValue(property))
						) || 
						(
								(feature.getAttributeValue(property) instanceof String)
							&& 
								(((String)feature.getAttributeValue(property)).toLowerCase().compareTo("true") == 0)
						)
				);
			
		}
		
	}
	
	
	
	/**
	 * Applies the same rule as _setFeatureNavigable to selectability; for example, the attribute
	 * "True" makes the feature selectable and Boolean false does not.
	 */
	protected void _setFeatureSelectable(Feature feature, String property){
		
		if( (feature != null) && (property != null) ){
			
			feature.setSelectable( (
										(feature.getAttributeValue(property) instanceof Boolean)
									&&
										((Boolean)feature.getAttributeValue(property))
								) || 
									(
										(feature.getAttributeValue(property) instanceof String)
									&& 
										(((String)feature.getAttributeValue(property)).toLowerCase().compareTo("true") == 0)
									)
			);
		}
		
	}
	
	
	/**
	 * Styles one feature from an attribute value: the position of that value in types picks the
	 * entry taken from every parallel list. Example: with types ["bus","tram"] and the attribute
	 * "tram", styleIx is 1, so imageList.get(1) becomes the icon and paintList.get(1) the paint. A
	 * value absent from types gives -1 and applies nothing. The feature needs a geometry and the
	 * layer an attached map, because resources are decoded through the map's context.
	 */
	protected void _setFeatureStyle( Feature feature, 
									 String property,
									 ArrayList<String> types, 
									 ArrayList<Integer> imageList,
									 ArrayList<Integer> selectedImageList, 
									 ArrayList<Paint>paintList, 
									 ArrayList<Paint>selectedPaintList ){
		
		// TODO: A futuro mirar para controlar zoom (minzoom, maxzoom)
		
		if (
				(feature.getGeometry() != null)
			&&
				(_map != null)
			&&
				(types != null)
		){
			
			// The attribute is cast to String, so a value of another type throws
			// ClassCastException out of this method.
			String valuePropery = (String)feature.getAttributeValue(property);
			
			if (valuePropery != null){
					
				int styleIx = types.indexOf(valuePropery);

				// Icons are set only on Point geometries, and only when the index falls inside
				// imageList.
				if (	(imageList != null)
					&&	(styleIx >= 0) 
					&&	(styleIx < imageList.size())
					&&	(feature.getGeometry() instanceof Point)	
				){
						
					Marker featureMarker; 
					
					// Reuses the cached Bitmap for this resource id; a new Marker is still built
					// for each feature around the shared bitmap.
					if (_iconList.containsKey(imageList.get(styleIx))){
						
						
						featureMarker = new Marker( _iconList.get(imageList.get(styleIx)) );
						
					} 
					else{
	
						// First use of this resource id: it is decoded once and cached, so later
						// features of the same type skip decoding.
						Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), imageList.get(styleIx));
						
						featureMarker = new Marker( src ); 
						
						_iconList.put(imageList.get(styleIx), src);
						
					}
					
					
					feature.setIconImage(featureMarker);
					
					// The selected-icon list is optional and may be shorter than imageList; an
					// index outside it just leaves the feature without a selected icon.
					if (	(selectedImageList != null) 
						&&	(styleIx >= 0) 
						&&	(styleIx < selectedImageList.size())
					){
	
						Marker selectedFeatureMarker; 
						
						if (_iconList.containsKey(selectedImageList.get(styleIx))){
							
							selectedFeatureMarker = new Marker( _iconList.get(selectedImageList.get(styleIx)) );
							
						} 
						else{
		
							Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), selectedImageList.get(styleIx));
							
							selectedFeatureMarker = new Marker( src ); 
							
							_iconList.put(selectedImageList.get(styleIx), src);
							
						}
						
						feature.setSelectedIconImage(selectedFeatureMarker);
					
					}

				}
				// Estilo a paint
				if (	(paintList != null)
					&&	(styleIx >= 0) 
					&&	(styleIx < paintList.size())
				){
					
					// The paint is appended to the feature's style list and then made active by
					// index. The last index is used because the new style was just added at the
					// end.
					feature.addStyle(paintList.get(styleIx));
					feature.selectStyle(feature.getNumStyles()-1);
					
					if (	(selectedPaintList != null)
						&&	(styleIx >= 0) 
						&&	(styleIx < selectedPaintList.size())
					){
					
						// Adding the selected paint after the normal one gives it the next index,
						// which is then marked as the style used while the feature is selected.
						feature.addStyle(selectedPaintList.get(styleIx));
						feature.selectStyleWhenSelected(feature.getNumStyles()-1);
						
					}
					
				}

			}

		}
		
	}
	
	
	/**
	 * Does the same as the seven-argument version, and also applies the segment-drawing flag and
	 * segment style taken from the two arrays at the same index.
	 */
	protected void _setFeatureStyle( Feature feature, 
									 String property,
									 ArrayList<String> types, 
									 ArrayList<Integer> imageList,
									 ArrayList<Integer> selectedImageList, 
									 ArrayList<Paint>paintList, 
									 ArrayList<Paint>selectedPaintList,
									 boolean[] geometryDrawSegments,
									 Geometry.GeometrySegmentStyle[] geometryDrawStyle ){
		
		if (
				(feature.getGeometry() != null)
			&&
				(_map != null)
			&&
				(types != null)
		){
			
			String valuePropery = (String)feature.getAttributeValue(property);
			
			if (valuePropery != null){
					
				int styleIx = types.indexOf(valuePropery);

				if (	(imageList != null)
					&&	(styleIx >= 0) 
					&&	(styleIx < imageList.size())
					&&	(feature.getGeometry() instanceof Point)	
				){
						
					Marker featureMarker; 
					
					if (_iconList.containsKey(imageList.get(styleIx))){
						
						
						featureMarker = new Marker( _iconList.get(imageList.get(styleIx)) );
						
					} 
					else{
	
						Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), imageList.get(styleIx));
						
						featureMarker = new Marker( src ); 
						
						_iconList.put(imageList.get(styleIx), src);
						
					}
					
					
					feature.setIconImage(featureMarker);
					
					if (	(selectedImageList != null) 
						&&	(styleIx >= 0) 
						&&	(styleIx < selectedImageList.size())
					){
	
						Marker selectedFeatureMarker; 
						
						if (_iconList.containsKey(selectedImageList.get(styleIx))){
							
							selectedFeatureMarker = new Marker( _iconList.get(selectedImageList.get(styleIx)) );
							
						} 
						else{
		
							Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), selectedImageList.get(styleIx));
							
							selectedFeatureMarker = new Marker( src ); 
							
							_iconList.put(selectedImageList.get(styleIx), src);
							
						}
						
						feature.setSelectedIconImage(selectedFeatureMarker);
					
					}

				}
				// Estilo a paint
				if (	(paintList != null)
					&&	(styleIx >= 0) 
					&&	(styleIx < paintList.size())
				){
					
					feature.addStyle(paintList.get(styleIx));
					feature.selectStyle(feature.getNumStyles()-1);
					
					if (	(selectedPaintList != null)
						&&	(styleIx >= 0) 
						&&	(styleIx < selectedPaintList.size())
					){
					
						feature.addStyle(selectedPaintList.get(styleIx));
						feature.selectStyleWhenSelected(feature.getNumStyles()-1);
						
					}
					
				}

				// Applies the segment flag when the array has an entry at styleIx; for example,
				// with three entries and styleIx 2, geometryDrawSegments[2] is used.
				if (	(geometryDrawSegments != null)
					&&	(geometryDrawSegments.length > styleIx)
				){
					
					feature.getGeometry().setDrawSegments(geometryDrawSegments[styleIx]);
					
				}
				
				if (	(geometryDrawStyle != null)
					&&	(geometryDrawStyle.length > styleIx)
				){
					
					feature.getGeometry().setDrawSegmentsStyle(geometryDrawStyle[styleIx]);
					
				}
				
			}

		}
		
	}	
	
	
	/**
	 * Handles map events and always returns false. On zoomchangedin or zoomchangedout it starts a
	 * task in which each feature picks its active styles in the background for the scale and zoom
	 * read here. For a scale-limited layer, zoom and viewchanged events then hide the layer once
	 * the scale reaches the limit and show it again when the scale drops below. Example: with a
	 * limit of 25000, a scale of 30000 hides the layer and a later 20000 shows it. The map must be
	 * set, because its scale and zoom are read first.
	 */
	@Override
	public boolean actionPerformed(Event event) {
		
		// Metodo a redefinir para recoger eventos producidos por la propia capa o por el mapa
		
		double actualScale = getMap().getActualScale();
		// Both values are read before the task starts, so the background loop uses the scale and
		// zoom of the event that triggered it.
		int actualZoom = getMap().getZoomLvl();
	
		if (	(event.getType().compareTo("zoomchangedout") == 0)
			||	(event.getType().compareTo("zoomchangedin") == 0)
		){
			
			// The before step registers the task in mTasks on the UI thread so that
			// clearPendingTasks can cancel it; the done and cancel steps take it out again.
			new VectorAsyncTask(
				new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								registerTask((VectorAsyncTask)arg);
							}
						}
						
					}
				},
				new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						// Runs on the background thread and reads the feature count once before
						// the loop.
						int l = getNumFeatures();
						
						for (int i=0; i<l; i++){
							
							getFeature(i).setStylesActives(actualScale, actualZoom);
							
						}
						
					}
				},
				new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
						if (_mRefreshOnZoomChange){
							refresh();
						}
					}
				},
				new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
					}
				}
			).execute();
				
		}
		
		if(_visibilityScaleLimited){
			if (	(event.getType().compareTo("zoomchangedout") == 0)
				||	(event.getType().compareTo("zoomchangedin") == 0)
			){
				
				// isScaleLimitHidden guards each branch, so hideLayer is called only on a change
				// of state and not on every event.
				if(!isScaleLimitHidden() && actualScale >= getScaleLimit()){
					hideLayer(true);
				}else if(isScaleLimitHidden() && actualScale < getScaleLimit()){
					hideLayer(false);
				}
				
			} else if (event.getType().compareTo("viewchanged") == 0){
				
				if(!isScaleLimitHidden() && actualScale >= getScaleLimit()){
					hideLayer(true);
				}else if(isScaleLimitHidden() && actualScale < getScaleLimit()){
					hideLayer(false);
				}
				
			}
		}
		return false;
		
	}
	
	
	/**
	 * Gives the feature the layer's bitmap-recycling setting and a back reference to the layer,
	 * then fires an addfeature event carrying it. The setting is copied at this point, so a later
	 * setRecicleMarkerBitmapsOnDelete call does not reach features already added. Duplicates are
	 * not checked, so a feature added twice is drawn twice.
	 */
	public void addFeature(Feature feature){
		
		feature.setRecicleMarkerBitmapOnDelete(getRecicleMarkerBitmapsOnDelete());
		
		_featureList.add(feature);
		
		feature.setLayer(this);
		
		_events.trigger(new Event("addfeature", feature) );
		
	}
	
	
	/**
	 * Adds the features in list order through addFeature, so one addfeature event fires for each
	 * feature.
	 */
	public void addFeatures(List<Feature> features){
		
		for (Feature feature:features){
			
			addFeature(feature);
			
		}
		

	}

	
	/**
	 * Has no duplicate check; the same tip added twice is held twice.
	 */
	public void addMapTip(MapTip mapTip){
		
		_mapTipList.add(mapTip);
		
	}
	
	
	public void addShowingMapTip(){
		
		_ShowingMapTipCount++;
		
	}
	
	/**
	 * Attaches every feature to the given map; setMap runs this on a background thread.
	 */
	protected void assignFeatureListToMap(Map map){
		
		int l = _featureList.size();
		for (int i = 0; i < l; i++){
			
			_featureList.get(i).assignToMap(map);
			
		}
		
	}
	
	
	/**
	 * Asks each registered task to cancel but leaves it in mTasks; each task's cancel handler
	 * removes it later.
	 */
	protected void cancelPendingTasks(){
		
		if (mTasks !=null && !mTasks.isEmpty()){
			
			for(VectorAsyncTask task: mTasks){
				
				task.cancel(true);
				
			}
			
		}
		
	}
	
	
	/**
	 * Changes the projection in the base class first, then reprojects every feature in the
	 * background and refreshes the map when that finishes. A cancelled task skips the refresh.
	 */
	@Override
	public void changeProjection(final String newProjectionSRS){
		
		super.changeProjection(newProjectionSRS);
		
		new VectorAsyncTask(
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							registerTask((VectorAsyncTask)arg);
						}
					}
					
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					// Runs on the background thread; features are reprojected one at a time in
					// list order.
					int l = _featureList.size();
					for (int i = 0; i < l; i++){
						_featureList.get(i).changeProjection(newProjectionSRS);
					}
					
				}
				
				} , new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
						// The refresh waits until every feature has been reprojected, so the map
						// is redrawn once with all features in the new projection.
						refresh();
					}
				}, new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
					}
				}
			).execute();
		
	}
	
	
	/**
	 * Runs the style handler if one is set. Java evaluates arguments left to right, so the point
	 * check runs before the line check, and both run before the change call.
	 */
	protected void checkStyleHandler(){

		
		if (_styleHandler != null){
			_styleHandler.changeStyleForNewResolution(  this, 
														_styleHandler.checkPointStyleChangeForNewResolution(this), 
														_styleHandler.checkLineStyleChangeForNewResolution(this)  );
		}


	}
	
	/**
	 * Clears the cached bounds of each feature geometry so they are computed again, skipping null
	 * features and null geometries.
	 */
	public void clearFeatureBounds(){
		
		if(_featureList != null && !_featureList.isEmpty()){
			for (Feature feature : _featureList) {
				if(feature != null){
					if(feature.getGeometry() != null){
						feature.getGeometry().clearBounds();
					}
				}
			}
		}
	}
	
	
	/**
	 * Only empties the list: features get no removefeature event and are not detached from the
	 * map, unlike with removeFeature.
	 */
	public void clearFeatureList(){
		
		_featureList.clear();
		
	}
	
	
	/**
	 * Copies the list, empties mTasks and sets it to null, then cancels from the copy. With mTasks
	 * null, the removeTask calls made by cancel handlers do nothing, and the next registerTask
	 * starts a new list.
	 */
	protected void clearPendingTasks(){
		
		if (mTasks !=null && !mTasks.isEmpty()){
			
			List<VectorAsyncTask> aux = new ArrayList<VectorAsyncTask>(mTasks);
			
			mTasks.clear();
			mTasks = null;
			
			for(VectorAsyncTask task: aux){
				
				task.cancel(true);
				
			}
			
		}
		
	}
	
	/**
	 * Chequea si la capa contiene el icono dado
	 */
	public boolean containsIcon (  Bitmap id ){
		
		// Searches the cached bitmaps by value, which scans the whole map; a null argument returns
		// false without searching.
		boolean contains = false;
		
		if (id != null){
			
			contains = _iconList.containsValue(id);
			
		}
		
		return contains;
		
	}
	
	
	/**
	 * Tells whether a bitmap has been cached for this drawable resource id.
	 */
	public boolean containsIconId (  int id ){
		
		boolean contains = _iconList.containsKey(id);
		
		return contains;
		
	}
	
	
	/**
	 * Calls the base display first. On hide it destroys every map tip, starts a background task
	 * that unselects all features, and disables touching; on show it only re-enables touching, so
	 * tips and selections are not restored.
	 */
	@Override
	public void display (boolean v){
		
		// En caso de poner la capa como no visible, hay que hacer varias cosas adicionales
		
		super.display(v);
		
		if (!v){
			
			// Eliminar los popup de la capa
			
			if (_mapTipList.size() > 0){
				
				// The loop ends only once the list is empty, so it depends on each destroyMapTip
				// call taking its tip out of _mapTipList; the clear afterwards is a final reset.
				while (_mapTipList.size()!=0){
					
					_mapTipList.get(0).getFeature().destroyMapTip();
					
				}
				
			}
			
			_mapTipList.clear();
			
			// Ademas hay que eliminar todos los puntos seleccionados
			// y deshabilitar el touching
			unselectFeatures();
			enableTouching(false);
			
		}
		else{
			
			enableTouching(true);
			
		}
		
	}

	/**
	 * Draws at pixel offsets. Unselected non-point features are painted during the scan; selected
	 * non-points, unselected points and selected points are buffered and painted afterwards in
	 * that order. Points therefore sit above lines and areas, and selected features above
	 * unselected ones of the same kind. Labels come last, over all geometry. Every feature must
	 * have a geometry, because its class is read.
	 */
	@Override
	public void draw (Canvas canvas, int left, int top){
		
		super.draw(canvas, left, top);
		
		// Nothing is drawn unless the layer is visible and in range; the base draw above runs
		// either way.
		if (_visibility && inRange){
			
			checkStyleHandler();
			
			ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>(); 
			// The map's maximum pan extent is passed to each feature draw call.
			final Extent mapExtent = _map.getMaxPanExtent();
			
			int featuresSize = _featureList.size();
			
			for (int i = 0; i< featuresSize; i++){
				
				// The kind is decided by the simple class name, so only a class named exactly
				// Point counts as a point; a subclass with another name is drawn in the first
				// pass.
				String geometryType = _featureList.get(i).getGeometry().getClass().getSimpleName();
				
				if (!_featureList.get(i).isSelected()){			
					
					if (geometryType.compareTo("Point") == 0){
						NOTselectedPointFeatures.add(_featureList.get(i));
					}
					else{
						
						_featureList.get(i).draw(canvas, left, top, mapExtent);
						
					}
				
				}
				else{
					
					if (geometryType.compareTo("Point") == 0){
						selectedPointFeatures.add(_featureList.get(i));
					}
					else{
						
						// Sacamos en una lista los features seleccionados 
						// de geometria distinta a punto
						selectedNoPointFeatures.add(_featureList.get(i));
						
					}
					
				}
				
			}
			
			for (Feature feature:selectedNoPointFeatures){
				
				feature.draw(canvas, left, top, mapExtent);
				
			}
			
			for (Feature feature:NOTselectedPointFeatures){
				
				feature.draw(canvas, left, top, mapExtent);
			}
			
			for (Feature feature:selectedPointFeatures){
				
				feature.draw(canvas, left, top, mapExtent);
				
			}
			
			// The size is read again before the labels; the label of every feature is drawn,
			// selected or not.
			featuresSize = _featureList.size();
			for(int i =0; i < featuresSize; i++){
				
				_featureList.get(i).drawLabel(canvas, left, top, mapExtent);
				
			}
			
			selectedNoPointFeatures.clear();
			
			NOTselectedPointFeatures.clear();
			
			selectedPointFeatures.clear();
		
		}
		
	}
	
	/**
	 * Delegates with label orientation off, so labels are drawn in the same pass.
	 */
	@Override
	public void draw (Canvas canvas, int imageTop, int imageLeft, Matrix transformMatrix){
		draw(canvas, imageTop, imageLeft, transformMatrix, false);
	}
	
	/**
	 * Draws through the transform matrix or, when it is null, at the image offsets, with the same
	 * stacking order as the offset-only draw. Labelled features are gathered during the scan. When
	 * both computeFeatureLabelOrientation and _computeLabelOrientation are true, label positions
	 * and orientations are computed in a background task and no label is drawn in this pass;
	 * otherwise labels are drawn right away.
	 */
	public void draw (final Canvas canvas, final int imageTop, final int imageLeft, final Matrix transformMatrix, final boolean computeFeatureLabelOrientation){
		
		super.draw(canvas, imageTop, imageLeft);
		
		if (_visibility && inRange){
			
			checkStyleHandler();
			
			ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>();
			ArrayList<Feature> labelPointFeatures = new ArrayList<Feature>(); 
			final Extent mapExtent = _map.getMaxPanExtent();
			
			final int featuresSize = _featureList.size();
			
			for (int i = 0; i< featuresSize; i++){
		        
				
				// TODO: Habria que ver si se usa el estilo por posibles labels
				
				Feature feature = _featureList.get(i);
				
				String geometryType = feature.getGeometry().getClass().getSimpleName();
				
				// Labelled features are gathered before the selection split, so every one is
				// included whatever its selection state or geometry.
				if (feature.hasLabel()){
					labelPointFeatures.add(feature);
				}
				
				if (!feature.isSelected()){			
					
					if (geometryType.compareTo("Point") == 0){
						
						NOTselectedPointFeatures.add(_featureList.get(i));					
						
					}
					else{
						
						if (transformMatrix != null){
								
							feature.draw(canvas, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
				
				}
				else{
					
					if (geometryType.compareTo("Point") == 0){
						
						selectedPointFeatures.add(_featureList.get(i));
						
					}
					else{
						
						// Sacamos en una lista los features seleccionados 
						// de geometria distinta a punto
						selectedNoPointFeatures.add(_featureList.get(i));
						
					}
					
				}
				
			}
				
			for (Feature feature:selectedNoPointFeatures){
				
				if (transformMatrix != null){
					
					feature.draw(canvas, transformMatrix, mapExtent, computeFeatureLabelOrientation);
					
				}
				else{
				
					feature.draw(canvas, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
					
				}
				
			}
				
			selectedNoPointFeatures.clear();
				
			for (Feature feature:NOTselectedPointFeatures){
				
				if (transformMatrix != null){
					
					feature.draw(canvas, transformMatrix, mapExtent, computeFeatureLabelOrientation);
					
				}
				else{
				
					feature.draw(canvas, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
					
				}
				
			}
				
			for (Feature feature:selectedPointFeatures){
					
				if (transformMatrix != null){
					feature.draw(canvas, transformMatrix, mapExtent, computeFeatureLabelOrientation);
				}
				else{
					feature.draw(canvas, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
				}
					
			}				

			NOTselectedPointFeatures.clear();
			
			selectedPointFeatures.clear();
			
			if(!labelPointFeatures.isEmpty()){
					
				if(computeFeatureLabelOrientation && _computeLabelOrientation){
					
					// The Google map center and projection are read here on the UI thread before
					// the task starts. When the Google view is hidden, both are passed as null.
					final LatLng mapGoogleCenter;
					final Projection mapGoogleProjection;
					if(getMap().googleMapsViewVisible()){
						mapGoogleCenter = getMap().getGoogleView().getCenter();
						mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}else{
						mapGoogleCenter = null;
						mapGoogleProjection = null;
					}
					
					// This task has no before or cancel handler, so it never enters mTasks and
					// clearPendingTasks cannot cancel it. Its done handler only clears the
					// captured list.
					new VectorAsyncTask(
						null,
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								final int labelSize = labelPointFeatures.size();
								for (int j = 0; j < labelSize; j++) {
									labelPointFeatures.get(j).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, 
																				mapGoogleProjection, transformMatrix);
								}
								
							}
						},
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								// Dejar de mantener las referencias a los features
								labelPointFeatures.clear();
							}
						},
						null
					).execute();
						
				}else{
					// Synchronous path: each gathered label is drawn with the same
					// matrix-or-offset choice used for the features.
					final int labelSize = labelPointFeatures.size();
					for(int i =0; i < labelSize; i++){
						if (transformMatrix != null){
							labelPointFeatures.get(i).drawLabel(canvas, transformMatrix, mapExtent, computeFeatureLabelOrientation);
						}
						else{
							labelPointFeatures.get(i).drawLabel(canvas, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
						}
					}
					
					labelPointFeatures.clear();
				}
			}
			
		}
		
	}
	
	
	/**
	 * Draws a subset chosen by the two flags. resizable alone draws only features whose
	 * isResizable is true; none alone draws only those whose isResizable is false; both true draws
	 * nothing; both false falls back to draw(canvas, left, top). The style handler runs whenever
	 * the layer is visible and in range.
	 */
	@Override
	public void draw (Canvas canvas, int left, int top, boolean resizable, boolean none, Matrix transformMatrix){
		
		if (_visibility && inRange){

			checkStyleHandler();
			
			
			if (!(resizable && none)){
			
				if(resizable){
				
					super.draw(canvas, left, top);
					
					ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>(); 
					
					final Extent mapExtent = _map.getMaxPanExtent();
					
					int l = _featureList.size();
					
					for (int i = 0; i< l; i++){
				    
						String geometryType = _featureList.get(i).getGeometry().getClass().getSimpleName();
						
						// Only features that report isResizable are drawn in this branch; the
						// selection and point tests then apply as in the full draw.
						if(_featureList.get(i).isResizable()){
							
							if (!_featureList.get(i).isSelected()){			
								
								if (geometryType.compareTo("Point") == 0){
									NOTselectedPointFeatures.add(_featureList.get(i));
								
								}
								else{
									
									if (transformMatrix != null){
									
										_featureList.get(i).draw(canvas, transformMatrix, mapExtent);
									
									}
									else{
										
										_featureList.get(i).draw(canvas, left, top, mapExtent);
									
									}
									
								}
							
							}
							else{
								
								if (geometryType.compareTo("Point") == 0){
									selectedPointFeatures.add(_featureList.get(i));
								}
								else{

									// Sacamos en una lista los features seleccionados 
									// de geometria distinta a punto
									selectedNoPointFeatures.add(_featureList.get(i));
									
								}
								
							}
							
						}
						
					}
					
					for (Feature feature:selectedNoPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
						
					}
					
					selectedNoPointFeatures.clear();
					
					for (Feature feature:NOTselectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
						
					}
					
					NOTselectedPointFeatures.clear();
						
					for (Feature feature:selectedPointFeatures){
							
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
							
					}		
					
					// Labels here are drawn for every feature in the layer, not only for the
					// resizable ones drawn above.
					l = _featureList.size();
					for (int i = 0; i < l; i++){
						
						if (transformMatrix != null){
							
							_featureList.get(i).drawLabel(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							_featureList.get(i).drawLabel(canvas, left, top, mapExtent);
							
						}
						
					}
					
					selectedPointFeatures.clear();
					
				}
				else if(none){
					
					super.draw(canvas, left, top);
					
					ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>(); 
					
					final Extent mapExtent = _map.getMaxPanExtent();
					
					int l = _featureList.size();
					
					for (int i = 0; i< l; i++){
						
						String geometryType = _featureList.get(i).getGeometry().getClass().getSimpleName();					

						// This branch keeps only the features that are not resizable.
						if(!_featureList.get(i).isResizable()){
					        
							if (!_featureList.get(i).isSelected()){			
								
								if (geometryType.compareTo("Point") == 0){
									NOTselectedPointFeatures.add(_featureList.get(i));
									
								}
								else{
									
									if (transformMatrix != null){
										
										_featureList.get(i).draw(canvas, transformMatrix, mapExtent);
									
									}
									else{
										
										_featureList.get(i).draw(canvas, left, top, mapExtent);
									
									}
									
								}
							
							}
							else{
								
								if (geometryType.compareTo("Point") == 0){
									selectedPointFeatures.add(_featureList.get(i));
								}
								else{

									// Sacamos en una lista los features seleccionados 
									// de geometria distinta a punto
									selectedNoPointFeatures.add(_featureList.get(i));
									
								}
								
							}
							
						}
						
					}
					
					for (Feature feature:selectedNoPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
						
					}
					
					selectedNoPointFeatures.clear();
					
					for (Feature feature:NOTselectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
						
					}
					
					NOTselectedPointFeatures.clear();
					
					for (Feature feature:selectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.draw(canvas, left, top, mapExtent);
							
						}
						
					}
					
					selectedPointFeatures.clear();
					
					// As in the resizable branch, labels are drawn for all features, resizable
					// ones included.
					l = _featureList.size();
					for (int i = 0; i < l; i++){
						
						Feature feature = _featureList.get(i);
						
						if (transformMatrix != null){
							
							feature.drawLabel(canvas, transformMatrix, mapExtent);
							
						}
						else{
						
							feature.drawLabel(canvas, left, top, mapExtent);
							
						}
						
					}
					
				}
				else{
					
					// Neither flag is set, so this falls back to the plain offset draw, which
					// draws all features and calls the style handler a second time.
					draw(canvas, left, top);
					
				}
				
			}
		
		}
	}
	
	
	/**
	 * Delegates with label orientation off.
	 */
	@Override
	public void draw (Canvas canvas, Extent boxScaled, int imageTop, int imageLeft){
		draw(canvas, boxScaled, imageTop, imageLeft, false);
	}
	
	/**
	 * Delegates with label orientation off, keeping the matrix.
	 */
	@Override
	public void draw (final Canvas canvas, final Extent boxScaled, final int imageTop, final int imageLeft, final Matrix transformMatrix){
		draw(canvas, boxScaled, imageTop, imageLeft, transformMatrix, false);
	}
	
	/**
	 * Box-scaled form of the matrix-or-offset draw. It uses the same stacking order and label
	 * logic, and passes boxScaled to every feature draw and label call.
	 */
	public void draw (final Canvas canvas, final Extent boxScaled, final int imageTop, final int imageLeft, final Matrix transformMatrix, final boolean computeFeatureLabelOrientation){
		
		super.draw(canvas, boxScaled, imageTop, imageLeft);
		
		if (_visibility && inRange){
			
			checkStyleHandler();
			
			ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>();
			ArrayList<Feature> labelPointFeatures = new ArrayList<Feature>();
			ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>(); 
			
			final Extent mapExtent = _map.getMaxPanExtent();
			
			final int featuresSize = _featureList.size();
			
			for (int i = 0; i< featuresSize; i++){
		        
				
				// TODO: Habria que ver si se usa el estilo por posibles labels
				
				Feature feature = _featureList.get(i);
				
				String geometryType = feature.getGeometry().getClass().getSimpleName();
				
				if (feature.hasLabel()){
					labelPointFeatures.add(feature);
				}
				
				if (!feature.isSelected()){			
					
					if (geometryType.compareTo("Point") == 0){
						
						NOTselectedPointFeatures.add(_featureList.get(i));
						
					}
					else{
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}						
					}
					
				}
				else{
					
					if (geometryType.compareTo("Point") == 0){
						
						selectedPointFeatures.add(_featureList.get(i));
						
					}
					else{
						
						// Sacamos en una lista los features seleccionados 
						// de geometria distinta a punto
						selectedNoPointFeatures.add(_featureList.get(i));
						
					}
					
				}
				
			}
			
			
			for (Feature feature:selectedNoPointFeatures){
				
				if (transformMatrix != null){
					
					feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
					
				}
				else{
				
					feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
					
				}
				
			}
			
			selectedNoPointFeatures.clear();
			
			
			for (Feature feature:NOTselectedPointFeatures){
				
				if (transformMatrix != null){
					
					feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
					
				}
				else{
				
					feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
					
				}
				
			}

			NOTselectedPointFeatures.clear();
			
			
			for (Feature feature:selectedPointFeatures){
					
				if (transformMatrix != null){
					feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
				}
				else{
					feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
				}
					
			}
			
			selectedPointFeatures.clear();

			if(!labelPointFeatures.isEmpty()){
				
				if(computeFeatureLabelOrientation && _computeLabelOrientation){
					
					final LatLng mapGoogleCenter;
					final Projection mapGoogleProjection;
					if(getMap().googleMapsViewVisible()){
						mapGoogleCenter = getMap().getGoogleView().getCenter();
						mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}else{
						mapGoogleCenter = null;
						mapGoogleProjection = null;
					}
					
					new VectorAsyncTask(
						null,
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								final int labelSize = labelPointFeatures.size();
								for (int j = 0; j < labelSize; j++) {
									labelPointFeatures.get(j).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, 
																				mapGoogleProjection, transformMatrix);
								}
								
							}
						},
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								// Dejar de mantener las referencias a los features
								labelPointFeatures.clear();
							}
						},
						null
					).execute();
					
				}else{
					final int labelSize = labelPointFeatures.size();
					for (int j = 0; j < labelSize; j++) {

						Feature feature = labelPointFeatures.get(j);

						if (transformMatrix != null){
							feature.drawLabel(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
						}
						else{
							feature.drawLabel(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
						}

					}
					//En caso de llegar a esta sentencia no ha pasado por el doInBackground de vectorAsyncTask
					labelPointFeatures.clear();
				}
			}
		
		}
	}
	
	
	/**
	 * Box-scaled draw with offsets only. Its background label task calls the two-argument
	 * clearAndComputeTextLabelPositionOrientation, without a matrix.
	 */
	public void draw (Canvas canvas, Extent boxScaled, int imageTop, int imageLeft, boolean getComputeFeatureLabelOrientation){
		
		super.draw(canvas, boxScaled, imageTop, imageLeft);
		
		if (_visibility && inRange){
			
			checkStyleHandler();
			
			ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
			ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>();
			ArrayList<Feature> labelPointFeatures = new ArrayList<Feature>();
			final Extent mapExtent = _map.getMaxPanExtent();
			
			final int featuresSize = _featureList.size();
			
			for (int i = 0; i< featuresSize; i++){
				
				Feature feature = _featureList.get(i);
				String geometryType = feature.getGeometry().getClass().getSimpleName();
				
				if (feature.hasLabel()){
					labelPointFeatures.add(feature);
				}
				
				if (!feature.isSelected()){			
					
					if (geometryType.compareTo("Point") == 0){
						NOTselectedPointFeatures.add(_featureList.get(i));
					}
					else{
						
						feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent,  getComputeFeatureLabelOrientation);						
					}
					
				}
				else{
					
					if (geometryType.compareTo("Point") == 0){
						selectedPointFeatures.add(_featureList.get(i));
					}
					else{
						
						// Sacamos en una lista los features seleccionados 
						// de geometria distinta a punto
						selectedNoPointFeatures.add(_featureList.get(i));
						
					}
					
				}
				
			}
			
			
			for (Feature feature:selectedNoPointFeatures){
				
					feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, getComputeFeatureLabelOrientation);
					
			}
			
			selectedNoPointFeatures.clear();
			
			for (Feature feature:NOTselectedPointFeatures){
				
				feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, getComputeFeatureLabelOrientation);
				
			}
				
			NOTselectedPointFeatures.clear();
			
			
			for (Feature feature:selectedPointFeatures){
				
				feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, getComputeFeatureLabelOrientation);
				
			}
			
			
			if(!labelPointFeatures.isEmpty()){
				
				// Uses the same two-flag test as the other overloads to choose background label
				// placement.
				if(getComputeFeatureLabelOrientation && _computeLabelOrientation){
					
					final LatLng mapGoogleCenter;
					final Projection mapGoogleProjection;
					if(getMap().googleMapsViewVisible()){
						mapGoogleCenter = getMap().getGoogleView().getCenter();
						mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}else{
						mapGoogleCenter = null;
						mapGoogleProjection = null;
					}
					
					new VectorAsyncTask(
						null,
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								final int labelSize = labelPointFeatures.size();
								for (int j = 0; j < labelSize; j++) {
									labelPointFeatures.get(j).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, 
																				mapGoogleProjection);
								}
								
							}
						},
						new GenericHandler() {
							@Override
							public void onHandle(Object arg) {
								// Dejar de mantener las referencias a los features
								labelPointFeatures.clear();
							}
						},
						null
					).execute();
					
				}else{
					
					final int labelSize = labelPointFeatures.size();
					for(int i =0; i < labelSize; i++){
						
						Feature feature = labelPointFeatures.get(i);
						
						feature.drawLabel(canvas, boxScaled, imageTop, imageLeft, mapExtent, getComputeFeatureLabelOrientation);
						
					}
					
					//En caso de llegar a esta sentencia no ha pasado por el doInBackground de vectorAsyncTask
					labelPointFeatures.clear();
					
				}
				
			}
			
			// selectedPointFeatures is cleared only at the end of this overload, after the labels.
			selectedPointFeatures.clear();
			
		}
		
		
	}
	
	
	
	/**
	 * Delegates with label orientation off.
	 */
	@Override
	public void draw (Canvas canvas, Extent boxScaled, int imageTop, int imageLeft, boolean resizable, boolean none, Matrix transformMatrix){
		draw(canvas, boxScaled, imageTop, imageLeft, resizable, none, transformMatrix, false);
	}
	
	/**
	 * Box-scaled subset draw. resizable and none choose features as in the offset-only subset
	 * draw, and both false falls back to draw(canvas, imageTop, imageLeft). Labelled features are
	 * gathered before the resizable test, so labels are drawn or computed for every labelled
	 * feature, not only for the drawn subset.
	 */
	public void draw (final Canvas canvas, final Extent boxScaled, final int imageTop, final int imageLeft, 
										final boolean resizable, final boolean none, final Matrix transformMatrix, final boolean computeFeatureLabelOrientation){
		
		
		if (_visibility && inRange){
			
			checkStyleHandler();
			
			if (!(resizable && none)){
			
				if(resizable){
					
					super.draw(canvas, boxScaled, imageTop, imageLeft);
					
					ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>();
					ArrayList<Feature> labelPointFeatures = new ArrayList<Feature>();
					final Extent mapExtent = _map.getMaxPanExtent();
					
					final int featuresSize = _featureList.size();
					
					for (int i = 0; i< featuresSize; i++){
						
						Feature feature = _featureList.get(i);
						
					    String geometryType = feature.getGeometry().getClass().getSimpleName();
					    
						if (feature.hasLabel()){
							labelPointFeatures.add(feature);
						}
						
						if(feature.isResizable()){
							
							if (!feature.isSelected()){			
								
								if (geometryType.compareTo("Point") == 0){
									NOTselectedPointFeatures.add(_featureList.get(i));
								}
								else{
									
									if (transformMatrix != null){
									
										_featureList.get(i).draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
										
									}
									else{
										
										_featureList.get(i).draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
										
									}
									
								}
							
							}
							else{
								
								if (geometryType.compareTo("Point") == 0){
									selectedPointFeatures.add(_featureList.get(i));
								}
								else{
									
									// Sacamos en una lista los features seleccionados 
									// de geometria distinta a punto
									selectedNoPointFeatures.add(_featureList.get(i));
									
								}
								
							}
							
						}
						
					}
					
					
					for (Feature feature:selectedNoPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					selectedNoPointFeatures.clear();
					
					
					for (Feature feature:NOTselectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					NOTselectedPointFeatures.clear();
					
					
					for (Feature feature:selectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					if(!labelPointFeatures.isEmpty()){
						
						if(computeFeatureLabelOrientation && _computeLabelOrientation){
							
							final LatLng mapGoogleCenter;
							final Projection mapGoogleProjection;
							if(getMap().googleMapsViewVisible()){
								mapGoogleCenter = getMap().getGoogleView().getCenter();
								mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
							}else{
								mapGoogleCenter = null;
								mapGoogleProjection = null;
							}
							
							new VectorAsyncTask(
								null,
								new GenericHandler() {
									@Override
									public void onHandle(Object arg) {
										final int labelSize = labelPointFeatures.size();
										for (int j = 0; j < labelSize; j++) {
											labelPointFeatures.get(j).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, 
																						mapGoogleProjection, transformMatrix);
										}
										
									}
								},
								new GenericHandler() {
									@Override
									public void onHandle(Object arg) {
										// Dejar de mantener las referencias a los features
										labelPointFeatures.clear();
									}
								},
								null
							).execute();
							
						}else{
							
							final int labelSize = labelPointFeatures.size();
							for(int i =0; i < labelSize; i++){
								
								Feature feature = labelPointFeatures.get(i);
								
								if (transformMatrix != null){
								
									feature.drawLabel(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
									
								}
								else{
								
									feature.drawLabel(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
									
								}
								
							}
							
							//Como no llega al doInBackground del vectorAsyncTask hay que limpiarlo aquí.
							labelPointFeatures.clear();
							
						}
						
					}
					
					selectedPointFeatures.clear();
	
				}
				else if (none){
					
					super.draw(canvas, boxScaled, imageTop, imageLeft);
					
					ArrayList<Feature> selectedNoPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> selectedPointFeatures = new ArrayList<Feature>(); 
					ArrayList<Feature> NOTselectedPointFeatures = new ArrayList<Feature>();
					ArrayList<Feature> labelPointFeatures = new ArrayList<Feature>();
					final Extent mapExtent = _map.getMaxPanExtent();
					
					final int featuresSize = _featureList.size();
					
					for (int i = 0; i< featuresSize; i++){
						
						Feature feature = _featureList.get(i);
						
						String geometryType = feature.getGeometry().getClass().getSimpleName();
						
						if (feature.hasLabel()){
							labelPointFeatures.add(feature);
						}
						
						if(!feature.isResizable()){
							
							if (!feature.isSelected()){			
								
								if (geometryType.compareTo("Point") == 0){
									NOTselectedPointFeatures.add(_featureList.get(i));
								}
								else{
									
									if (transformMatrix != null){
									
										_featureList.get(i).draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
										
									}
									else{
										
										_featureList.get(i).draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
										
									}
									
								}
							
							}
							else{
								
								if (geometryType.compareTo("Point") == 0){
									selectedPointFeatures.add(_featureList.get(i));
								}
								else{
									
									// Sacamos en una lista los features seleccionados 
									// de geometria distinta a punto
									selectedNoPointFeatures.add(_featureList.get(i));
									
								}
								
							}
							
						}
						
					}
					
					
					for (Feature feature:selectedNoPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					selectedNoPointFeatures.clear();
					
					
					for (Feature feature:NOTselectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					NOTselectedPointFeatures.clear();
					
					
					for (Feature feature:selectedPointFeatures){
						
						if (transformMatrix != null){
							
							feature.draw(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
							
						}
						else{
						
							feature.draw(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
							
						}
						
					}
					
					selectedPointFeatures.clear();
					
					if(!labelPointFeatures.isEmpty()){
						
						if(computeFeatureLabelOrientation && _computeLabelOrientation){
							
							final LatLng mapGoogleCenter;
							final Projection mapGoogleProjection;
							if(getMap().googleMapsViewVisible()){
								mapGoogleCenter = getMap().getGoogleView().getCenter();
								mapGoogleProjection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
							}else{
								mapGoogleCenter = null;
								mapGoogleProjection = null;
							}
							
							new VectorAsyncTask(
								null,
								new GenericHandler() {
									@Override
									public void onHandle(Object arg) {
										final int labelSize = labelPointFeatures.size();
										for (int j = 0; j < labelSize; j++) {
											labelPointFeatures.get(j).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, 
																						mapGoogleProjection, transformMatrix);
										}
										
									}
								},
								new GenericHandler() {
									@Override
									public void onHandle(Object arg) {
										// Dejar de mantener las referencias a los features
										labelPointFeatures.clear();
									}
								},
								null
							).execute();
							
						}else{
							
							final int labelSize = labelPointFeatures.size();
							for(int i =0; i < labelSize; i++){
									
								Feature feature = labelPointFeatures.get(i);
								
								if (transformMatrix != null){
								
									feature.drawLabel(canvas, boxScaled, transformMatrix, mapExtent, computeFeatureLabelOrientation);
									
								}
								else{
								
									feature.drawLabel(canvas, boxScaled, imageTop, imageLeft, mapExtent, computeFeatureLabelOrientation);
									
								}
								
							}
							
							labelPointFeatures.clear();
							
						}
						
					}
					
					
					selectedPointFeatures.clear();
					
				} 	
				else{
					
					// Neither flag is set, so this falls back to the offset-only draw, which draws
					// all features without boxScaled or a matrix and runs the style handler again.
					draw(canvas, imageTop, imageLeft);
					
				}
	
			}
		
		}
	}
	
	/**
	 * Stored flag read back by isFeatureSelectionEnabled.
	 */
	public void enableFeatureSelection(boolean enableSelection){
		_selectionEnabled = enableSelection;
	}

	public void enableShowMaptip(boolean enableShowMapTip){
		_showMaptipEnabled = enableShowMapTip;
	}
	
	/**
	 * display also sets this flag: false when the layer is hidden, true when it is shown.
	 */
	public void enableTouching(boolean enableTouching){
		
		_touchingEnabled = enableTouching;
		
	}
	
	public boolean getCenterInNewAddedData(){
		return _centerInNewAddedData;
	}
	
	public boolean getComputeLabelOrientation(){
		return _computeLabelOrientation;
	}
	
	public boolean getDestroyMapTipOnClose(){
		
		return _destroyMapTipOnClose;
		
	}
	
	
	/**
	 * Index-checked access: an index out of range, negatives included, returns null instead of
	 * throwing.
	 */
	public Feature getFeature(int i){
		
		if(i >= 0 && i < _featureList.size()){
			return _featureList.get(i);
		}
		return null;
		
	}
	
	
	/**
	 * Returns the cached bitmap for a resource id, or null when none has been decoded.
	 */
	public Bitmap getIcon(int id){
		
		Bitmap icon = null;
		if (containsIconId(id)){
			
			icon = _iconList.get(id);
			
		}
		
		return icon;
		
	}
	
	
	/**
	 * Returns the list itself, so changes made by the caller affect this layer; it is null after
	 * onBeforeRemove.
	 */
	public ArrayList<MapTip> getMapTipList(){
		
		return _mapTipList;
		
	}
	
	
	/**
	 * Guards against null because onBeforeRemove sets the list to null; the result is 0 in that
	 * case.
	 */
	public int getNumFeatures(){
		if (_featureList != null){
			return _featureList.size();
		}
		return 0;
	}
		
	
	public boolean getRecicleMarkerBitmapsOnDelete(){
		
		return _recicleMarkerBitmapsOnDelete;
		
	}
	
	public boolean getShowMaptipEnabled(){
		return _showMaptipEnabled;
	}
	
	public int getShowingMapTipCount(){
		
		return _ShowingMapTipCount;
		
	}
	
	protected StyleHandler getStyleHandler(){
		
		return _styleHandler;
		
	}
	
	
	public int getTouchingTolerance(){
		
		return _touchingTolerance;
		
	}
	
	
	public boolean getUnselectFeaturesOnMapClick(){
		
		return _unselectFeaturesOnMapClick;
		
	}
	
	
	/**
	 * Called by every constructor to set the layer type string.
	 */
	public void init(){
		setType("Vector");
	}
	
	public boolean isFeatureSelectionEnabled(){
		return _selectionEnabled;
	}
	
	public boolean isTouchinEnabled(){
		
		return _touchingEnabled;
		
	}
	
	
	
	/**
	 * Metodo que devuelve si el punto dado coincide con algun feature
	 * de id distinto al dado
	 */
	public boolean isTouchingAnotherFeature(String exceptionId, int scaleX, int scaleY){
		
		// Stops at the first feature whose id differs from exceptionId and that reports a touch at
		// the point. exceptionId and every feature id must be non-null, because String.compareTo
		// throws on null.
		boolean isTouchingAnother = false;
		
		for (int i = 0; i < _featureList.size(); i++){
			
			if ( (_featureList.get(i).getId().compareTo(exceptionId) != 0) 	&& 
				 _featureList.get(i).isTouched(scaleX, scaleY)){
				
				isTouchingAnother = true;
				break;
					
			}
			
		}
	
		
		return isTouchingAnother;
		
	}
	
	
	/**
	 * Parses with _format and loads the features with no styling, selectability or navigability.
	 */
	public boolean loadData(Object objectToLoad){
		
		return loadData(objectToLoad, null, null, null, null, null, null, null, null);
		
	}
	
	
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList){
		
		return loadData(objectToLoad, propName, typeNames, imageList, null, null, null, null, null);
		
	}
	
	
	/**
	 * Parses objectToLoad with _format and passes the list to the graphic-configuration loadData.
	 * A missing Format returns false, and any exception from parsing or loading is logged and
	 * returns false. The result is cast to ArrayList<Feature> without a check, so a Format that
	 * returns another list class fails here with a ClassCastException that is caught.
	 */
	public boolean loadData(Object objectToLoad, String propName, ArrayList<FeatureTypeGraphicConf> featureTypeGraphicConfList, ArrayList<String> typeNames, 
					String propSelectable, String propNavigable, String propLabel){
		
		ArrayList<Feature> featureList;
		
		if (_format != null){
			
			try{
				
				featureList = (ArrayList<Feature>) _format.read(objectToLoad);
				
				return loadData(featureList, propName, featureTypeGraphicConfList, typeNames, propSelectable, propNavigable, propLabel);
				
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		
	}
	
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList){
		
		return loadData(objectToLoad, propName, typeNames, imageList, selectedImageList, null, null, null, null);
		
	}
	

	
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint){
		
		return loadData(objectToLoad, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, null, null);
		
	}
	

	
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint, String selectable){
		
		return loadData(objectToLoad, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, selectable, null);
		
	}
	

	
	/**
	 * Same parse-then-load pattern, for the parallel-list styling path with optional selectable
	 * and navigable attribute names.
	 */
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint, String selectable, String navigable){
		
		ArrayList<Feature> featureList;
		
		if (_format != null){
			
			try{
				
				featureList = (ArrayList<Feature>) _format.read(objectToLoad);
				
				return loadData(featureList, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, selectable, navigable);
				
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		
	}
	
	
	/**
	 * Same parse-then-load pattern, adding segment flags and segment styles.
	 */
	public boolean loadData(Object objectToLoad, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, 
			ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint, 
			String selectable, String navigable, boolean[] geometryDrawSegments, Geometry.GeometrySegmentStyle[] geometryDrawStyle){
		
		ArrayList<Feature> featureList;
		
		if (_format != null){
			
			try{
				
				featureList = (ArrayList<Feature>) _format.read(objectToLoad);
				
				return loadData(featureList, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, selectable, navigable, geometryDrawSegments, geometryDrawStyle);
				
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		
	}
	
	/**
	 * Adds the features without any styling.
	 */
	public boolean loadData(ArrayList<Feature> featureList){
		
		return loadData(featureList, null, null, null, null, null, null, null, null);
		
	}
	
	
	public boolean loadData(ArrayList<Feature> featureList, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList){
		
		return loadData(featureList, propName, typeNames, imageList, null, null, null, null, null);
		
	}
	
	/**
	 * Adds every feature on the calling thread, then styles them in the background. With
	 * _centerInNewAddedData set and a map attached, the union of the new bounds is built as the
	 * features are added; for example, bounds (0,0)-(10,10) and (5,-2)-(20,8) give (0,-2)-(20,10).
	 * Returns true once the task has started, before styling has run, and false for a null list or
	 * an exception on this thread.
	 */
	public boolean loadData(final ArrayList<Feature> featureList, final String propName, final ArrayList<FeatureTypeGraphicConf> featureTypeGraphicConfList, 
			final ArrayList<String> typeNames, 
			final String propSelectable, final String propNavigable, final String propLabel){
		
		if (featureList !=null){
			
			int featureListSize = 0;
			
			try{
				
				Extent tempExtent = null;
				Extent newAddedDataExtent = null;
				
				featureListSize = featureList.size();
				
				for (int i = 0; i < featureListSize; i++){
					
					Feature temp = featureList.get(i);
					
					addFeature(temp);
					
					if (_centerInNewAddedData){
						
						if (_map!= null){
						
							if (temp.getGeometry()!= null){
							
								tempExtent = temp.getGeometry().getBounds();
								
								if (tempExtent!= null){
								
									if (newAddedDataExtent == null){
									
										// The first extent is cloned, so widening the union does
										// not change that feature's own bounds.
										newAddedDataExtent = tempExtent.clone();
										
									}
									else{
										
										// An extent in another projection is cloned and
										// reprojected into the union's projection first, so all
										// coordinates are compared in one system.
										if (tempExtent.getProjection().compareTo(newAddedDataExtent.getProjection()) != 0){
										
											tempExtent = tempExtent.clone();
											tempExtent.changeProjection(newAddedDataExtent.getProjection());
											
										}
										
										if (tempExtent.getMinX() < newAddedDataExtent.getMinX()){
											newAddedDataExtent.setMinX(tempExtent.getMinX());
										}
										if (tempExtent.getMinY() < newAddedDataExtent.getMinY()){
											newAddedDataExtent.setMinY(tempExtent.getMinY());
										}
										if (tempExtent.getMaxX() > newAddedDataExtent.getMaxX()){
											newAddedDataExtent.setMaxX(tempExtent.getMaxX());
										}
										if (tempExtent.getMaxY() > newAddedDataExtent.getMaxY()){
											newAddedDataExtent.setMaxY(tempExtent.getMaxY());
										}
										
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
				new VectorAsyncTask(
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									registerTask((VectorAsyncTask)arg);
								}
							}
						}
					},
					new GenericHandler() {
						// The background step applies the graphic configuration and the
						// selectable, navigable and label attributes to every feature in the
						// layer, including ones loaded earlier, not only to this batch.
						@Override
						public void onHandle(Object arg) {
							
							int l = _featureList.size();
							
							for (int i = 0; i < l; i++){
								
								Feature newFeature = 	_featureList.get(i);
								
								if (newFeature != null){
									
									// typeNames must also be non-null here, because
									// setFeatureStyle looks the attribute value up in it.
									if (propName != null && featureTypeGraphicConfList!= null){
										
										setFeatureStyle(newFeature, propName, featureTypeGraphicConfList, typeNames);
										
									}
									
									if (propSelectable!= null){
										
										_setFeatureSelectable(newFeature, propSelectable);
										
									}
									
									if (propNavigable!= null){
										
										_setFeatureNavigable(newFeature, propNavigable);
										
									}
									
									if (propLabel!= null){

										_setFeatureLabel(newFeature, propLabel);

									}
								
								}
								
							}
							
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									removeTask((VectorAsyncTask)arg); 
								}
							}
							// Fires dataloaded and refreshes only after styling has finished; a
							// cancelled task skips both.
							onDataLoaded();
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									removeTask((VectorAsyncTask)arg); 
								}
							}
						}
					}
				).execute();
	
				//Si la extension no es nula y el mapa no esta cargando
				if (newAddedDataExtent != null && !_map.isMapLoading()){
					
					// Centers on the union at one zoom level below the result of getZoomForExtent,
					// and is skipped while the map is still loading. This runs on the calling
					// thread, so it can happen before the styling task completes.
					_map.moveTo(newAddedDataExtent.getCenter(), _map.getZoomForExtent(newAddedDataExtent) - 1);
					
				}
				
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		return true;
		
	}
	
	
	public boolean loadData(ArrayList<Feature> featureList, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList){
		
		return loadData(featureList, propName, typeNames, imageList, selectedImageList, null, null, null, null);
		
	}
	

	public boolean loadData(ArrayList<Feature> featureList, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint){
		
		return loadData(featureList, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, null, null);
		
	}
	


	public boolean loadData(ArrayList<Feature> featureList, String propName, ArrayList<String> typeNames, ArrayList<Integer> imageList, ArrayList<Integer> selectedImageList, ArrayList<Paint> imagePaint, ArrayList<Paint> selectedImagePaint, String selectable){
		
		return loadData(featureList, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, selectable, null);
		
	}
	


	/**
	 * Parallel-list styling path: type names, image ids and paints are lists indexed by the
	 * position of a feature's attribute value in typeNames. Here the map is moved before the
	 * styling task starts.
	 */
	public boolean loadData(final ArrayList<Feature> featureList, final String propName, final ArrayList<String> typeNames, 
			final ArrayList<Integer> imageList, final ArrayList<Integer> selectedImageList, 
			final ArrayList<Paint> imagePaint, final ArrayList<Paint> selectedImagePaint, 
			final String propSelectable, final String propNavigable){
		
		if (featureList !=null){
			
			int featureListSize = 0;
			
			try{
				
				Feature temp;
				Extent tempExtent = null;
				Extent newAddedDataExtent = null;
				
				featureListSize = featureList.size();
				
				for (int i = 0; i < featureListSize; i++){
					
					temp = featureList.get(i);
					
					this.addFeature(temp);
					
					if (_centerInNewAddedData){
						
						if (_map!= null){
						
							if (temp.getGeometry()!= null){
							
								tempExtent = temp.getGeometry().getBounds();
								
								if (tempExtent!= null){
								
									if (newAddedDataExtent == null){
									
										newAddedDataExtent = tempExtent;
										
									}
									else{
										
										if (tempExtent.getMinX() < newAddedDataExtent.getMinX()){
											newAddedDataExtent.setMinX(tempExtent.getMinX());
										}
										if (tempExtent.getMinY() < newAddedDataExtent.getMinY()){
											newAddedDataExtent.setMinY(tempExtent.getMinY());
										}
										if (tempExtent.getMaxX() > newAddedDataExtent.getMaxX()){
											newAddedDataExtent.setMaxX(tempExtent.getMaxX());
										}
										if (tempExtent.getMaxY() > newAddedDataExtent.getMaxY()){
											newAddedDataExtent.setMaxY(tempExtent.getMaxY());
										}
										
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
				//Si la extension no es nula y el mapa no esta cargando
				if (newAddedDataExtent != null && !_map.isMapLoading()){
					
					_map.moveTo(newAddedDataExtent.getCenter(), _map.getZoomForExtent(newAddedDataExtent) - 1);
					
				}
				
				new VectorAsyncTask(
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									registerTask((VectorAsyncTask)arg);
								}
							}
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							
							int l = _featureList.size();
							for (int i = 0; i < l; i++){
								
								Feature newFeature = 	_featureList.get(i);
								
								if (newFeature != null){
									
									// Styling runs only when both the attribute name and the type
									// list are given.
									if (propName != null && typeNames != null){
									
										_setFeatureStyle(newFeature, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint);
										
									}
									
									if (propSelectable!= null){
										
										_setFeatureSelectable(newFeature, propSelectable);
										
									}
									
									if (propNavigable!= null){
										
										_setFeatureNavigable(newFeature, propNavigable);
									 
									}
									
								}
								
							}
							
						}
					},	
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									removeTask((VectorAsyncTask)arg);
								}
							}
							onDataLoaded();
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object arg) {
							if (arg != null){
								if(arg instanceof VectorAsyncTask){
									removeTask((VectorAsyncTask)arg);
								}
							}
						}
					}
				).execute();
					
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		return true;
		
	}
	
	
	/**
	 * Same as the nine-argument list path, also passing segment flags and segment styles; the four
	 * handlers are built as named locals before the task is created.
	 */
	public boolean loadData(final ArrayList<Feature> featureList, final String propName, final ArrayList<String> typeNames, 
			final ArrayList<Integer> imageList, final ArrayList<Integer> selectedImageList, 
			final ArrayList<Paint> imagePaint, final ArrayList<Paint> selectedImagePaint, 
			final String propSelectable, final String propNavigable, final boolean[] geometryDrawSegments, final Geometry.GeometrySegmentStyle[] geometryDrawStyle
			){
		
		if (featureList !=null){
			
			int featureListSize = 0;
			
			try{
				
				Feature temp;
				Extent tempExtent = null;
				Extent newAddedDataExtent = null;
				
				featureListSize = featureList.size();
				
				for (int i = 0; i < featureListSize; i++){
					
					temp = featureList.get(i);
					
					this.addFeature(temp);
					
					if (_centerInNewAddedData){
						
						if (_map!= null){
						
							if (temp.getGeometry()!= null){
							
								tempExtent = temp.getGeometry().getBounds();
								
								if (tempExtent!= null){
								
									if (newAddedDataExtent == null){
									
										newAddedDataExtent = tempExtent;
										
									}
									else{
										
										if (tempExtent.getMinX() < newAddedDataExtent.getMinX()){
											newAddedDataExtent.setMinX(tempExtent.getMinX());
										}
										if (tempExtent.getMinY() < newAddedDataExtent.getMinY()){
											newAddedDataExtent.setMinY(tempExtent.getMinY());
										}
										if (tempExtent.getMaxX() > newAddedDataExtent.getMaxX()){
											newAddedDataExtent.setMaxX(tempExtent.getMaxX());
										}
										if (tempExtent.getMaxY() > newAddedDataExtent.getMaxY()){
											newAddedDataExtent.setMaxY(tempExtent.getMaxY());
										}
										
									}
									
								}
								
							}
							
						}
						
					}
					
				}
				
				//Si la extension no es nula y el mapa no esta cargando
				if (newAddedDataExtent != null && !_map.isMapLoading()){
					
					_map.moveTo(newAddedDataExtent.getCenter(), _map.getZoomForExtent(newAddedDataExtent) - 1);
					
				}
				
				// Runs on the UI thread before the work and registers the task so that it can be
				// cancelled.
				GenericHandler beforeHandler = new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								registerTask((VectorAsyncTask)arg);	
							}
						}
					}
				};
				
				GenericHandler processHandler = new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						
						
						int l = _featureList.size();
						for (int i = 0; i < l; i++){
							
							Feature newFeature = 	_featureList.get(i);
							
							if (newFeature != null){
								
								if (propName != null && typeNames != null){
								
									_setFeatureStyle(newFeature, propName, typeNames, imageList, selectedImageList, imagePaint, selectedImagePaint, geometryDrawSegments, geometryDrawStyle);
									
								}
								
								if (propSelectable!= null){
									
									_setFeatureSelectable(newFeature, propSelectable);
									
								}
								
								if (propNavigable!= null){
									
									_setFeatureNavigable(newFeature, propNavigable);
								 
								}
								
							}
							
						}
						
					}
				};
				
				GenericHandler doneHandler = new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
						onDataLoaded();
					}
				};
				
				GenericHandler cancelHandler = new GenericHandler() {
					@Override
					public void onHandle(Object arg) {
						if (arg != null){
							if(arg instanceof VectorAsyncTask){
								removeTask((VectorAsyncTask)arg);
							}
						}
					}
				};
				
				new VectorAsyncTask(
						beforeHandler, processHandler, doneHandler, cancelHandler
				).execute();
					
			}
			catch(Exception e){
				
				Log.e("[Vector]", "Exception (loadData): "+e.getMessage());
				
				return false;
				
			}
			
		}
		else{
			
			return false;
			
		}
		return true;
		
	}
	


	/**
	 * Tear-down before the layer leaves the map. It cancels tasks, destroys tips, detaches each
	 * feature, then sets the feature list, format and icon cache to null before the base class
	 * runs. After this the layer cannot be used again, since methods that touch those fields would
	 * hit null.
	 */
	@Override
	public void onBeforeRemove(){
		
		// Se cancelan las tareas pendientes, se eliminan los maptips, los features,
		// el formato y la lista de iconos
		clearPendingTasks();
		
		if (_mapTipList.size() > 0){
			
			while (_mapTipList.size()!=0){
				
				_mapTipList.get(0).getFeature().destroyMapTip();
				
			}
			
		}
		_mapTipList.clear();
		_mapTipList = null;
		
		// Each feature is detached from the map first; the list is then cleared without firing
		// events.
		int l = _featureList.size();
		
		for (int i= 0; i< l; i++){
			_featureList.get(i).removeFromMap(getMap());
		}
		
		clearFeatureList();
		_featureList = null;
		
		_format = null;
		
		_iconList.clear();
		_iconList = null;
		
		super.onBeforeRemove();
		
	}
	
	
	/**
	 * Fires dataloaded with the layer name, then refreshes; the done handler of each loading task
	 * calls it.
	 */
	protected void onDataLoaded(){
		_events.trigger(new Event("dataloaded", _name));
		refresh();
	}
	
	
	/**
	 * Redraws the whole map, but only while the layer is attached and visible; changes made while
	 * it is hidden appear on a later refresh.
	 */
	@Override
	public void refresh(){
		
		if (getMap()!= null){
			
			if (_visibility){
			
				getMap().refreshMap();
				
			}
			
		}
		
	}	
	
	/**
	 * Creates the list on demand, so it exists again after clearPendingTasks has set it to null.
	 */
	protected void registerTask(VectorAsyncTask task){
		
		if(mTasks==null){
			mTasks = new ArrayList<VectorAsyncTask>();
		}
		
		mTasks.add(task);
		
	}
	
	
	/**
	 * Removes features from the front, one at a time, through removeFeature, so each fires a
	 * removefeature event and is detached. Does nothing when no map is attached.
	 */
	public void removeAllFeatures(){
		
		if (_map != null){
		
			while (getNumFeatures() > 0){
				
				Feature temp = this.getFeature(0);
					
				removeFeature(temp);
				
			}
			
			clearFeatureList();
			
		}
		
	}	
	
	
	/**
	 * Removes the feature by equality, then fires removefeature and detaches it from the map; the
	 * event and the detach happen even when the feature was not in the list.
	 */
	public void removeFeature(Feature feature){
		
		// Ademas de eliminar el feature de la capa, se envia un evento para que se actualice el canvas.
		
		_featureList.remove(feature);
		
		_events.trigger(new Event("removefeature", feature) );
		
		feature.removeFromMap(getMap());
		
	}

	
	public void removeMapTip(MapTip mapTip){
		
		_mapTipList.remove(mapTip);
		
	}
	
	
	/**
	 * Keeps the counter at zero or above, so an extra call does not make it negative.
	 */
	public void removeShowingMapTip(){
		
		if (_ShowingMapTipCount > 0){
			
			_ShowingMapTipCount--;
			
		}
		
	}
	
	/**
	 * Does nothing when the list is null or empty, which is the case after clearPendingTasks.
	 */
	protected void removeTask(VectorAsyncTask task){
		
		if (mTasks !=null && !mTasks.isEmpty()){
			
			mTasks.remove(task);
			
		}
		
	}
	
	
	public void setCenterInNewAddedData(boolean flag){
		
		_centerInNewAddedData = flag;
		
	}
	
	public void setComputeLabelOrientation(boolean flag){
		
		_computeLabelOrientation = flag;
		
	}
	
	
	public void setDestroyMapTipOnclose(boolean destroy){
		
		_destroyMapTipOnClose = destroy;
		
	}
	
	
	/**
	 * Styles one feature from the FeatureTypeGraphicConf found at the position of its attribute
	 * value in typeNames, so graphicConfigs must be parallel to typeNames. It sets point icons,
	 * normal and selected paints, per-scale and per-zoom style lists, borders, labels, map tip
	 * content, segment drawing, touch settings and map tip positioning, each only when the
	 * configuration supplies it. A value not found in typeNames is logged.
	 */
	public void setFeatureStyle( Feature feature, 
  						 	     String property,
		         				 ArrayList<FeatureTypeGraphicConf> graphicConfigs, 
		         				 ArrayList<String> typeNames){
	
		if (
				(feature.getGeometry() != null)
			&&
				(_map != null)
			&&
				(graphicConfigs != null)
		){
			
			String valuePropery = (String)feature.getAttributeValue(property);
			
			if (valuePropery != null){
					
				int styleIx = typeNames.indexOf(valuePropery);
	
				// A value absent from typeNames gives -1, and then only the log line below runs.
				if (styleIx >= 0){ 
					
					// En el caso de feature punto con un drawable normal o seleccionado
					if (	(feature.getGeometry() instanceof Point)
						&&	(graphicConfigs.get(styleIx).getResource() != null)
					){
						
						Marker featureMarker; 
						
						//Optimizacion de memoria
						if (_iconList.containsKey(graphicConfigs.get(styleIx).getResource())){
							featureMarker = new Marker( _iconList.get(graphicConfigs.get(styleIx).getResource()) );
						} 
						else{
							Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), graphicConfigs.get(styleIx).getResource());
							featureMarker = new Marker( src ); 
							_iconList.put(graphicConfigs.get(styleIx).getResource(), src);
						}
						
						//Setear posicion del resource imagen
						if (graphicConfigs.get(styleIx).getResourcePosition() != null){						
							featureMarker.setMarkerPosition(graphicConfigs.get(styleIx).getResourcePosition());
						}
						else if (graphicConfigs.get(styleIx).getResourcePixelPosition() != null){
							featureMarker.setGravityPoint(graphicConfigs.get(styleIx).getResourcePixelPosition());
						}
												
						feature.setIconImage(featureMarker);
						
						//Seleccionado						
						if (graphicConfigs.get(styleIx).getSelectedResource() != null){							

							Marker selectedFeatureMarker; 
							
							//Optimizacion de memoria
							if (_iconList.containsKey(graphicConfigs.get(styleIx).getSelectedResource())){
								selectedFeatureMarker = new Marker( _iconList.get(graphicConfigs.get(styleIx).getSelectedResource()) );
							} 
							else{
								Bitmap src = BitmapFactory.decodeResource( _map.getContext().getResources(), graphicConfigs.get(styleIx).getSelectedResource());
								selectedFeatureMarker = new Marker( src ); 
								_iconList.put(graphicConfigs.get(styleIx).getSelectedResource(), src);
							}
							
							//Setear posicion del resource imagen
							if (graphicConfigs.get(styleIx).getSelectedResourcePosition() != null){						
								selectedFeatureMarker.setMarkerPosition(graphicConfigs.get(styleIx).getSelectedResourcePosition());
							}
							else if (graphicConfigs.get(styleIx).getSelectedResourcePixelPosition() != null){
								
								selectedFeatureMarker.setGravityPoint(graphicConfigs.get(styleIx).getSelectedResourcePixelPosition());
								
							}
							
							feature.setSelectedIconImage(selectedFeatureMarker);
							
						}
						
					}
					
					//Estilos 
					if (graphicConfigs.get(styleIx).getStyle() != null){						
						feature.addStyle(graphicConfigs.get(styleIx).getStyle());
						feature.selectStyle(feature.getNumStyles()-1);
					}

					//Estilos por escala entre dos valores
					if(graphicConfigs.get(styleIx).getStylePerScaleList()!=null
					|| graphicConfigs.get(styleIx).getSelectedStylePerScaleList()!=null
					|| graphicConfigs.get(styleIx).getBorderStylePerScaleList()!=null
					|| graphicConfigs.get(styleIx).getSelectedBorderStylePerScaleList()!=null
					|| graphicConfigs.get(styleIx).getLabelStylePerScaleList()!=null
					|| graphicConfigs.get(styleIx).getSelectedLabelStylePerScaleList()!=null){
						// The per-scale lists receive the current map scale, so the feature can
						// pick its matching entry before any zoom event arrives.
						double currentScale = getMap().getActualScale();
						if(graphicConfigs.get(styleIx).getStylePerScaleList()!=null){
							feature.setStylePerScaleList(graphicConfigs.get(styleIx).getStylePerScaleList(),currentScale);
						}
						if(graphicConfigs.get(styleIx).getSelectedStylePerScaleList()!=null){
							feature.setSelectedStylePerScaleList(graphicConfigs.get(styleIx).getSelectedStylePerScaleList(),currentScale);
						}
						if(graphicConfigs.get(styleIx).getBorderStylePerScaleList()!=null){
							feature.setBorderStylePerScaleList(graphicConfigs.get(styleIx).getBorderStylePerScaleList(),currentScale);
						}
						if(graphicConfigs.get(styleIx).getSelectedBorderStylePerScaleList()!=null){
							feature.setSelectedBorderStylePerScaleList(graphicConfigs.get(styleIx).getSelectedBorderStylePerScaleList(),currentScale);
						}
						if(graphicConfigs.get(styleIx).getLabelStylePerScaleList()!=null){
							feature.setLabelStylePerScaleList(graphicConfigs.get(styleIx).getLabelStylePerScaleList(),currentScale);
						}
						if(graphicConfigs.get(styleIx).getSelectedLabelStylePerScaleList()!=null){
							feature.setSelectedLabelStylePerScaleList(graphicConfigs.get(styleIx).getSelectedLabelStylePerScaleList(),currentScale);
						}
					}
					if(graphicConfigs.get(styleIx).getStylePerZoomLevelList()!=null
					|| graphicConfigs.get(styleIx).getSelectedStylePerZoomLevelList()!=null
					|| graphicConfigs.get(styleIx).getBorderStylePerZoomLevelList()!=null
					|| graphicConfigs.get(styleIx).getSelectedBorderStylePerZoomLevelList()!=null
					|| graphicConfigs.get(styleIx).getLabelStylePerZoomLevelList()!=null
					|| graphicConfigs.get(styleIx).getSelectedLabelStylePerZoomLevelList()!=null){
						// The zoom-level lists likewise receive the current zoom level.
						int currentZoom = getMap().getZoomLvl();
						if(graphicConfigs.get(styleIx).getStylePerZoomLevelList()!=null){
							feature.setStylePerZoomLevelList(graphicConfigs.get(styleIx).getStylePerZoomLevelList(),currentZoom);
						}
						if(graphicConfigs.get(styleIx).getSelectedStylePerZoomLevelList()!=null){
							feature.setSelectedStylePerZoomLevelList(graphicConfigs.get(styleIx).getSelectedStylePerZoomLevelList(),currentZoom);
						}
						if(graphicConfigs.get(styleIx).getBorderStylePerZoomLevelList()!=null){
							feature.setBorderStylePerZoomLevelList(graphicConfigs.get(styleIx).getBorderStylePerZoomLevelList(),currentZoom);
						}
						if(graphicConfigs.get(styleIx).getSelectedBorderStylePerZoomLevelList()!=null){
							feature.setSelectedBorderStylePerZoomLevelList(graphicConfigs.get(styleIx).getSelectedBorderStylePerZoomLevelList(),currentZoom);
						}
						if(graphicConfigs.get(styleIx).getLabelStylePerZoomLevelList()!=null){
							feature.setLabelStylePerZoomLevelList(graphicConfigs.get(styleIx).getLabelStylePerZoomLevelList(),currentZoom);
						}
						if(graphicConfigs.get(styleIx).getSelectedLabelStylePerZoomLevelList()!=null){
							feature.setSelectedLabelStylePerZoomLevelList(graphicConfigs.get(styleIx).getSelectedLabelStylePerZoomLevelList(),currentZoom);
						}
					}
					// The selected style is appended after any normal style, so the last index
					// points at it.
					if (graphicConfigs.get(styleIx).getSelectedStyle() != null){						
						feature.addStyle(graphicConfigs.get(styleIx).getSelectedStyle());
						feature.selectStyleWhenSelected(feature.getNumStyles()-1);
					}
					
					//Estilos de borde
					if (graphicConfigs.get(styleIx).getBorderStyle() != null){						
						feature.addBorderStyle(graphicConfigs.get(styleIx).getBorderStyle());
						feature.selectBorderStyle(feature.getNumBorderStyles()-1);
						// Setting a border style also turns border drawing on; a selected border
						// style on its own does not.
						feature.setDrawBorder(true);
					}
					if (graphicConfigs.get(styleIx).getSelectedBorderStyle() != null){						
						feature.addBorderStyle(graphicConfigs.get(styleIx).getSelectedBorderStyle());
						feature.selectBorderStyleWhenSelected(feature.getNumBorderStyles()-1);
					}
										
					//Etiquetas
					if (graphicConfigs.get(styleIx).getLabelStyle() != null){										
						feature.setLabelStyle(graphicConfigs.get(styleIx).getLabelStyle());
					}
					
					//Etiquetas - Margen
					if (graphicConfigs.get(styleIx).getLabelTextSafeMargin() != null){
						feature.setLabelSafeMargin(graphicConfigs.get(styleIx).getLabelTextSafeMargin());
					}
					
					//Etiquetas seleccionadas - Style
					if (graphicConfigs.get(styleIx).getSelectedLabelStyle() != null){
						feature.setLabelSelectedStyle(graphicConfigs.get(styleIx).getSelectedLabelStyle());
					}
					
					//Maptips - Content y (Opcionales) Offset u Options
					if (graphicConfigs.get(styleIx).getMapTipContent() != null){
						
						// Picks the setMapTipContent overload by which of offset and options are
						// present; when both are present, both are passed.
						if(graphicConfigs.get(styleIx).getMapTipOffset() != null && graphicConfigs.get(styleIx).getMapTipOptions() != null)
							feature.setMapTipContent(graphicConfigs.get(styleIx).getMapTipContent(), graphicConfigs.get(styleIx).getMapTipOffset(), graphicConfigs.get(styleIx).getMapTipOptions());
						else if(graphicConfigs.get(styleIx).getMapTipOffset() != null)
							feature.setMapTipContent(graphicConfigs.get(styleIx).getMapTipContent(), graphicConfigs.get(styleIx).getMapTipOffset());
						else if(graphicConfigs.get(styleIx).getMapTipOptions() != null)
							feature.setMapTipContent(graphicConfigs.get(styleIx).getMapTipContent(), graphicConfigs.get(styleIx).getMapTipOptions());
						else
							feature.setMapTipContent(graphicConfigs.get(styleIx).getMapTipContent());
					}
					
					//Geometry
					if (graphicConfigs.get(styleIx).getDrawGeometrySegments() != null){
						feature.getGeometry().setDrawSegments(graphicConfigs.get(styleIx).getDrawGeometrySegments());
					}
					if (graphicConfigs.get(styleIx).getDrawGeometryStyle() != null){
						feature.getGeometry().setDrawSegmentsStyle(graphicConfigs.get(styleIx).getDrawGeometryStyle());
					}
					
					//Touching tolerance or TouchPriority del feature
					if (graphicConfigs.get(styleIx).getTouchingTolerance() != null){
						feature.setTouchingTolerance(graphicConfigs.get(styleIx).getTouchingTolerance());
					}
					if (graphicConfigs.get(styleIx).getTouchPriority() != null){
						feature.setTouchPriority(graphicConfigs.get(styleIx).getTouchPriority());
					}
					
					//MaptipPositioningMode del feature
					if (graphicConfigs.get(styleIx).getMaptipPositioningMode() != null){
						feature.setMaptipPositioningMode(graphicConfigs.get(styleIx).getMaptipPositioningMode());
					}

				}
				else{
					
					Log.e("[Vector]", "Property \""+property+"\" not found");
					
				}
					
			}

		}		
	}		
	
	
	public void setFormat(Format value){
		
		_format = value;
		
	}
	
	
	/**
	 * Attaches the layer to the map with the loading icon control turned off, then assigns every
	 * feature to that map in a background task and refreshes the map when it finishes.
	 */
	@Override
	public void setMap(final Map map){
		
		_activeLoadingIconControl = false;
		super.setMap(map, false);
		
		new VectorAsyncTask(
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							registerTask((VectorAsyncTask)arg);
						}
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					assignFeatureListToMap(map);
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
					refresh();
				}
				
			} , 
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
				}
			}
		).execute();
		
	}
	
	
	public void setRecicleMarkerBitmapsOnDelete(boolean flag){
		
		_recicleMarkerBitmapsOnDelete = flag;
		
	}
	
	
	public void setRefreshOnZoomChange(boolean refreshOnZoomChange){
		
		_mRefreshOnZoomChange = refreshOnZoomChange;
		
	}
	
	
	public void setStyleHandler(StyleHandler sH){
		
		_styleHandler = sH;
		
	}
	

	public void setTouchingTolerance(int touchingTolerance){
		
		_touchingTolerance = touchingTolerance;
		
	}
	
	
	/**
	 * Changes the unselect-on-click setting in the background. Features are updated only when the
	 * value differs from the current field, and the field is written on the background thread
	 * after the loop. Example: if the field is false, true updates every feature; a second call
	 * with true skips the loop.
	 */
	public void setUnselectFeaturesOnMapClick(final boolean value){
		
		new VectorAsyncTask(
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							registerTask((VectorAsyncTask)arg);
						}
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					
					if (value != _unselectFeaturesOnMapClick){
						
						int l = getNumFeatures();
						
						for (int i = 0; i < l; i++){
							
							getFeature(i).setUnselectOnMapClick(value);
							
						}
						
					}
					
					_unselectFeaturesOnMapClick = value;
					
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
					refresh();
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
				}
			}
		).execute();
		
	}
	
	
	/**
	 * Sets visibility and refreshes the map.
	 */
	@Override
	public void setVisibility(boolean v){
		
		setVisibility(v, true);
		
	}
	
	
	/**
	 * Changes visibility. When the layer goes from visible to hidden, map tips are hidden and
	 * features are marked as not drawn. The map refresh and the visibilitychanged event happen
	 * only when the value really changes, and _visibility is assigned last so those checks compare
	 * with the old value. Example: hiding a layer that is already hidden does nothing.
	 */
	@Override
	public void setVisibility(boolean v, boolean refresh){
		
		// Al quitar la visibilidad de la capa se ocultan los maptips y los features dejan de estar pintados
		if (!v && v != _visibility){
			
			if (_mapTipList != null && !_mapTipList.isEmpty()){
				int length = _mapTipList.size();
				for(int j=0; j < length; j++){
					_mapTipList.get(j).hide();
				}
			}
			
			if (_featureList != null && !_featureList.isEmpty()){
				for (Feature feature: _featureList){
					feature.setDrawn(false);
				}
			}
		}
		
		if (refresh){
			// Puede haber capas que no esten asignadas al mapa
			if (getMap()!= null){
				
				// Only a real change triggers the map refresh, so repeated calls with the same
				// value cost little.
				if (_visibility != v){
					
					getMap().refreshMap();
				}
					
			}
			
		}
		
		if (_visibility != v)
			_events.trigger(new Event("visibilitychanged", v) );
		
		_visibility = v;
		
	}
	
	
	/**
	 * Unselects every feature in the background and refreshes the map when that is done.
	 */
	public void unselectFeatures(){
		
		new VectorAsyncTask(
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							registerTask((VectorAsyncTask)arg);
						}
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					// The null check covers a task that runs after onBeforeRemove has set the list
					// to null.
					if (_featureList != null){
						
						int len = _featureList.size();
						
						for (int i = 0; i < len; i++){
							
							getFeature(i).unselect();
							
						}
						
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
					refresh();
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
				}
			}
		).execute();
		
	}
	
	/**
	 * Unselects every feature except the one whose id equals featureId. A null featureId unselects
	 * all, and a feature with a null id is always unselected.
	 */
	public void unselectFeatures(final String featureId){
		
	new VectorAsyncTask(
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							registerTask((VectorAsyncTask)arg);
						}
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					
					int l = _featureList.size();
					
					for (int i = 0; i < l; i++){
						
						if ((featureId == null) || (getFeature(i).getId() == null) 
														|| (featureId.compareTo(getFeature(i).getId()) != 0)){
							getFeature(i).unselect();
						}
							
					}
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
					refresh();
				}
			},
			new GenericHandler() {
				@Override
				public void onHandle(Object arg) {
					if (arg != null){
						if(arg instanceof VectorAsyncTask){
							removeTask((VectorAsyncTask)arg);
						}
					}
				}
			}
		).execute();
		
	}
	
	/**
	 * AsyncTask wrapper that calls four optional handlers: before in onPreExecute on the UI
	 * thread, process in doInBackground on a worker thread, then done in onPostExecute or cancel
	 * in onCancelled, both on the UI thread. The before, done and cancel handlers receive the task
	 * itself, which is how the layer registers and removes it.
	 */
	static class VectorAsyncTask extends AsyncTask<Void, Void, Void>{

		GenericHandler handlerBeforeProcess;
		GenericHandler handlerProcess;
		GenericHandler handlerDone;
		GenericHandler handlerCancel;

		VectorAsyncTask(GenericHandler handlerBeforeProcess, 
						GenericHandler handlerProcess, 
						GenericHandler handlerDone, 
						GenericHandler handlerCancel){
			
			this.handlerBeforeProcess = handlerBeforeProcess;
			this.handlerProcess = handlerProcess;
			this.handlerDone = handlerDone;
			this.handlerCancel = handlerCancel;
			
		}

		/**
		 * Passes null to the process handler, since the background work needs no task reference.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			if (handlerProcess != null){
		
				handlerProcess.onHandle(null);
				
			}
				
			
			return null;
			
		}

		/**
		 * Runs instead of onPostExecute when the task was cancelled, so the cancel handler can
		 * unregister it.
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();
			
			if(handlerCancel != null){
				
				handlerCancel.onHandle(this);
				
			}

		}

		@Override
		protected void onPostExecute(Void result) {

			if (handlerDone != null){
					
				handlerDone.onHandle(this);
				
			}
			
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			if (handlerBeforeProcess != null){
				
				handlerBeforeProcess.onHandle(this);
				
			}
			

		}
		
	}
	
	/**
	 * Single-method callback used for every step of VectorAsyncTask; the argument is the task, or
	 * null for the background step.
	 */
	protected interface GenericHandler{
		
		void onHandle(Object obj);
		
	}
}
