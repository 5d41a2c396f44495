package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

/**
 * <p>Allows to draw point features on the map display.</p> 
 * <p>When this control is activated, each single tap on the map draws a point feature at the tapped location
 * in the vector layer used by this control.</p>
 * <p>It is possible to draw one (single feature mode) or multiple features.</p>
 * <p>A beforedrawfeature event is triggered before a feature is drawn and an afterdrawfeature event after it.</p>
 * <p>New features get the feature marker (or the default feature styles if no marker is defined). 
 * setOverrideFeatureStyle(true) also applies them when an existing point feature is moved. 
 * setOverrideFeatureAttributes(true) sets the attributes defined using setFeatureAttribute() or 
 * setFeatureAttributes() to each drawn feature.</p>
 */
public class DrawFeatures extends Control {
	
	/**
	 * When null, drawing, clearing and reading coordinates silently do nothing and return null
	 * where a value is expected.
	 */
	protected Vector _vectorLayer = null;
	/**
	 * When true, taps move feature 0 instead of appending features.
	 */
	protected boolean _singleFeatureMode = false;
	
	/**
	 * Built lazily from _featureBitmap, and only once a map is set; cleared whenever the bitmap is
	 * reloaded.
	 */
	protected Marker _marker = null;
	protected Marker _selectedMarker = null;
	
	/**
	 * Kept so the bitmap can be decoded in setMap() when the id was given before a map existed.
	 */
	protected Integer _featureBitmapResource = null;
	/**
	 * Decoded only while a map is set, because the map's context supplies the resources.
	 */
	protected Bitmap _featureBitmap = null;
		
	protected Integer _featureSelectedBitmapResource = null;
	protected Bitmap _featureSelectedBitmap = null;
	
	/**
	 * Used only when no marker can be built from a bitmap.
	 */
	protected Paint _featureDefaultStyle = null;
	protected Paint _featureBorderDefaultStyle = null;
	protected Paint _featureLabelDefaultStyle = null;
	
	/**
	 * Collected always, but written to features only while _overrideFeatureAttributes is true.
	 * setFeatureAttributes() adds to this list instead of replacing it.
	 */
	protected NameValueList _featureAttributes = null;
	
	/**
	 * Affects only moves of existing point features; newly created features always get the marker
	 * or default styles.
	 */
	protected boolean _overrideFeatureStyle = false;
	protected boolean _overrideFeatureAttributes = false;
	
	/**
	 * Filters featureclicked events only; single taps are still handled.
	 */
	protected boolean _ignoreFeatureTaps = false;
	
	
	/**
	 * The listener stays registered while disabled; every event is just ignored.
	 */
	boolean _enabled = true; /**< Indicate if this component is enabled (if it is not, that prevent the control to react to interactions) */
	
	/**
	 * Constructor for class 
	 */
	public DrawFeatures()
	{
		//Call parent constructor
		super();
		
		//Default value for this control
		init();
	}
	
	/**
	 * Constructor for class 
	 * @param vectorLayer vector layer in which features are drawn
	 */
	public DrawFeatures(Vector vectorLayer)
	{
		//Call parent constructor
		super();
		
		//Default value for this control
		init();
		
		_vectorLayer = vectorLayer;
	}

	/**
	 * Constructor for class DrawFeatures
	 * @param vectorLayer vector layer in which features are drawn
	 * @param singleFeatureMode if true, only one feature can be drawn and replace the existing one if any
	 */
	public DrawFeatures(Vector vectorLayer, boolean singleFeatureMode)
	{
		//Call parent constructor
		super();
		
		//Default value for this control
		init();
		
		_vectorLayer = vectorLayer;
		// Arguments are assigned after init(), which resets _singleFeatureMode to false; assigning
		// them before init() would lose the caller's value.
		_singleFeatureMode = singleFeatureMode;
	}

	/**
	 * Constructor for class DrawFeatures
	 * @param vectorLayer vector layer in which features are drawn
	 * @param singleFeatureMode if true, only one feature can be drawn and replace the existing one if any
	 * @param featureBitmapResourceId resource id for bitmap file describing features drawn (marker)
	 */	
	public DrawFeatures(Vector vectorLayer, boolean singleFeatureMode, int featureBitmapResourceId)
	{
		//Call parent constructor
		super();
	
		//Default value for this control
		init();
		
		_vectorLayer = vectorLayer;
		_singleFeatureMode = singleFeatureMode;
		// Without a map this only stores the id; setMap() decodes the bitmap later, so the
		// constructor may run before the control is added to a map.
		setFeatureBitmapResource(featureBitmapResourceId);
	}

	/**
	 * Constructor for class 
	 * @param vectorLayer vector layer in which features are drawn
	 * @param singleFeatureMode if true, only one feature can be drawn and replace the existing one if any
	 * @param active Active state of control
	 */	
	public DrawFeatures(Vector vectorLayer, boolean singleFeatureMode, boolean active)
	{
		//Call parent constructor
		super(active);
		
		//Default value for this control
		init();
		
		_vectorLayer = vectorLayer;
		_singleFeatureMode = singleFeatureMode;
	}
	
	/**
	 * Constructor for class 
	 * @param active Active state of control
	 */
	public DrawFeatures(boolean active)
	{
		//Call parent constructor
		super(active);
		
		//Default value for this control
		init();
	}
	
	/**
	 * Function call when the control is activated
	 */
	@Override
	public void activate() 
	{
		//Backup indicator for active flag
		boolean activated = _active;
		
		//Indicate the vector layer visible (to display drawn features)
		if (_vectorLayer!=null)
			_vectorLayer.setVisibility(true);
		
		//Call parent management
		super.activate();
		
		//Do nothing if the control was already activated
		if (activated)
			return;
		
		//Check if map IS defined
		if ((_map!=null) && (_map.getPanel()!=null))
		{
			//Initialize events listener (for singletapconfirmed and featureclicked events) in order to be able to intercept clicks on the map
			getMap().getEvents().register(_actionListener, "singletapconfirmed");
			// Listeners are registered only on an inactive-to-active transition, because activated
			// is read before super.activate() changes the flag; calling activate() twice therefore
			// never registers twice. Registration also needs a map with a panel at that moment.
			getMap().getEvents().register(_actionListener, "featureclicked");
		}
	}

	/**
	 * Clear all features from vector layer used to draw features
	 */
	public void clearAllFeatures()
	{
		//Is there a vector layer and a map to display it?
		if ( (_vectorLayer!=null) && (_map!=null) )
			//Remove all features in the vector layer
			_vectorLayer.removeAllFeatures();
	}
	
	/**
	 * Clear last drawn feature from vector layer used to draw features
	 */
	public void clearFeature()
	{
		//Is there a vector layer
		if (_vectorLayer!=null)
			//Clear last feature
			clearFeature(_vectorLayer.getNumFeatures()-1);
	}
	
	/**
	 * Clear feature at specified index from vector layer used to draw features
	 * @param featureIdx index of the feature to clear from vector layer
	 */	
	public void clearFeature(int featureIdx)
	{
		//Is there a vector layer and a map to display it?
		if ( (_vectorLayer!=null) && (_map!=null) && (featureIdx>=0) && (featureIdx<_vectorLayer.getNumFeatures()) )
		{
			//Get the feature at specified index
			Feature feature = _vectorLayer.getFeature(featureIdx);
			
			//Check if the geometry type is point
			if (feature.getGeometry() instanceof Point)
				//Remove the feature from the vector layer
				_vectorLayer.removeFeature(feature);
		}
	}
	
	/** 
	 * Function call when the control is deactivated
	 */
	@Override
	public void deactivate() 
	{
		//Check if map IS defined
		if ( (_map!=null) && (_map.getPanel()!=null) )
		{
			//Unregister events listener (for singletapconfirmed and featureclicked events) and stop intercepting clicks on map
			getMap().getEvents().unregister(_actionListener, "singletapconfirmed");
			// Unregisters even if the control was never activated; visibility is hidden before the
			// parent state changes.
			getMap().getEvents().unregister(_actionListener, "featureclicked");
		}
				
		//Hide the vector layer
		if (_vectorLayer!=null)
			_vectorLayer.setVisibility(false);
		
		//Call parent management
		super.deactivate();
	}	
	
	/**
	 * Function call when object must be free
	 */
	@Override
	public void destroy()
	{
		//Call destroy from parent
		super.destroy();

		//Release marker linked to this type of feature (and its bitmap)
		_marker = null;
		// The markers are dropped before the bitmaps they wrap are recycled.
		if (_featureBitmap!=null)
			_featureBitmap.recycle();
		
		//Release selected marker linked to this type of feature (and its bitmap)
		_selectedMarker = null;
		if (_featureSelectedBitmap!=null)
			_featureSelectedBitmap.recycle();
		
		//Clear vector layer
		clearAllFeatures();
		
		//Destroy styles for drawn features
		_featureDefaultStyle = null;
	}

	/**
	 * Draw a feature at specified coordinates in the vector layer used to draw features
	 * @param featureIdx index of the feature to draw in the vector layer
	 * @param coord point coordinates to draw
	 */	
	public void drawFeature(int featureIdx, Coordinates coord)
	{
		//Is there a vector layer and a map to display it?
		if ((_vectorLayer!=null) && (_map!=null))
		{
			// The three branches decide which feature gets the point. An index outside 0..size-1
			// always appends, so with 3 features drawFeature(5, c) adds the new one at index 3,
			// not 5. An in-range point feature is moved in place. An in-range feature of another
			// geometry is left alone and a new point is appended after it. Attribute overriding
			// and the refresh below run in all three cases, moves included.
			Feature feature;
			
			//Check the feature id
			if ((featureIdx<0) || (featureIdx>=_vectorLayer.getNumFeatures()))
			{
				//Create a new feature and add it to the vector layer
				feature = new Feature(new Point(coord.getX(), coord.getY(), _map.getProjection()));
				
				//Use marker
				Marker marker = getFeatureMarker();
				
				//Is marker defined?
				if (marker==null)
				{
					//Use default style; initialize feature default styles (if defined in control)
					if (getFeatureDefaultStyle()!=null)
					{
						// Border and label styles are used only together with a default style;
						// without one the feature gets no style from this control at all.
						feature.addStyle(getFeatureDefaultStyle());
						if (getFeatureBorderDefaultStyle()!=null)
							feature.addBorderStyle(getFeatureBorderDefaultStyle());
						if (getFeatureLabelDefaultStyle()!=null)
							feature.setLabelStyle(getFeatureLabelDefaultStyle());
					}
				}
				else
				{
					//Set marker
					feature.setIconImage(marker);
					
					//Initialize feature default marker when clicked
					Marker selectedMarker = getFeatureSelectedMarker();
					// A selected marker is applied only alongside a normal marker; a selected
					// bitmap has no effect on features drawn with default styles.
					if (selectedMarker!=null)
						feature.setSelectedIconImage(selectedMarker);
				}
				
				//Add feature to vector layer
				_vectorLayer.addFeature(feature);
			}
			else
			{
				//Retrieve feature from vector layer
				feature = _vectorLayer.getFeature(featureIdx);
				
				//Check if the feature is a point
				if (feature.getGeometry() instanceof Point)
				{
					//Update its location
					feature.setGeometry(new Point(coord.getX(), coord.getY(), _map.getProjection()));
					
					//Does the control override feature images?
					if (getOverrideFeatureStyle())
					{
						//Use marker
						Marker marker = getFeatureMarker();
						
						//Is marker defined?
						if (marker!=null)
						{
							//Set marker
							feature.setIconImage(marker);
							
							//Initialize feature default marker when clicked
							Marker selectedMarker = getFeatureSelectedMarker();
							// As for new features, the selected marker is applied only when a
							// normal marker exists.
							if (selectedMarker!=null)
								feature.setSelectedIconImage(selectedMarker);
						}
						else if (getFeatureDefaultStyle()!=null)
						{
							//Use default style; initialize feature default styles (if defined in control)
							feature.addStyle(getFeatureDefaultStyle());
							// Reached only when overriding is on and no marker can be built; the
							// marker takes precedence over default styles.
							if (getFeatureBorderDefaultStyle()!=null)
								feature.addBorderStyle(getFeatureBorderDefaultStyle());
							if (getFeatureLabelDefaultStyle()!=null)
								feature.setLabelStyle(getFeatureLabelDefaultStyle());
						}
					}
				}
				else
				{
					//Create a new feature and add it to the vector layer
					feature = new Feature(new Point(coord.getX(), coord.getY(), _map.getProjection()));
					
					//Use marker
					Marker marker = getFeatureMarker();
					
					//Is marker defined?
					if (marker==null)
					{
						//Use default style; initialize feature default styles (if defined in control)
						if (getFeatureDefaultStyle()!=null)
						{
							// Same rule as above: border and label styles need the default style
							// to be set.
							feature.addStyle(getFeatureDefaultStyle());
							if (getFeatureBorderDefaultStyle()!=null)
								feature.addBorderStyle(getFeatureBorderDefaultStyle());
							if (getFeatureLabelDefaultStyle()!=null)
								feature.setLabelStyle(getFeatureLabelDefaultStyle());
						}
					}
					else
					{
						//Set marker
						feature.setIconImage(marker);
						
						//Initialize feature default marker when clicked
						Marker selectedMarker = getFeatureSelectedMarker();
						// Same precedence as for new features: marker first, selected marker only
						// with it.
						if (selectedMarker!=null)
							feature.setSelectedIconImage(selectedMarker);
					}

					//Add feature to vector layer
					_vectorLayer.addFeature(feature);
				}
			}

			//Any attributes defined and do we override feature attribute?
			if ((_featureAttributes!=null) && (_overrideFeatureAttributes))
			{
				//Get number of attributes
				int attributesCnt = _featureAttributes.getSize();
				
				//Loop in attributes
				for (int attributedIdx=0; attributedIdx<attributesCnt; attributedIdx++)
					//Set attribute
					feature.setAttribute(_featureAttributes.getElement(attributedIdx).getName(), _featureAttributes.getElement(attributedIdx).getValue());
			}
			
			//Refresh vector layer
			_vectorLayer.refresh();
		}
	}

	/**
	 * Draw a feature at specified coordinates in the vector layer used to draw features (feature index is set to the size of the vector layer)
	 * @param coord point coordinates to draw
	 */
	public void drawFeature(Coordinates coord)
	{
		//Is there a vector layer?
		if (_vectorLayer!=null)
			//Draw a new feature
			drawFeature(_vectorLayer.getNumFeatures(), coord);
	}
	
	/**
	 * Get feature attributes to be defined to each new feature
	 */
	public NameValueList getFeatureAttributes()
	{
		// The internal list is returned, so changes made to it apply to features drawn later.
		return _featureAttributes;
	}
	
	/**
	 * Get default border style applied to new drawn features
	 */
	public Paint getFeatureBorderDefaultStyle()
	{
		//Return default border style
		return _featureBorderDefaultStyle;
	}
	
	/**
	 * Get coordinates of last feature instance of type point drawn by the user in vector layer used by control
	 */
	public Coordinates getFeatureCoordinates()
	{
		//Is defined   vector layer?
		if (_vectorLayer!=null)
			//Get coordinates of each feature instance of type point at specified index
			return getFeatureCoordinates(_vectorLayer.getNumFeatures()-1);
		
		//No coordinates found
		return null;
	}
	
	/**
	 * Get coordinates of feature instance of type point at specified index in vector layer used by control 
	 * @param featureIdx index of the feature to get in the vector layer
	 */
	public Coordinates getFeatureCoordinates(int featureIdx)
	{
		//Check if there is a layer and a map to display it
		if ( (_vectorLayer!=null) && (_map!=null) && (featureIdx>=0) && (featureIdx<_vectorLayer.getNumFeatures()) )
		{
			//Get feature at specified index
			Feature feature = _vectorLayer.getFeature(featureIdx);
			
			//Is the geometry is a point
			if (feature.getGeometry() instanceof Point)
				//Return the coordinates with the map projection of the geometry used by the feature
				return new Coordinates(feature.getGeometry().getBounds().getMinX(), feature.getGeometry().getBounds().getMinY(), _map.getProjection());
		}
		
		//No coordinates if no point geometry available
		return null;
	}
	
	/**
	 * Get default style applied to new drawn features
	 */
	public Paint getFeatureDefaultStyle()
	{
		//Return default style
		return _featureDefaultStyle;
	}

	/**
	 * Get default label style applied to new drawn features
	 */
	public Paint getFeatureLabelDefaultStyle()
	{
		//Return default label style
		return _featureLabelDefaultStyle;
	}
	
	/**
	 * Get marker displayed for features (null if no feature bitmap is loaded)
	 */
	public Marker getFeatureMarker()
	{
		//Check if map IS defined
		if ( (_map!=null) && (_marker==null) && (_featureBitmap!=null) )
			//Initialize marker
			_marker = new Marker(_featureBitmap);
		
		//Return created marker from feature bitmap (or null otherwise)
		return _marker;
	}

	/**
	 * Get marker displayed for selected features (null if no selected feature bitmap is loaded)
	 */
	public Marker getFeatureSelectedMarker()
	{
		//Check if map IS defined
		if ( (_map!=null) && (_selectedMarker==null) && (_featureSelectedBitmap!=null) )
			//Initialize marker
			_selectedMarker = new Marker(_featureSelectedBitmap);
		
		//Return created marker for feature clicked from feature bitmap (or null otherwise)
		return _selectedMarker;
	}
	
	/**
	 * Get vector layer in which drawn features are transferred
	 */
	public Vector getLayer()
	{
		return _vectorLayer;
	}
	
	/**
	 * Get indicator if feature attributes are overriden when drawing new features
	 */
	public boolean getOverrideFeatureAttributes()
	{
		return _overrideFeatureAttributes;
	}
	
	/**
	 * Get indicator if marker are overriden when drawing features
	 */
	public boolean getOverrideFeatureStyle()
	{
		return _overrideFeatureStyle;
	}
	
	/**
	 * Get indicator if single feature mode is set to this control
	 */
	public boolean getSingleFeatureMode()
	{
		return _singleFeatureMode;
	}
	
	/**
	 * Get indicator if featureclicked events are ignored by this control
	 */
	public boolean ignoreFeatureTaps()
	{
		return _ignoreFeatureTaps;
	}
	
	/**
	 * Perform default initialization for this control
	 */
	protected void init() {
		//Default settings for this control (overriding default one)
		_isToggle = true;
		// init() runs in every constructor right after super(), so any field it resets must be
		// assigned after it.
		_isExcluder = false;
		
		//Default value for single feature mode
		_singleFeatureMode = false;
	}
	
	/**
	 * Enable or disable this control
	 * @param enabled Indicate if this component must be enabled
	 */
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Define a feature attribute set to drawn features (when overriding feature attributes).
	 *@param name: name of the attribute
	 *@param value: value of the attribute for the feature
	 */
	public void setFeatureAttribute(String name, Object value)
	{
		//Check parameter
		if (name==null)
			return;
		
		//Is data attribute structure initialized?
		if (_featureAttributes==null)
			//Initialize it
			_featureAttributes = new NameValueList();
		
		//Set the attribute
		_featureAttributes.addValue(name, value);
	}

	/**
	 * Define feature attributes set to drawn features (when overriding feature attributes).
	 *@param attributes: list of attributes to set
	 */
	public void setFeatureAttributes(NameValueList attributes)
	{
		//Check parameters
		if ( (attributes==null) || (attributes.getSize()<=0) )
			return;
		
		//Is data attribute structure initialized?
		if (_featureAttributes==null)
			//Initialize it
			_featureAttributes = new NameValueList();
		
		//Get attribute count
		int attributesCnt = attributes.getSize();
		
		//Loop in attributes
		for (int attributedIdx=0; attributedIdx<attributesCnt; attributedIdx++)
		{
			//Get current attributes
			NameValue currAttribute = attributes.getElement(attributedIdx);
			
			//Set the attribute
			_featureAttributes.addValue(currAttribute.getName(), currAttribute.getValue());
		}
	}
	
	/**
	 * Define resource id of feature symbol (bitmap mark resource added in resources) for a non-selected feature
	 */
	public void setFeatureBitmapResource(int resourceId)
	{
		//Save bitmap resource id to initialize
		_featureBitmapResource = resourceId;
		
		//Check if map IS defined
		if (_map!=null)
		{
			//Release bitmap if it was already defined and no marker uses it
			if ((_featureBitmap!=null) && (_marker==null))
				_featureBitmap.recycle();
			// The old bitmap is recycled only when no marker wraps it, since features already
			// drawn may still display that marker. The marker is cleared so the next
			// getFeatureMarker() builds one from the newly decoded bitmap.
			_marker = null;
			
			//Load bitmap resource
			_featureBitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), resourceId);
		}
	}
	
	/**
	 * Define default border style applied to new drawn features
	 */
	public void setFeatureBorderDefaultStyle(Paint borderStyle)
	{
		_featureBorderDefaultStyle = borderStyle;
	}
	
	/**
	 * Define default style applied to new drawn features
	 */
	public void setFeatureDefaultStyle(Paint style)
	{
		_featureDefaultStyle = style;
	}
	
	/**
	 * Define default label style applied to new drawn features
	 */
	public void setFeatureLabelDefaultStyle(Paint labelStyle)
	{
		_featureLabelDefaultStyle = labelStyle;
	}
	
	/**
	 * Define resource id of clicked feature symbol (bitmap mark resource added in resources) 
	 */
	public void setFeatureSelectedBitmapResource(int resourceId)
	{
		//Save bitmap resource id to initialize
		_featureSelectedBitmapResource = resourceId;
		
		//Check if map IS defined
		if (_map!=null)
		{
			//Release bitmap if it was already defined and no marker uses it
			if ((_featureSelectedBitmap!=null) && (_selectedMarker==null))
				_featureSelectedBitmap.recycle();
			// Same rule as for the normal bitmap: recycle only if no selected marker wraps it,
			// then clear the marker so it is rebuilt from the new bitmap.
			_selectedMarker = null;
			
			//Load bitmap resource
			_featureSelectedBitmap = BitmapFactory.decodeResource(_map.getContext().getResources(), resourceId);
		}
	}
	

	/**
	 * Define if featureclicked events are ignored by this control
	 * @param ignoreFeatureTaps indicator to ignore featuretaps (true if enabled, false otherwise)
	 */
	public void setIgnoreFeatureTaps(boolean ignoreFeatureTaps)
	{
		//Set indicator
		_ignoreFeatureTaps = ignoreFeatureTaps;
	}
	
	/**
	 * Set vector layer in which drawn features are transferred
	 */
	public void setLayer(Vector vectorLayer)
	{
		// Features already drawn stay in the previous layer. Visibility of the new layer is
		// changed only by activate() or deactivate().
		_vectorLayer = vectorLayer;
	}
	
	/**
	 * Set vector layer in which drawn features are transferred
	 */
	public void setLayer(String name)
	{
		//Check if there is a map
		if (_map!=null)
		{
			//Get specified and check it is a vector
			Layer layer = _map.getLayerByName(name);
			// An unknown name or a non-vector layer leaves the current layer unchanged; without a
			// map the call is ignored.
			if (layer instanceof Vector)
				_vectorLayer = (Vector)layer;
		}
	}
	
	/**
	 * Define current map
	 */
	@Override
	public void setMap(Map map) 
	{
		//Call parent definition
		super.setMap(map);
		
		//Has resource bitmap id was defined?
		if ( (_featureBitmapResource!=null) && (_featureBitmap==null) )
			//Update resource id
			setFeatureBitmapResource(_featureBitmapResource);
		
		//Has selected resource bitmap id was defined?
		if ( (_featureSelectedBitmapResource!=null) && (_featureSelectedBitmap==null) )
			//Update resource id
			setFeatureSelectedBitmapResource(_featureSelectedBitmapResource);
	}
	
	/**
	 * Set indicator if feature attributes are overriden when creating a new feature
	 */
	public void setOverrideFeatureAttributes(boolean override)
	{
		_overrideFeatureAttributes = override;
	}
	
	/**
	 * Set indicator if marker are overriden when moving an existing feature
	 */
	public void setOverrideFeatureStyle(boolean override)
	{
		// Applies only when an existing point feature is moved; new features always take the
		// marker or default styles.
		_overrideFeatureStyle = override;
	}
	
	/**
	 * Set single feature mode to this control
	 */
	public void setSingleFeatureMode(boolean singleFeatureMode)
	{
		// Takes effect on the next tap; features already drawn are not removed when switching to
		// single mode.
		_singleFeatureMode = singleFeatureMode;
	}

	/**
	 * Shared by both registered event types and always returns false. featureclicked passes the
	 * filter only when feature taps are not ignored, and the drawing branch runs only for
	 * singletapconfirmed with a map set. In single feature mode index 0 is used: on an empty layer
	 * that appends the first feature, and later taps move it. Otherwise every tap appends at the
	 * current size.
	 */
	protected ActionListener _actionListener = new ActionListener() {
		/**
		 * Function call when an action is launched on the map
		 */
		@Override
      public boolean actionPerformed(Event event) {
			
	        //Check if action context (enabled and not ignoring feature taps if event is featureclicked) is detected
	        if ( (!_enabled) || ((ignoreFeatureTaps()) && (event.getType().compareTo("featureclicked")==0)) )
	        	return false;
	        	        
	        //Check if the event is a single tap on a map
	        if ( (event.getType().compareTo("singletapconfirmed")==0) && (_map!=null) )
	        {
				// Tap positions are truncated to whole pixels, so a tap at 120.7, 45.2 is
				// converted from pixel 120, 45.
				MotionEvent motionEvent = null;
	        	
	        	//Retrieve motion event
	    		if ( (event.getObject()!=null) && (event.getObject() instanceof MotionEvent) )
			    	motionEvent = (MotionEvent)event.getObject();
	        	
				//Info about location
				if (motionEvent!=null)
				{
		        	//Initialize pixel in which tap event is performed
			        Pixel pixel = new Pixel((int)motionEvent.getX(), (int)motionEvent.getY());
			        
			        //Get coordinates in map referential
			        Coordinates coord = _map.getCoordFromPixel(pixel, false);

			         // "Point" event
		            getMap().getEvents().trigger(new Event("beforedrawfeature", coord));
		            
		            //Is control in single feature mode?
		            if (getSingleFeatureMode()==true)
		            {
		            	//Draw feature 0 with specified location
		            	drawFeature(0, coord);
		            	
		                //Is there a maptip associated to the feature?
		                if (getLayer().getFeature(0).getMapTip()!=null)
		                {
			                //Get the feature at specified index
			                Feature currFeature = getLayer().getFeature(0);

			                //Display maptip at the picked coordinates
			                currFeature.setMaptipCoordinates(coord, true);
		                }
		            }
		            else
		            {
		            	//Draw a new feature with specified location
		            	drawFeature(getLayer().getNumFeatures(), coord);
		            	
		                //Is there a maptip associated to the feature?
		                if (getLayer().getFeature(getLayer().getNumFeatures()-1).getMapTip()!=null)
		                {
			                //Get the feature at specified index
			                Feature currFeature = getLayer().getFeature(getLayer().getNumFeatures()-1);

			                //Display maptip at the picked coordinates
			                currFeature.setMaptipCoordinates(coord, true);
		                }
		            }
	                
		            //Publish event
		            getMap().getEvents().trigger(new Event("afterdrawfeature", getLayer().getFeature(getLayer().getNumFeatures()-1)));
				}
	        }
	        
	        //No further action to do
	        return false;
      }
	};
}
