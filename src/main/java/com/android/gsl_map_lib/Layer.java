package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.layer.Google;

import java.util.ArrayList;

public class Layer {
	//-------------------------------------------------------------------------
	//	properties
	//-------------------------------------------------------------------------
	/**
	 * property: _name
	 * <pre><code>
	 *	Type: {String}  
	 *	Layer's name.
	 * </code></pre>
	 */
	protected String			_name				= "";
	
	/**
	 * property: _type
	 * <pre><code>
	 *	Type: {String}  
	 *	Layer's type.
	 * </code></pre>
	 */
	protected String			_type				= "";
	
	/**
	 * property: _map
	 * <pre><code>
	 *	Type: {Map}  
	 *	The Map this layer is attached to
	 * </code></pre>
	 */
	protected Map				_map				= null;
	
	/**
	 * property: _visibility
	 * <pre><code>
	 *	Type: {Boolean}  
	 *	Indicates whether or not to draw the layer.
	 * </code></pre>
	 */
	protected boolean				_visibility			= true;

	/**
	 * property: _hidden
	 * <pre><code>
	 *	Type: {Boolean}  
	 *	Indicates whether the layer is hidden because the map is out of its max extent.
	 * </code></pre>
	 */
	protected boolean				_hidden			    = false;
	protected boolean				_storedVisibility   = true;
	
	/**
	 * property: _projection
	 * <pre><code>
	 *	Type: {String}  
	 * 	The layer's projection. By default is "EPSG:4326"
	 * </code></pre>
	 */
	protected String	_projection			= "EPSG:4326";
	
	/**
	 * property: _extent
	 * <pre><code>
	 *	Type: {Extent}  
	 * 		 If not null, defines the zone to represent. If null, the extent of the map is used.
	 * </code></pre>
	 */
	protected Extent	_extent				= null;
	
	/**
	 * property: _maxExtent
	 * <pre><code>
	 * 		Type: {Extent}  
	 * 		The maximum geographic extent that this layer can ever display.
	 * 		If not null, defines the zone where the layer should be displayed if ignoreMaxExtentConstraint is not set to true. By
	 * 		default, it's the max extent of the map  
	 * </code></pre>
	 */
	protected Extent	_maxExtent; 
	
	/**
	 * property: _alwaysLoadAllTiles
	 * <pre><code>
	 * 		Type: {Boolean}  
	 * 		By defaut to false, indicates if the tile-based layers (like wmts or osm) always have to load all 
	 * 		the tiles in view even if some of them aren't visible.
	 * 		This should be set to true if the tile layer is partially transparent (for exemple with pngs).
	 * </code></pre>
	 */
	protected boolean		_alwaysLoadAllTiles		= false; 
	
	/**
	 * property: _events
	 * <pre><code> 
	 * 		Type: {EventsManager}
	 * 		Events manager to capture 'layer' events.
	 * </code></pre>
	 */
	protected EventsManager   _events					= new EventsManager();; 
	
	
	/** 
	 * property: _transitionEffect 
	 * <pre><code>
	 * 		Type: {String}
	 * 		Transition effect type
	 * </code></pre>
	 */
	protected String _transitionEffect = null;
	
	
	/** 
	 * property: _activeLoadingIconControl 
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		True to active loading icon visibility control
	 * </code></pre>
	 */
	public boolean _activeLoadingIconControl = true;
	
	
	/** 
	 * property: _strategyList 
	 * <pre><code>
	 * 		Type: {Array (Strategy)}
	 * 		List of strategies of this layer
	 * </code></pre>
	 */
	protected ArrayList<Strategy> _strategyList = new ArrayList<Strategy>();	
	
	
	
	/** 
	 * property: _ignored 
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		True to ignore this layer when rendering the map
	 * </code></pre>
	 */
	protected boolean _ignored = false;	
	
	
	protected boolean _visibilityScaleLimited = false;
	protected double _maxVisibleScale;
	protected boolean _scaleLimitHidden = false;
	protected boolean _scaleLimitVisibilityStored = false;
	

    protected boolean ignoreMaxExtentConstraint = false;
	
	/** 
	 * property: alwaysInRange
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		If true, the layer is always in range. Otherwise it is in range
	 * 		only when the map resolution is between <minResolution> and
	 * 		<maxResolution> (a null bound is not checked).
	 * </code></pre>
	 */
	protected Boolean alwaysInRange = true;
	
	
	/** 
	 * property: minResolution
	 * <pre><code>
	 * 		Type: {Number}
	 * 		This value, if present, is the minimum resolution at which
	 * 		the layer is in range. Ignored if alwaysInRange is true.
	 * </code></pre>
	 */
	protected Double minResolution = null;
	
	/** 
	 * property: maxResolution
	 * <pre><code>
	 * 		Type: {Number}
	 * 		See minResolution. MinResolution and maxResolution are used to
	 * 		determine if the layer is in range or not.
	 * </code></pre>
	 */
	protected Double maxResolution = null;
	
	
	/** 
	 * property: inRange
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		True if the layer can be drawn at the current map resolution.
	 * </code></pre>
	 */
	protected boolean inRange = false;
	
	
	/** 
	 * property: display
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		Should be drawed or not layer
	 * </code></pre>
	 */
	protected boolean display = false;

	/**
     * property: showDefaultTileOnLoadingFail
     * <pre><code>
     * 		{Boolean}
     * 		True to show default tile when loading fail
     * </code></pre>
     */
    protected boolean showDefaultTileOnLoadingFail = false;
    

	/** 
	 * property: hideIfOutOfScope
	 * <pre><code>
	 * 		Type: {Boolean}
	 * 		Should be drawed or not layer if it out of scope
	 * </code></pre>
	 */
	protected boolean hideIfOutOfScope = true;

	/** 
	 * property: isBaseLayer
	 * <pre><code>
	 * 		{Boolean} 
	 * 		Whether or not the layer is a base layer.
	 * </code></pre>
	 */
	protected boolean isBaseLayer = false;

	
	//-------------------------------------------------------------------------
	//	constructors
	//-------------------------------------------------------------------------
	/**
	 * Constructor: Layer
	 *	Constructor
	 */
	public Layer()
	{
		// do nothing
	}

	
	/**
	 * Constructor: Layer
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- {String} - name of the layer
	 * </code></pre>
	 */
	public Layer(String name)
	{	
		this._name = name;
	}
	
	
	
	//-------------------------------------------------------------------------
	//	methods
	//-------------------------------------------------------------------------
	/**
	 * Method: addStrategy
	 *	Add a strategy to this layer
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- strategy {Strategy} - Strategy to be added
	 * </code></pre>
	 */
	public void addStrategy(Strategy strategy)
	{
		this._strategyList.add(strategy);
		strategy.setLayer(this);
	}
	
	
	
	
	/**
	 * Method: calculateInRange
	 * 	Calculate if this layer is in range (that can be drawed or not) at the current map resolution.
	 * 
	 */
	public boolean calculateInRange()
	{
		boolean inRange = false;
		
		if (this.alwaysInRange)
		{
			inRange = true;
		}
		else
		{
			if(this.getMap()!=null)
			{
				Double res = null;
				if ( this.getMap().getBaseLayer().getClass().getSimpleName().compareTo("Google")== 0 && ((com.android.gsl_map_lib.layer.Google )this.getMap().getBaseLayer()).usesSphericalMercator()) {
					res = ((Google )this.getMap().getBaseLayer()).getMercatorResolution(this.getMap().getZoomLvl());
			    }
				if (res == null) {
					res =  this.getMap().getResolution();
				}
				
				inRange = ( (this.minResolution == null || res >= this.minResolution)
						 && (this.maxResolution == null || res <= this.maxResolution) );
				
			}
			
			
		}
		
		return inRange;
	}
	
	
	
	/**
	 * Method: changeProjection
	 * 		Change the layer's projection and extent
	 * 
	 * Parameters:
	 * - {String} newProjection
	 */
	public void changeProjection(String newProjection) 
	{
		this._projection = newProjection;
		
		if (this._extent != null)
		{
			this._extent.changeProjection(newProjection);
		}
		if (this._maxExtent !=  null)
		{
			this._maxExtent.changeProjection(newProjection);
		}
		
	}
	
	
	
	/** 
	 * Method: clearScaleLimit 
	 * 		clear all scale limitation of this layer
	 * 
	 */
	public void clearScaleLimit() 
	{
		_visibilityScaleLimited = false;
	    _maxVisibleScale = -1;				
	}	
	
	
	
	/**
	 * Method: destroy
	 * 	destructor
	 */
	public void destroy()
	{
		this._name = null;	
		this._type = null;	
		this._map = null;
		this._projection = null;		   // current layer's projection
		this._extent = null;			  // current layer's extent, null value means equal to map extent
		this._maxExtent = null; 		   // max extent that this layer can display
		
		if (this._events != null)
		{
			this._events.destroy();
		}
		this._events = null;		// manager for layer's events
		this._transitionEffect = null;
		
		
		if (this._strategyList != null)
		{
			this._strategyList.clear();
		}
		this._strategyList = null;
	}
	
	
	/**
	 * Method: display
	 * <pre><code>
	 * 		Set particular state for whether or not it should be displayed
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- display {Boolean} - Set to display or not 
	 * </code></pre>
	 */
	public void display(boolean display)
	{
		this.display = display;
	}
	
	
	
	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * </code></pre>
	 */
	public void draw(Canvas canvas)
	{
		draw(canvas, 0, 0);
	}

	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * 	- dx {Integer} - delta x
	 * 	- dy {Integer} - delta y
	 * </code></pre>
	 */
	public void draw(Canvas canvas, int dx, int dy)
	{
		int canvasWidth = Math.round( _map.getWidth() / 2 );
		int canvasHeight = Math.round(_map.getHeight() /2 );
		
		// Hide layer if out of its max extent
		if (!this.ignoreExtentConstraints() && this.hideLayerIfOutScope())
		{
			boolean mapInMaxExtent = false;
			if (this._maxExtent !=null)
			{
				Coordinates mapCenter =_map.getCoordFromPixel(canvasWidth - dx, canvasHeight - dy, false);
				mapInMaxExtent = this._maxExtent.contains(mapCenter);
			}
		
			if( this._hidden==false && this._maxExtent!=null && mapInMaxExtent==false  )
			{
				this._hidden = true;
				this._storedVisibility = this._visibility;
				this._visibility =false;
			}
			else if( this._hidden==true && mapInMaxExtent==true )
			{
				this._hidden =false;
				this._visibility =this._storedVisibility;
			}
			
		}

	}
	
	
	
	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * 	- dx {Integer} - delta x
	 * 	- dy {Integer} - delta y
	 * 	- autoRefresh {boolean}
	 * 	- applyDxDy {boolean} - if apply dx, dy
	 *  - matrix {Matrix} - transformation matrix for rescale, rotation, translation
	 * </code></pre>
	 */

	public void draw(Canvas canvas, int dx, int dy, boolean autoRefresh, boolean applyDxDy, Matrix matrix)
	{
		this.draw(canvas, dx, dy);
	}
	


	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * 	- dx {Integer} - delta x
	 * 	- dy {Integer} - delta y
	 *  - matrix {Matrix} - transformation matrix
	 * </code></pre>
	 */
	public void draw(Canvas canvas, int dx, int dy, Matrix matrix)
	{
		this.draw(canvas, dx, dy);
	}
	
	
		
	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * 	- imgPlot {Extent} - extent of the image to plot
	 * 	- dx {Integer} - delta x
	 * 	- dy {Integer} - delta y
	 * </code></pre>
	 */
	public void draw(Canvas canvas, Extent imgPlot, int dx, int dy)
	{
		int canvasWidth = Math.round( _map.getWidth() / 2 );
		int canvasHeight = Math.round( _map.getHeight() /2 );
		// Hide layer if out of its max extent
		if (!this.ignoreExtentConstraints() && this.hideLayerIfOutScope())
		{
			boolean mapInMaxExtent = false;
			if (this._maxExtent !=null)
			{
				Coordinates mapCenter = _map.getCoordFromPixel( canvasWidth - dx, canvasHeight - dy, imgPlot.getMinX(),imgPlot.getMinY(), imgPlot.getMaxX(),imgPlot.getMaxY() ,imgPlot.getProjection());
				mapInMaxExtent = this._maxExtent.contains(mapCenter);
			}
			
			if( this._hidden==false && this._maxExtent!=null && mapInMaxExtent==false  )
			{
				this._hidden = true;
				this._storedVisibility = this._visibility;
				this._visibility =false;
			}
			else if( this._hidden==true && mapInMaxExtent==true )
			{
				this._hidden =false;
				this._visibility =this._storedVisibility;
			}
			
		}

	}
	
	
	public void draw(Canvas canvas, Extent imgPlot, int dx, int dy, Matrix matrix)
	{
		this.draw(canvas, imgPlot, dx, dy);
	}
	
	
	/**
	 * Method: draw
	 * <pre><code>
	 * 		Draw layer
	 * </code></pre>
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	- canvas {Canvas} - canvas on which to draw
	 * 	- imgPlot {Extent} - extent of the image to plot
	 * 	- dx {Integer} - delta x
	 * 	- dy {Integer} - delta y
	 * 	- autoRefresh {boolean}
	 * 	- applyDxDy {boolean} - if apply dx, dy
	 *  - matrix {Matrix} - transformation matrix for rescale, rotation, translation
	 * </code></pre>
	 */
	public void draw(Canvas canvas, Extent imgPlot, int dx, int dy, boolean autoRefresh, boolean applyDxDy, Matrix matrix)
	{
		this.draw(canvas, imgPlot,dx, dy);
	}
	
	
	/**
	 * Method: getActiveLoadingIconControl
	 * 	Get actice loading icon control is true of false
	 * 
	 * Returns:
	 * 	{Boolean}
	 */
	public boolean getActiveLoadingIconControl()
	{
		return this._activeLoadingIconControl;
	}
	
	/**
	 * Method: getAlwaysInRange
	 *	Get the flag for this layer
	 * 
	 * Returns:
	 * 	{Boolean} - the flag for this layer
	 */
	public boolean getAlwaysInRange()
	{
		return this.alwaysInRange;
	}
	
	
	/**
	 * Method: getDisplay
	 *	Get the flag for this layer
	 * 
	 * Returns:
	 * 	{Boolean} - the flag for this layer
	 */
	public boolean getDisplay()
	{
		return this.display;
	}
	
	
	/**
	 * Method: getEvents
	 *	Return events manager of this layer
	 *	
	 * Returns
	 *	{EventsManager}
	 */
	public EventsManager getEvents()
	{
		return this._events;
	}

	
	/**
	 * Method: getExtent
	 *	Get the extent of this layer, or the extent of the map if none is set
	 * 
	 * Returns:
	 * 	{Extent} - the extent of this layer
	 */
	public Extent getExtent()
	{
		Extent extent = this._extent;
		if (this._extent == null)
		{
			// = extent of map
			extent = this.getMap().getExtent();
			
			if (this.getProjection().compareTo(extent.getProjection() )!= 0 )
			{
				// project map extent to current layer projection
				extent.changeProjection( this.getProjection() );
			}
			
			
		}
		return extent;
	}
	
	
	
	/**
	 * Method: getGraphicObjectList
	 * 		Return the list of graphic objects 
	 * 
	 * Returns
	 * 	{Array (GraphicObject)}
	 */
	public ArrayList<GraphicObject> getGraphicObjectList()
	{
		return new ArrayList<GraphicObject>();
	}


	
	/**
	 * Method: getInRange
	 * 	
	 * Returns
	 * 	{Boolean} flag
	 */
	public boolean getInRange()
	{
		return this.inRange;
	}
	
	
			
	/**
	 * Method: getIsBaseLayer
	 *	Get the flag for this layer indicating whether it is a base layer
	 * 
	 * Returns:
	 * 	{Boolean} - the flag for this layer indicating whether it is a base layer
	 */
	public boolean getIsBaseLayer()
	{
		return this.isBaseLayer;
	}
	
	
	
	
	/**
	 * Method: getLoadAlwaysAllTiles
	 * 	Flag indicating whether tile-based layer always has to load all the tiles in view 
	 * 	even if some of them aren't desplayed.
	 * 
	 *    This should be set to true if the tile layer is partially transparent (for exemple with pngs).
	 * 
	 * Returns:
	 * 	{Boolen} Internal Always load all tile or not
	 */
	public boolean getLoadAlwaysAllTiles()
	{
		return this._alwaysLoadAllTiles;
	}
	
	
	
	/**
	 * Method: getMap
	 *	Get the map this layer belongs to
	 * 
	 * Returns:
	 * 	{Map} - the map this layer belongs to
	 */
	public Map getMap()
	{
		return this._map;
	}
	
	
	/**
	 * Method: getMaxExtent
	 * 	Get the max extent
	 * 
	 * Returns:
	 * 	{Extent} - the max extent of this layer
	 */
	public Extent getMaxExtent()
	{
		return this._maxExtent;
	}

	
	/**
	 * Method: getMaxResolution
	 * 		Get max resolution value of this layer
	 * 
	 * Returns
	 * 	{Number} max resolution
	 */
	public Double getMaxResolution()
	{
		return this.maxResolution;
	}

	
	
	/**
	 * Method: getMinResolution
	 * 		Get min resolution value of this layer
	 * 
	 * Returns
	 * 	{Number} min resolution
	 */
	public Double getMinResolution()
	{
		return this.minResolution;
	}

	
	
	/**
	 * Method: getName
	 * 	Get name value of this layer
	 * 
	 * Returns:
	 *	{String}
	 */
	public String getName()
	{
		return this._name;
	}

	
	/**
	 * Method: getProjection
	 * <pre><code>
	 * 		Returns the layer's projection. By default it's the projection of the map.
	 * </code></pre>
	 * 
	 *	Returns:
	 * <pre><code>
	 * 	{String}
	 * </code></pre>
	 */
	public String getProjection()
	{
		return this._projection;
	}
	
	
	
	/** 
	 * Method: getScaleLimit 
	 * 		return the current scale limit that this layer will have, -1 if not limit
	 * 
	 */
	public double getScaleLimit() 
	{
		return _visibilityScaleLimited ? _maxVisibleScale : -1 ;									
	}
	
	
	
	/**
     * Method: getShowDefaultTileOnLoadingFail
     * 		Return the flag 
     * 
     * Returns
     * 	{Boolean}
     */
    public boolean getShowDefaultTileOnLoadingFail() 
    {
        return this.showDefaultTileOnLoadingFail;
    }

	
	
	/**
	 * Method: getTransitionEffect
	 * 
	 *	Returns:
	 * <pre><code>
	 * 	{String} this._transitionEffect
	 * </code></pre>
	 */
	public String getTransitionEffect()
	{
		return this._transitionEffect;
	}
	
	
	
	/**
	 * Method: getType
	 * 
	 *	Returns:
	 * <pre><code>
	 * 	{String} this._type
	 * </code></pre>
	 */
	public String getType()
	{
		return this._type;
	}
	
	/**
	 * Method: getVisibility
	 *	Get layer visibility value
	 * 
	 * Returns:
	 * 	{Boolean} layer's visibility
	 */
	public boolean getVisibility()
	{
		return this._visibility;
	}
	
	
	
	
	/**
	 * Method: hideLayer
	 * 	Hide/Show layer
	 * 
	 * Parameters:
	 * 	b - {boolean} true to hide, false to restore the stored visibility
	 */
	public void hideLayer(boolean b) 
	{
		if (b) 
		{
			if (!_scaleLimitHidden) {
				_scaleLimitVisibilityStored = getVisibility();
			}
			setVisibility(false);
			_scaleLimitHidden = true;
		} else {
			setVisibility(_scaleLimitVisibilityStored);
			_scaleLimitHidden = false;
		}
			
	}
	
	
	
	/**
	 * Method: hideLayerIfOutScope
	 * 
	 * Returns:
	 * 	{Boolean} true if hide
	 */
	public boolean hideLayerIfOutScope()
	{
		return this.hideIfOutOfScope;
	}
	
	
	
	
	
	/**
	 * Method: ignoreExtentConstraints
	 * 
	 * Returns:
	 * 	{Boolean} true if ignore
	 */
	public boolean ignoreExtentConstraints()
	{
		return this.ignoreMaxExtentConstraint;
	}
	
	
	
	/**
	 * Method: isIgnored
	 * 	Check if this layer is set to be ignored or not
	 * 
	 * Returns:
	 * 	{Boolean}
	 */
	public boolean isIgnored()
	{
		return this._ignored;
	}

	
	
	/**
	 * Method: isLoaded
	 * 	Check this layer is loaded
	 * 
	 * Returns
	 * 	{Boolean} 
	 * 		for this base Layer class, always return true
	 */
	public boolean isLoaded()
	{
		return true;
	}
	

	
	/** 
	 * Method: isScaleLimitHidden 
	 * 	return whether this layer is currently hiding itself because of a scale limitation
	 * 
	 */
	public boolean isScaleLimitHidden() 
	{
		return _scaleLimitHidden;											
	}
	
		
	
	/**
	 * Method: onBeforeRemove
	 * 		Before remove itself
	 * 
	 */
	public void onBeforeRemove()
	{
		this.inRange = false;
		this._name = null;	
		this._type = null;	
		this._map = null;
		this._projection = null;		   // current layer's projection
		this._extent = null;			  // current layer's extent, null value means equal to map extent
		this._maxExtent = null; 		   // max extent that this layer can display


		this._transitionEffect = null;
		int size = this._strategyList.size();
		for(int i =0; i<size; i++)
		{
			this._strategyList.get(i).removeLayer( this );
		}
		this._strategyList = null;
		this.alwaysInRange = null;

		this.minResolution = null;
		this.maxResolution = null;
		
	}
	
	
	
	/**
	 * Method: onDestroy
	 * 		Destroy itself
	 * 
	 */
	public void onDestroy()
	{
		// do nothing
	}
	
	/**
	 * Method: onPause 
	 * 	called when the system is about to start resuming a previous activity
	 */
	public void onPause() 
	{
		
	}
	
	
	/**
	 * Method: onRestart 
	 * 		called after the activity has been stopped, prior to it being started again
	 */
	public void onRestart() 
	{
		
	}

	/**
	 * Method: onResume 
	 * 		after onRestart or onPause, for your activity to start interacting with the user.
	 */
	public void onResume() 
	{

	}
	
	
	/**
	 * Method: onStart 
	 * 		called when the activity is becoming visible to the user
	 */
	public void onStart() 
	{

	}
	
	
	/**
	 * Method: onStop 
	 * 		after the activity is no longer visible to the user, because another activity has been 
	 * 		resumed and is covering this one. to handle this event.
	 */
	public void onStop() 
	{
		
	}
	
	
	/**
	 * Method: refresh
	 * <pre><code>
	 * 		Indicates that the layer must be redraw
	 * </code></pre>
	 */
	public void refresh()
	{
		
	}
	
	
	
	/**
	 * Method: setActiveLoadingIconControl
	 * 		Set actice loading icon control is true of false
	 * 
	 *  <pre><code>
	 * 		{Boolean} activeLoadingIconControl
	 * </code></pre>
	 */
	public void setActiveLoadingIconControl(boolean activeLoadingIconControl)
	{
		this._activeLoadingIconControl = activeLoadingIconControl;
	}
	
	
	
	/**
	 * Method: setAlwaysInRange
	 * 
	 * Parameters:
	 * <pre><code>
	 * 	alwaysInRange - {Boolean} 
	 * </code></pre>
	 */
	public void setAlwaysInRange(boolean alwaysInRange)
	{
		this.alwaysInRange = alwaysInRange;
	}

	
	/**
	 * Method: setExtent
	 * <pre><code>
	 * 		Set extent for layer, if extent = null, set null for layer extent
	 * </code></pre>
	 * 
	 * <pre><code>
	 * 	{Extent} - new extent
	 * </code></pre>	 
	 */
	public void setExtent(Extent extent)
	{
		if (extent != null) {
			// set for extent value
			if (this._extent == null)
			{
				this._extent = extent.clone();	
			}
			else
			{
				this._extent.setValues(extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(), extent.getProjection());
			}
				
			if ( this.getProjection().compareTo(this._extent.getProjection()) != 0 )
			{
				this._extent.changeProjection( this.getProjection() );
			}
			
		}
		else
		{
			// set for extent with null value
			this._extent = null;
		}
	}
	
	
	
	/**
	 * Method: setHideLayerIfOutOfScope
	 * 	Set the flag for this layer
	 * 
	 * Parameters:
	 * 	{Boolean} - the flag for this layer
	 */
	public void setHideLayerIfOutOfScope(boolean hideIfOutOfScope)
	{
		this.hideIfOutOfScope = hideIfOutOfScope;
	}

	
	/**
	 * Method: setIgnoreMaxExtentConstraints
	 * 		Set flag ignore Max Extent Constraint
	 * 
	 * Parameters:
	 * 	{Boolean} ignore
	 */
	public void setIgnoreMaxExtentConstraints(boolean ignore)
	{
		this.ignoreMaxExtentConstraint = ignore;
	}
	
	
	/**
	 * Method: setIgnored
	 * 	Set this layer to be ignored or not
	 * 
	 * Parameters
	 * 	{Boolean}
	 */
	public void setIgnored(boolean ignored)
	{
		this._ignored = ignored;
	}

	
	
	/**
	 * Method: setInRange
	 * 	Set layers inrange flag
	 * 
	 * Parameters
	 *	{Boolean} inrange
	 */
	public void setInRange(boolean inRange)
	{
		this.inRange = inRange;
	}

	
	
	/**
	 * Method: setIsBaseLayer
	 * 	Set the flag for this layer indicating whether it is a base layer
	 * 
	 * Parameters:
	 * 	{Boolean} isBaseLayer
	 */
	public void setIsBaseLayer(boolean isBaseLayer)
	{
		this.isBaseLayer = isBaseLayer;
	}
	
	
	/**
	 * Method: setLoadAlwaysAllTiles
	 * 	Flag indicating whether tile-based layer always has to load all 
	 * 	the tiles in view even if some of them aren't displayed.
	 * 
	 * 	This should be set to true if the tile layer is partially transparent (for exemple with pngs).
	 * 
	 * Parameters:
	 * 	{Boolen} loadAllTiles
	 */
	public void setLoadAlwaysAllTiles(boolean loadAllTiles)
	{
		this._alwaysLoadAllTiles = loadAllTiles;
	}
	
	
	
	/**
	 * Method: setMap
	 *	Set map with default refresh is true
	 * 
	 * Parameters
	 * 	{Map}
	 */
	public void setMap(Map map)
	{
		this.setMap(map, true);
	}
	
	
	
	/**
	 * Method: setMap
	 *	Set map and refresh if true
	 * 
	 * Parameters
	 * 	{Map}
	 */
	public void setMap(Map map, boolean refresh)
	{
		this._map = map;
		this._projection = map.getProjection();
		
		if (this._maxExtent == null)
		{
			this._maxExtent = this._map.getMaxExtent(); 
		}
		
		if (_visibilityScaleLimited) {
			// if map's actual scale is greater than layer's max scale ->> hide this layer
			if (getMap().getActualScale() >= getScaleLimit()) {
				hideLayer(true);
			}
			getMap().addScaleLimit(getScaleLimit(),getName());
		}		
		this.inRange = this.calculateInRange();
		this.display( this.inRange );
		
		if(refresh) {
		  this.refresh();	
		}
	}
	
	
	
	/**
	 * Method: setMaxExtent
	 *	Set max extent 
	 * 
	 * Parameters
	 * 	{Extent} - new max extent
	 */
	public void setMaxExtent(Extent maxExtent)
	{
		this._maxExtent = maxExtent;
	}
	
	
	
	 
	
	/**
	 * Method: setMaxResolution
	 * 
	 * Parameters:
	 * 	{Number}
	 */
	public void setMaxResolution(Double resolution)
	{
		if (resolution != null) {
			this.alwaysInRange = false;
		}
		
	    this.maxResolution = resolution;
	    
	    boolean oldInRange = this.inRange;
	    this.inRange = this.calculateInRange();
	    this.display(this.inRange); 
	    
	    if (oldInRange != this.inRange) {
	       this.refresh();
	    }
	}
	
	
	/**
	 * Method: setMinResolution
	 * 
	 * Parameters:
	 * 	{Number}
	 */
	public void setMinResolution(Double resolution)
	{
		if (resolution != null) {
			this.alwaysInRange = false;
		}
		
	    this.minResolution = resolution;

	    boolean oldInRange = this.inRange;
	    this.inRange = this.calculateInRange();
	    this.display(this.inRange); 
	    
	    if (oldInRange != this.inRange) {
	       this.refresh();
	    }
	}
	
	
	
	/**
	 * Method: setName
	 * 	Set name value of this layer
	 * 
	 * Parameters:
	 *	{String}
	 */
	public void setName(String name)
	{
		this._name = name;
	}
	
	
	
	/**
	 * Method: setResolutionRange
	 * 
	 * Parameters:
	 * 	{Number} minResolution
	 * 	{Number} maxResolution
	 */
	public void setResolutionRange(Double minRes, Double maxRes)
	{
		this.minResolution = minRes;
		this.maxResolution = maxRes;
		
		this.alwaysInRange = false;
		
	    boolean oldInRange = this.inRange;
	    this.inRange = this.calculateInRange();
	    this.display(this.inRange); 
	    
	    if (oldInRange != this.inRange) {
	       this.refresh();
	    }
	}
	

	
	/** 
	 * Method: setScaleLimit 
	 * 		limit the visibility of this layer for map's scale greater than a given value
	 * 
	 * Parameters
	 * 	maxScale - Max visible scale of this layer
	 * 
	 */
	public void setScaleLimit(double maxScale) 
	{
		_maxVisibleScale = maxScale;
		_visibilityScaleLimited = true;	
		if (getMap()!=null) {
			if (getMap().getActualScale() >= getScaleLimit()
			    ||(isScaleLimitHidden() && getMap().getActualScale() < getScaleLimit()))
			{
				hideLayer(getMap().getActualScale() >= getScaleLimit() ? true : false);
			}  
		}
	}
	
	
	
	/**
     * Method: setShowDefaultTileOnLoadingFail
     *         Set the flag 
     * 
     * <code><pre>
     *  {Boolean} showDefaultTileOnLoadingFail
     * </pre></code>
     */
    public void setShowDefaultTileOnLoadingFail(boolean showDefaultTileOnLoadingFail) 
    {
        this.showDefaultTileOnLoadingFail = showDefaultTileOnLoadingFail;
    }

	
	/**
	 * Method: setTransitionEffect
	 * 	Set transition effect for this layer
	 * 
	 * Parameters:
	 * 	{String} transition Effect type
	 */
	public void setTransitionEffect(String transitionEffect)
	{
		this._transitionEffect = transitionEffect;
	}
	
	
	
	/**
	 * Method: setType
	 * 
	 * Parameters:
	 * 	{String} type 
	 */
	public void setType(String type)
	{
		this._type = type;
	}
	
	
	
	/**
	 * Method: setVisibility
	 *	Set layer visibility with refresh
	 * 
	 * Parameters:
	 * 	{Boolean}  - Visibility of layer
	 */
	public void setVisibility(boolean visibility)
	{
		this.setVisibility(visibility, true);
	}

	
	
	/**
	 * Method: setVisibility
	 *	Set layer visibility And refresh if it's true
	 * 
	 * Parameters:
	 * 	{Boolean}  - Visibility of layer
	 */
	public void setVisibility(boolean visibility, boolean refresh)
	{
		if (refresh && getMap() != null && this._visibility != visibility ) {
			getMap().refreshMap();
		}
		if (this._visibility!=visibility)
		  this._events.trigger(new Event("visibilitychanged", Boolean.valueOf(visibility)));
		this._visibility = visibility;
	}						
		
}
