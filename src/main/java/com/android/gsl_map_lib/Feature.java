package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Feature implements View.OnTouchListener
{
	/** Touch/Click priority when assigned to a Map */
	public enum TouchPriority
	{
		/** Highest touch listener priority */
		HIGH,
		/** Lower touch listener priority */
		LOW,
		/**
		 * assignToMap registers NONE the same way as HIGH; only LOW differs.
		 */
		NONE
	}
	
	/** Positioning mode for the displayed maptips */
	public enum MaptipPositioning
	{
		/** The maptip will be attached to the touched point */
		ONTOUCH,
		/** The maptip will be attached to the center of the feature */
		CENTER
	}
	
	/** Identification string of the feature */
	protected String _id;
	/** Marker icon to show on map instead of the default one. */
	protected Marker _iconMarker = null;
	/** Marker icon to show on map instead of the default one when the feature is selected. */
	protected Marker _selectedIconMarker = null;
	/** Set to true if the feature is selected */
	protected boolean _selected = false;
	/** Set to false to exclude the features from selection capabilities*/
	protected boolean _selectable = true;
	/** Attributes associated to the feature */
	protected NameValueList _attributes = new NameValueList();
	/** Collection of styles to show the feature when is not selected */
	protected ArrayList<Paint> _styleList = new ArrayList<Paint>();
	/** Index of the style in the _styleList to be used when the feature is unselected */
	protected int _selectedStyle = -1;
	/** Index of the style in the _styleList to be used when the feature is selected */
	protected int _selectedStyleWhenSelected = -1; 
	/** Default style to show the feature */
	protected Paint _defaultStyle = new Paint();
	/** Bounds of the feature; if set, the maptip is centered on them */
	protected Extent _bounds = null;
	/** Geometry of the feature */
	protected Geometry _geometry;
	/** Returns true if the feature will be shown on the map and false if not */
	protected boolean _visibility = true;
	/** This property allows the feature to be navigable or not */
	protected boolean _navigable = true;
	/** This property allows the feature to be touchable or not */
	protected boolean _touchable = false;
	/** Widget to display when the feature is touched*/
	protected View _mapTipContent = null;
	/** Currently visible MapTip for this feature */
	protected MapTip _mapTip = null;
	/** Maptip offset values */
	protected Integer[] _mapTipOffset = null;
	/** Maptip options. Array order is {drawOnTop, closeOnClick, closeOnMapClick, exclusive, adjustToGeometry}*/
	protected Boolean[] _mapTipOptions = null;
	/** Checks if the pointer has been moved between down and up events */
	protected boolean _pointerMoved = false;
	/** If true feature will consume the touch event avoiding other items to be touched. False otherwise */
	protected boolean consumeTouchEvent = true;
	/**
	 * Set by onTouch on an ACTION_UP that hit this feature; cleared at the start of every touch
	 * event and after a confirmed tap is handled.
	 */
	protected boolean singleTapped = false;
	/** Tolerance to detect touches on the feature, in screen pixels. In default value the layer touching tolerance will be applied. */
	protected int _touchingTolerance = 0;
	/** Centers the maptip on the feature based on the geometry middle point instead of the first vertex */
	protected boolean centerMaptipOnMiddlePoint = false;
	/** Touched point */
	protected Pixel _touchedPoint = null;
	/** Touched pixel X */
	protected Integer _touchedPixelX = null;
	/** Touched pixel Y */
	protected Integer _touchedPixelY = null;
	/** If true the point on geometry closest to the touched point will be used to position the maptip on ALL geometry features (not just for linetype features) */
	protected boolean _projectTouchedPointToGeometry = false;
	/** Applies the touching tolerance around the marker icon bounds */
	protected boolean _useMarkerTouchingTolerace = false;
	/** Priority to touch/click on the features */
	protected TouchPriority _touchPriority = null;
	/** Layer to which this feature is assigned */
	protected Vector _layer;
	/** Feature label */
	protected String _label = null;
	/** Feature label don't show by default*/
	protected boolean _showLabel = false;
	/** Default style used for labels */
	protected Paint _labelDefaultStyle = new Paint();
	/** Text style for the feature label */
	protected Paint _labelStyle = null;
	/** Text style for the feature label when it is selected */
	protected Paint _labelSelectedStyle = null;
	/** Label position */
	protected Coordinates _labelPosition = null;
	/** Label pixel position */
	protected Pixel _labelPixelPosition = null;
	/** Label pixel position x */
	protected Integer _labelPixelPositionX = null;
	/** Label pixel position y */
	protected Integer _labelPixelPositionY = null;
	/** Vertical offset of the text label */
	protected int _mLabelOffsetY = 0;
	/** Rotation pixel of the label (rotation point) */
	protected Integer _labelRotationPixelPositionX = null;
	/** Rotation pixel of the label (rotation point) */
	protected Integer _labelRotationPixelPositionY = null;
	/** Rotation angle of the label */
	protected Float _labelOrientation = null;
	/** Safe margin around labels used when testing if the label fits inside the geometry */
	protected int _labelSafeMargin = 0;
	/** border color of the text label */
	protected int mLabelBorderColor = -1;
    /** border size of the text label */
    protected float mLabelBorderSize = 5.0f;
    /** Determines if the border of the feature must be drawn. */
	protected boolean _drawBorder = false;
	/** Collection of border styles to show the feature when is not selected. */
	protected ArrayList<Paint> _borderStyleList = new ArrayList<Paint>();
	/** Default border style to show the feature. */
	protected Paint _defaultBorderStyle = new Paint();
	/** Index of the border style in the _borderStyleList to be used when the feature is unselected. */
	protected int _borderSelectedStyle = -1;
	/** Index of the border style in the _borderStyleList to be used when the feature is selected. */
	protected int _borderSelectedStyleWhenSelected = -1;
	/** Associates styles to scales. */
    protected NameValueList _stylePerScaleList = null;
    /** Associates selected styles to scales. */
    protected NameValueList _selectedStylePerScaleList = null;
    /** Associates border styles to scales. */
    protected NameValueList _borderStylePerScaleList = null;
    /** Associates selected border styles to scales. */
    protected NameValueList _selectedBorderStylePerScaleList = null;
    /** Associates label styles to scales. */
    protected NameValueList _labelStylePerScaleList = null;
    /** Associates selected label styles to scales. */
    protected NameValueList _selectedLabelStylePerScaleList = null;
    /** Index of the style in the _stylePerScaleList to be used when the feature is unselected per map scale. */
	protected Integer _stylePerScaleActive = null;
	/** Index of the style in the _selectedStylePerScaleList to be used when the feature is selected per map scale. */
	protected Integer _selectedStylePerScaleActive = null;
	/** Index of the border style in the _borderStylePerScaleList to be used when the feature is unselected per map scale. */
	protected Integer _borderStylePerScaleActive = null;
	/** Index of the border style in the _selectedBorderStylePerScaleList to be used when the feature is selected per map scale. */
	protected Integer _selectedBorderStylePerScaleActive = null;
	/** Index of the style in the _labelStylePerScaleList to be used when the feature is unselected per map scale. */
	protected Integer _labelStylePerScaleActive = null;
	/** Index of the style in the _selectedLabelStylePerScaleList to be used when the feature is selected per map scale. */
	protected Integer _selectedLabelStylePerScaleActive = null;
	/** Associates styles to zoom levels. */
    protected NameValueList _stylePerZoomLevelList = null;
    /** Associates selected styles to zoom levels. */
    protected NameValueList _selectedStylePerZoomLevelList = null;
    /** Associates border styles to zoom levels. */
    protected NameValueList _borderStylePerZoomLevelList = null;
    /** Associates selected border styles to zoom levels. */
    protected NameValueList _selectedBorderStylePerZoomLevelList = null;
    /** Associates label styles to zoom levels. */
    protected NameValueList _labelStylePerZoomLevelList = null;
    /** Associates selected label styles to zoom levels. */
    protected NameValueList _selectedLabelStylePerZoomLevelList = null;
    /** Index of the style in the _stylePerZoomLevelList to be used when the feature is unselected per map zoom level. */
	protected Integer _stylePerZoomLevelActive = null;
	/** Index of the style in the _selectedStylePerZoomLevelList to be used when the feature is selected per map zoom level. */
	protected Integer _selectedStylePerZoomLevelActive = null;
	/** Index of the border style in the _borderStylePerZoomLevelList to be used when the feature is unselected per map zoom level. */
	protected Integer _borderStylePerZoomLevelActive = null;
	/** Index of the border style in the _selectedBorderStylePerZoomLevelList to be used when the feature is selected per map zoom level. */
	protected Integer _selectedBorderStylePerZoomLevelActive = null;
	/** Index of the style in the _labelStylePerZoomLevelList to be used when the feature is unselected per map zoom level. */
	protected Integer _labelStylePerZoomLevelActive = null;
	/** Index of the style in the _selectedLabelStylePerZoomLevelList to be used when the feature is selected per map zoom level. */
	protected Integer _selectedLabelStylePerZoomLevelActive = null;
	/** The coordinates where the maptip will be centered */
	protected Coordinates _maptipCoordinates = null;
	/** The mode how the maptip will be positioned when shown */
	protected MaptipPositioning _maptipPositioningMode = MaptipPositioning.CENTER;
	/** Discriminate geometries (touch or over events) by comparing the event XY with the event geometry, not with the extent of the geometry */
	protected boolean discriminateByGeometryOnTouch = false;
	/** Discriminate geometries (onDraw event) by comparing the current layer extent with the entire geometry, not with the extent of the geometry */
	protected boolean discriminateByGeometryOnDraw = false;
	/** Flags that indicates whereas the Feature was draw for a specific Layer / GoogleView / MainDrawPanel draw process */
	protected boolean drawn = false;
	
	/**
	 * When true, removeFromMap calls clear(true) on markers whose bitmap the layer does not hold;
	 * when false, that happens only while the map is being destroyed.
	 */
	protected boolean _recicleMarkerBitmapOnDelete = true;
	
	/** Reused label resolution to avoid computing angles when unnecessary */
	protected double _labelResolution = -1;

	/** Event listener for the maptip closing, map click and single tap events */
	protected ActionListener _actionHandler = new ActionListener()
	{
		@Override
		public boolean actionPerformed(Event e)
		{
			// If force close maptip event recived
			if(e.getType().compareTo("forceclosemaptip") == 0)
			{
				// When the layer destroys maptips on close, destroyMapTip also unregisters the
				// handler's events; otherwise the tip is only hidden and can be shown again.
				if(_mapTip != null && _mapTip.isVisible())
				{
					// If it must be destroyed
					if(!getLayer().getDestroyMapTipOnClose())
						_mapTip.hide();
					else
						destroyMapTip();
				}
			}
			// Map clicked while a maptip that closes on map click exists
			else if(_mapTip != null && _mapTip.getCloseOnMapClick() && e.getType().compareTo("mapclicked") == 0)
			{
				// When the map reports a feature click, the click is not treated as a click on
				// empty map, so the maptip stays open and the selection is kept.
				if(getLayer() == null || getLayer().getMap() == null || getLayer().getMap().getFeatureClicked())
					return false;
				
				if(_mapTip.isVisible() && _mapTip.getViewVisibility()) // Only if visible and maptip view visible
				{
					// If it must be destroyed
					if(!getLayer().getDestroyMapTipOnClose())
						_mapTip.hide();
					else
						destroyMapTip();
				}
				if(getLayer().getUnselectFeaturesOnMapClick() && isSelected())
					unselect();
			}
			else if(e.getType().compareTo("singletapconfirmed") == 0)
			{
				// singleTapped is set by onTouch only on an ACTION_UP that hit this feature.
				if(singleTapped)
				{
					setFeatureTouched(e.getPxX(), e.getPxY());
					singleTapped = false;
				}
			}
			else if(e.getType().compareTo("mapclicked") == 0 && getLayer().getUnselectFeaturesOnMapClick() && isSelected())
				unselect();
			
			return false;
		}
	};
	
	/**
	 * Runs when the map confirms a single tap. Acts only when onTouch flagged this feature with
	 * singleTapped and the stored touch pixel still falls inside it, with the layer visible and
	 * touch and selection enabled.
	 */
	protected ActionListener _actionTapHandler = new ActionListener()
	{
		@Override
		public boolean actionPerformed(Event e)
		{
			// Only a drawn feature whose touched pixel lies inside it handles the confirmed tap
			if(drawn 
					&& getLayer() != null 
					&& (getLayer() == null || (getLayer().getVisibility() && getLayer().isTouchinEnabled() && getLayer().isFeatureSelectionEnabled())) 
					&& e.getType().compareTo("singletapconfirmed") == 0 
					&& isPixelTouched() 
					&& isPixelInFeature(getTouchedPixelX(), getTouchedPixelY())
					&& singleTapped)
			{
				// Fires featuretouched with the stored pixel, opens or closes the maptip, and then
				// clears the pixel and the flag so the same tap is not handled twice.
				setFeatureTouched(getTouchedPixelX().floatValue(), getTouchedPixelY().floatValue());
				manageFeatureMaptip();
				clearTouchedPixel();
				singleTapped = false;
				return true;
			}
			return false;
		}
	};
	
	/** Creates a Feature with the specified geometry
	 * @param geometry Geometry to be given to this Feature. */
	public Feature(Geometry geometry)
	{
		// Random ids come from 10,000,000 values and are not checked, so two features can share
		// one.
		_id = "feature_" + ((int)(Math.random() * 10000000));
		_geometry = geometry; 
		init();
	}
	
	/** Creates a Feature with the specified geometry and list of attributes.
	 * @param geometry Geometry to be given to this Feature.
	 * @param attributes List of name:value attributes that this Feature may contain. */
	public Feature(Geometry geometry, NameValueList attributes)
	{
		_id = "feature_" + ((int)(Math.random() * 10000000));
		_geometry = geometry; 
		// The attribute list is stored, not copied.
		_attributes = attributes;
		init();
	}
	
	/** Creates a Feature with the specified geometry.
	 * @param id Identifier of the feature.
	 * @param geometry Geometry to be given to this Feature. */
	public Feature(String id, Geometry geometry)
	{
		_id = id;
		_geometry = geometry; 
		init();
	}
	
	/** Creates a Feature with the specified geometry and list of attributes.
	 * @param id Identifier of the feature.
	 * @param geometry Geometry to be given to this Feature.
	 * @param attributes List of name:value attributes that this Feature may contain. */
	public Feature(String id, Geometry geometry, NameValueList attributes)
	{
		_id = id;
		_geometry = geometry; 
		_attributes = attributes;
		init();
	}
	
	private String getActionName(int action)
	{
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			return "ACTION_DOWN";
		case MotionEvent.ACTION_MOVE:
			return "ACTION_MOVE";
		case MotionEvent.ACTION_UP:
			return "ACTION_UP";
		case MotionEvent.ACTION_POINTER_UP:
			return "ACTION_POINTER_UP";
		case MotionEvent.ACTION_POINTER_DOWN:
			return "ACTION_POINTER_DOWN";
		default:
			return "OTHER?";
		}
	}
	
	// Protected methods
	/** Creates the default style used by this Feature if no styles are added. */
	protected void _createDefaultStyle()
	{
		// The same opaque colour is used for fill, border and label; label text is filled at 20
		// px.
		_defaultStyle.setAntiAlias(true);
		_defaultStyle.setColor(0xFF424242);
		_defaultBorderStyle.setAntiAlias(true);
		_defaultBorderStyle.setColor(0xFF424242);
		_labelDefaultStyle.setAntiAlias(true);
		_labelDefaultStyle.setColor(0xFF424242);
		_labelDefaultStyle.setStyle(Paint.Style.FILL);
		_labelDefaultStyle.setTextSize(20.0f);
	}
	
	/** Creates the style to use when selected, keeping the currently selected styles */
	protected void _createStyleWhenSelected()
	{
		int selectedStyle = _selectedStyle;
		
		Paint newStyle = new Paint();
		
		newStyle.setAntiAlias(true);
		newStyle.setColor(Color.GREEN);
		newStyle.setStrokeWidth(5.0f);
		
		this.addStyle(newStyle);
		_selectedStyleWhenSelected = _styleList.size() - 1; // Select the recently added style as selected	
		_selectedStyle = selectedStyle; // Restore the previously selected style
		
		int borderSelectedStyle = _borderSelectedStyle;
		
		this.addBorderStyle(new Paint(newStyle));
		_borderSelectedStyleWhenSelected = _borderStyleList.size() - 1; // Select the recently added style as selected
		_borderSelectedStyle = borderSelectedStyle; // Restore the previously selected border style
	}
	
	/** Checks if the touched pixel is inside the marker icon bounds of the point geometry (or of any point of a collection) */
	protected boolean _isMarkerPointTouched(Geometry geometry, double x, double y)
	{
		// Uses the unselected icon's size and gravity point even while the selected icon is shown;
		// _iconMarker must be non-null.
		if(geometry instanceof Point)
		{
			Point pt = (Point)geometry;
			
			int[] pxPos = _layer.getMap().getPixelFromCoordArray(pt.getX(), pt.getY(), pt.getProjection());
			
			// Icon bounds in screen pixels
			double left = pxPos[0] - _iconMarker.getGravityPoint().getX();
			double top = pxPos[1] - _iconMarker.getGravityPoint().getY();
			double right = _iconMarker.getGraphic().getWidth() + left;
			double bottom = _iconMarker.getGraphic().getHeight() + top;
			
			// The icon's gravity point sits on the point's pixel. A point at pixel (100, 200) with
			// gravity (16, 32) and a 32 × 32 icon covers left 84, top 168, right 116, bottom 200;
			// a tolerance of 5 widens that to 79–121 by 163–205.
			if(getUseMarkerTouchingTolerance())
			{
				int touchingTolerance = (getTouchingTolerance() > 0) ? getTouchingTolerance() : 
				(_layer.getTouchingTolerance() > 0) ? _layer.getTouchingTolerance() : 0;
				
				if(touchingTolerance > 0)
				{
					left -= touchingTolerance;
					top -= touchingTolerance;
					
					right += touchingTolerance;
					bottom += touchingTolerance;
				}
			}
			
			if(left <= x && right >= x && top <= y && bottom >= y)
				return true;
		}
		else if(geometry.getClass().equals(Collection.class))
		{
			// Only an exact Collection is searched, component by component; subclasses of
			// Collection do not match this branch.
			Collection multigeometry = (Collection)geometry;
			
			int size = multigeometry.getNumComponents();
			
			for(int i = 0; i < size; i++)
				if(_isMarkerPointTouched(multigeometry.getComponent(i), x, y))
					return true;
		}
		
		return false;
	}
	
	/** Checks if the touched pixel is inside the marker icon bounds of the point geometry (or of any point of a collection) */
	protected boolean _isMarkerPointTouched(Geometry geometry, Pixel point)
	{
		return _isMarkerPointTouched(geometry, point.getX(), point.getY());
	}
	
	// Public methods
	/** Adds a new border style to be used by this Feature.
	 * @param style Style to be added to the border styles of this Feature.*/
	public void addBorderStyle(Paint style)
	{
		// The stored copy is forced to STROKE, so later changes to the caller's paint do not reach
		// the border. The first border style added becomes the normal one.
		Paint borderStyle = new Paint(style); // Ensure to make a copy
		borderStyle.setStyle(Paint.Style.STROKE);
		_borderStyleList.add(borderStyle);
		
		// If it is the first border style added, set it as selected
		if(_borderStyleList.size() == 1)
			_borderSelectedStyle = 0;
	}
	
	/** Adds a new style to be used by this Feature.
	 * @param style Style to be added to the styles of this Feature.*/
	public void addStyle(Paint style)
	{
		// The paint itself is stored, not a copy, so later changes to it show on the next draw.
		_styleList.add(style);

		// If it is the first style added, set it as selected
		if(_styleList.size() == 1)
			_selectedStyle = 0;
	}
	
	/** Assigns the feature to a map to hear the touch events. 
	 * @param map Map to assign the feature to touch events.*/
	public void assignToMap(Map map)
	{
		// Registers this feature as a touch listener on the main panel and, when present, on the
		// Google view's overlay panel. LOW passes 0 as the extra argument; HIGH, NONE and null all
		// use the one-argument form. The tap handler is registered on the layer's map, not on the
		// argument, so _layer must already be set with a map, as setLayer does.
		if(map == null)
			return;
		
		if(_touchPriority != null && _touchPriority == TouchPriority.LOW)
			map.getPanel().addTouchListener(this, 0);
		else
			map.getPanel().addTouchListener(this);

		if(map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null)
		{
			if(_touchPriority != null && _touchPriority == TouchPriority.LOW)
				map.getGoogleView().getOverlayPanel().addTouchListener(this, 0);
			else
				map.getGoogleView().getOverlayPanel().addTouchListener(this);
		}
		
		// Registers the tap event handler
		getLayer().getMap().getEvents().register(_actionTapHandler, "singletapconfirmed");
		
		// The flags are copied now; later changes on the map do not reach this feature.
		this.setDiscriminateByGeometryOnDraw(map.getDiscriminateFeaturesByGeometryOnDraw());
		this.setDiscriminateByGeometryOnTouch(map.getDiscriminateFeaturesByGeometryOnTouch());
	}
	
	/** Transforms the coordinates of this Feature to a new projection. 
	 * @param newProjection New projection string.*/
	public void changeProjection(String newProjection)
	{
		// Keeps the label anchor in the geometry's projection; the orientation test passes the
		// anchor's projection to the geometry's contains calls.
		_geometry.changeProjection(newProjection);
		if(_labelPosition != null)
			_labelPosition.changeProjection(newProjection);
	}
	
	public void clearAndComputeTextLabelPositionOrientation(LatLng fromDisplayLocation, Projection toDisplayLocation)
	{
		clearAndComputeTextLabelPositionOrientation(fromDisplayLocation, toDisplayLocation, null);
	}
	
	/**
	 * Always drops the cached pixel position. The orientation is kept unless the map resolution
	 * changed, because the corner test depends on how many map units a pixel covers. -1 means no
	 * resolution has been recorded yet.
	 */
	public void clearAndComputeTextLabelPositionOrientation(LatLng fromDisplayLocation, Projection toDisplayLocation, Matrix matrix)
	{
		clearLabelPixelPosition();
		if(_labelResolution == -1 || _labelResolution != _layer.getMap().getResolution())
		{
			_labelResolution = _layer.getMap().getResolution();
			clearLabelOrientation();
		}		
		computeTextLabelPositionOrientation(fromDisplayLocation, toDisplayLocation, matrix);
	}
	
	/** Clears the pixel position of the label as it will be computed again the next time the label is drawn.*/
	public void clearLabelComputedPixels()
	{
		clearLabelComputedPixels(false);
	}
	
	/** Clears the pixel position of the label as it will be computed again the next time the label is drawn.
	 * @param clearOrientation Determines if the label orientation will be also cleared.*/
	public void clearLabelComputedPixels(boolean clearOrientation)
	{
		clearLabelPixelPosition();
		if(clearOrientation)
			clearLabelOrientation();
	}
	
	/** Clears the label orientation as it will be computed again the next time the label is drawn.*/
	protected void clearLabelOrientation()
	{
		_labelOrientation = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
	}
	
	/** Clears the label pixel position as it will be computed again the next time the label is drawn.*/
	protected void clearLabelPixelPosition()
	{
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
	}
	
	/** Clears the pixel that has been touched. */
	protected void clearTouchedPixel()
	{
		_touchedPixelX = null;
		_touchedPixelY = null;
	}
	
	/** Clears the point that has been touched. */
	protected void clearTouchedPoint()
	{
		_touchedPoint = null;
	}
	
	/** Computes the label orientation so that the label fits inside the geometry
	 * @param xl Left X position of the label text
	 * @param xr Right X position of the label text
	 * @param x Anchor point X
	 * @param y Anchor point Y
	 * @param labelStyle text paint used to draw the label */
	protected void computeLabelOrientation(float xl, float xr, int x, int y, Paint labelStyle)
	{
		computeLabelOrientation(xl, xr, x, y, labelStyle, null);
	}
	
	/**
	 * Finds a rotation, in whole degrees, at which all four corners of the label box fall inside
	 * the geometry, and caches it in _labelOrientation. Nothing is recomputed until that field is
	 * null again. _labelPosition must be set, because its projection is passed to every
	 * containment test.
	 */
	protected void computeLabelOrientation(float xl, float xr, int x, int y, Paint labelStyle, Projection displayLocation)
	{
		if(_labelOrientation == null)
		{
			// The box runs from the text top minus the safe margin down to the baseline plus the
			// margin. For y = 100, text size 20 and margin 5, this gives yl = 75 and yb = 105.
			// When called from computeTextLabelPositionOrientation, xl and xr already include the
			// horizontal margin.
			float ty = labelStyle.getTextSize();
			float yl = y - ty - _labelSafeMargin;
			float yb = y + _labelSafeMargin;
			
			// Map coordinates of the label corners
			double[] coordpoints = _layer.getMap().getCoordFromPixelArray(Math.round(xl), Math.round(yl), Math.round(xr), Math.round(yl), Math.round(xl), Math.round(yb), Math.round(xr), Math.round(yb), false, displayLocation);
			
			// coordpoints holds x,y pairs for top-left, top-right, bottom-left and bottom-right,
			// in that order. If all four are inside, the unrotated label is accepted and no search
			// runs.
			boolean currentAngleIsValid = _geometry.contains(coordpoints[0], coordpoints[1], _labelPosition.getProjection()) 
					&& _geometry.contains(coordpoints[2], coordpoints[3], _labelPosition.getProjection()) 
					&& _geometry.contains(coordpoints[4], coordpoints[5], _labelPosition.getProjection()) 
					&& _geometry.contains(coordpoints[6], coordpoints[7], _labelPosition.getProjection());
			
			Matrix visualizationMatrix = new Matrix();
			
			float CVInit[] = new float[8];
			float CVEnd[] = new float[8];
			
			int angle = 0;
			// Starts at 0, so the label stays unrotated when the layer does not compute
			// orientations, or when no angle fits and no upside-down fallback was found.
			_labelOrientation = 0.0f;
			
			Float validAngle = null;
			
			if(getLayer() != null && getLayer().getComputeLabelOrientation())
			{
				// Tries -1 down to -360 one degree at a time, rotating the corners about the
				// anchor (x, y). The loop ends at the first acceptable angle.
				while(!currentAngleIsValid && angle > -360) // Try every possible angle
				{
					angle--;

					// Compute a new visualization matrix with the specified rotation
					visualizationMatrix.reset();
					visualizationMatrix.setRotate(angle, x, y);
					
					// Set initial corner values before rotation
					CVInit[0] = xl;
					CVInit[1] = yl;
					CVInit[2] = xr;
					CVInit[3] = yl;
					CVInit[4] = xl;
					CVInit[5] = yb;
					CVInit[6] = xr;
					CVInit[7] = yb;
					
					// Compute initial source points after rotation
					visualizationMatrix.mapPoints(CVEnd, CVInit);

					double[] coordRotated = _layer.getMap().getCoordFromPixelArray(Math.round(CVEnd[0]), Math.round(CVEnd[1]), Math.round(CVEnd[2]), Math.round(CVEnd[3]), Math.round(CVEnd[4]), Math.round(CVEnd[5]), Math.round(CVEnd[6]), Math.round(CVEnd[7]), false, displayLocation);
					
					currentAngleIsValid = _geometry.contains(coordRotated[0], coordRotated[1], _labelPosition.getProjection()) 
							&& _geometry.contains(coordRotated[2], coordRotated[3], _labelPosition.getProjection()) 
							&& _geometry.contains(coordRotated[4], coordRotated[5], _labelPosition.getProjection()) 
							&& _geometry.contains(coordRotated[6], coordRotated[7], _labelPosition.getProjection());
					
					// Angles strictly between -270 and -90 would draw the text upside down. The
					// first such fitting angle is kept as a fallback and the search goes on. For
					// example, if -120 is the first fit and -300 fits later, -300 is used; if
					// nothing else fits, -120 is used.
					if(currentAngleIsValid && (angle > -270 && angle < -90)) // If valid but rotated angle produces the label upside down
					{
						if(validAngle == null)
							validAngle = (float)angle; // Stores the first angle valid value
						currentAngleIsValid = false; // force to continue searching
					}
					
					if(currentAngleIsValid)
						_labelOrientation = (float)angle; // Set the used angle
				}
			}

			if(!currentAngleIsValid && validAngle != null)
			{
				// No readable angle was valid, so the first upside down valid angle is used
				_labelOrientation = validAngle;
			}
		}
	}
	
	protected void computeLabelOrientation(float xl, float xr, Pixel labelPixelPosition, Paint labelStyle)
	{
		if(labelPixelPosition == null)
			return;
		
		computeLabelOrientation(xl, xr, labelPixelPosition.getX(), labelPixelPosition.getY(), labelStyle);
	}
	
	protected void computeTextLabelPositionOrientation()
	{
		computeTextLabelPositionOrientation(null, null, null);
	}
	
	protected void computeTextLabelPositionOrientation(Matrix matrix)
	{
		computeTextLabelPositionOrientation(null, null, matrix);
	}
	
	/**
	 * Computes the label's pixel position from _labelPosition and, for geometries that are neither
	 * points nor line types, its rotation. The text width comes from the label style for the
	 * current selection state. Does nothing if that style is null or if the layer, map or label
	 * position is missing. _label must be non-null because it is measured.
	 */
	protected void computeTextLabelPositionOrientation(LatLng fromDisplayLocation, Projection toDisplayLocation, Matrix matrix)
	{
		Paint selectedLabelStyle = getLabelSelectedStyle();
		if(selectedLabelStyle == null)
			return;
		
		int[] labelPixelPos = getLabelPixelPosition();
		// The getters return fresh arrays (or null), so filling them below leaves the fields
		// untouched until the setters are called.
		int[] labelRotationPixelPos = getLabelRotationPixelPosition();
		
		if(_layer != null && _layer.getMap() != null && _labelPosition != null)
		{
			float textWidth = selectedLabelStyle.measureText(_label);
			
			// The untransformed pixel position is stored first because computeLabelOrientation
			// works on it. The matrix only moves where the text and its rotation anchor end up.
			setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection(), fromDisplayLocation, toDisplayLocation));
			
			labelPixelPos = getLabelPixelPosition();			
			
			float[] srcPts = new float[2];
			float[] dstPts = new float[2];
			
			srcPts[0] = labelPixelPos[0];
			srcPts[1] = labelPixelPos[1];
			
			// With no matrix, or an identity matrix, the point is copied unchanged.
			if(matrix != null && !matrix.isIdentity())
				matrix.mapPoints(dstPts, srcPts);
			else
			{
				dstPts[0] = srcPts[0];
				dstPts[1] = srcPts[1];
			}
			
			// Points and line types are never rotated; only other geometries get an orientation
			// and a rotation anchor.
			if(!(_geometry instanceof Point) && !getGeometry().isLineType())
			{
				computeLabelOrientation(labelPixelPos[0] - Math.round(textWidth / 2.0f) - _labelSafeMargin, labelPixelPos[0] + Math.round(textWidth / 2.0f) + _labelSafeMargin, labelPixelPos[0], labelPixelPos[1], selectedLabelStyle, toDisplayLocation);
				
				if(labelRotationPixelPos == null)
					labelRotationPixelPos = new int[2];
				
				// Compute rotation anchor point position
				labelRotationPixelPos[0] = Math.round(dstPts[0]);
				labelRotationPixelPos[1] = Math.round(dstPts[1]);
				
				setLabelRotationPixelPosition(labelRotationPixelPos[0], labelRotationPixelPos[1]);
			}
			
			// Label text starts half its width to the left of the anchor
			labelPixelPos[0] = Math.round(dstPts[0]) - Math.round(textWidth / 2.0f);
			labelPixelPos[1] = Math.round(dstPts[1]);
			
			// For an anchor at x = 200 and a text width of 81, Math.round(40.5) = 41, so the text
			// starts at x = 159. y stays on the baseline; _mLabelOffsetY is added only when
			// drawing.
			setLabelPixelPosition(labelPixelPos);
		}
	}
	
	/** Destroys the MapTip of this feature. */
	public void destroyMapTip()
	{
		// Must run while the feature is still on a layer with a map, because it unregisters from
		// that map.
		if(_mapTip != null)
		{
			_mapTip.destroy();
			
			// We must unregister this events on this feature current map
			getLayer().getMap().getEvents().unregister(_actionHandler, "forceclosemaptip");
			// mapclicked is unregistered only under the same condition used when registering it
			// for the maptip. When the layer unselects features on map click, the registration
			// from setLayer is kept.
			if(_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick())
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
			
			_layer.removeMapTip(_mapTip);
			_mapTip = null;
		}
	}
	
	public void draw(Canvas c, int offsetX, int offsetY, Extent extent)
	{
		draw(c, offsetX, offsetY, extent, false);
	}
	
	public void draw(Canvas c, int offsetX, int offsetY, Extent extent, boolean quickDraw)
	{
		// Uses the map's current extent, so the feature must be on a layer with a map.
		draw(c, _layer.getMap().getExtent(), offsetX, offsetY, extent, quickDraw);
	}
	
	public void draw(Canvas c, Matrix visualizationMatrix, Extent extent)
	{
		draw(c, visualizationMatrix, extent, false);
	}
	
	public void draw(Canvas c, Matrix visualizationMatrix, Extent extent, boolean quickDraw)
	{
		draw(c, _layer.getMap().getExtent(), visualizationMatrix, extent, quickDraw);
	}
	
	public void draw(Canvas c, Extent extent)
	{
		draw(c, 0, 0, extent, false);
	}
	
	/** Draws the Feature in the specified canvas. 
	 * @param c Canvas in which this feature must be drawn.
	 * @param mapExtent Extent of the map.
	 * @param offsetX Horizontal drawing offset in pixels.
	 * @param offsetY Vertical drawing offset in pixels.
	 * @param extent Extent of the current view. */
	public void draw(Canvas c, Extent mapExtent, int offsetX, int offsetY, Extent extent)
	{
		draw(c, mapExtent, offsetX, offsetY, extent, false);
	}
	
	/**
	 * Draws the feature and records in drawn whether it was actually painted. onTouch and the tap
	 * handler ignore features whose last draw did not paint them. Hidden features are skipped, as
	 * are features outside the view and, when no marker is used, features whose resolved style is
	 * null.
	 */
	public void draw(Canvas c, Extent mapExtent, int offsetX, int offsetY, Extent extent, boolean quickDraw)
	{
		if(!_visibility) // If feature is not visible
		{
			drawn = false;
			return;
		}

		// If geometry extent does not intersect with the current view
		if(discriminateByGeometryOnDraw)
		{
			if(!extent.intersects(_geometry))
			{
				drawn = false;
				return;
			}
		}
		else if(!extent.intersects(_geometry.getBounds()))
		{
			drawn = false;
			return;
		}
		
		// A marker icon (the selected or unselected one, by state) replaces style-based drawing.
		// Its style is passed through even when it resolves to null.
		Marker graphic = getCurrentMarker();
		if(graphic == null)
		{
			Paint style = getSelectedStyle();
			if(style == null)
			{
				drawn = false;
				return;
			}
			// For non-line geometries the fill goes first and the border over it. For line types
			// the border is drawn first and the line over it.
			if(!_geometry.isLineType())
				_geometry.draw(c, getLayer().getMap(), mapExtent, style, offsetX, offsetY, quickDraw);

			//If draw border of the feature
			if(_drawBorder)
			{
				Paint borderStyle = getBorderSelectedStyle();
				if(borderStyle != null)
					_geometry.draw(c, getLayer().getMap(), mapExtent, borderStyle, offsetX, offsetY, quickDraw);
			}
			
			if(_geometry.isLineType())
				_geometry.draw(c, getLayer().getMap(), mapExtent, style, offsetX, offsetY, quickDraw);
		}
		else
			_geometry.draw(c, getLayer().getMap(), mapExtent, getSelectedStyle(), graphic, offsetX, offsetY, quickDraw);
		
		drawn = true;
	}
	
	public void draw(Canvas c, Extent mapExtent, Matrix graphicsMatrix, Extent extent)
	{
		draw(c, mapExtent, graphicsMatrix, extent, false);
	}
	
	/**
	 * Same steps as the offset version, with positions transformed by graphicsMatrix instead of
	 * shifted by an offset.
	 */
	public void draw(Canvas c, Extent mapExtent, Matrix graphicsMatrix, Extent extent, boolean quickDraw)
	{
		if(!_visibility) // If feature is not visible
		{
			drawn = false;
			return;
		}

		// If geometry extent does not intersect with the current view
		if(discriminateByGeometryOnDraw)
		{
			if(!extent.intersects(_geometry))
			{
				drawn = false;
				return;
			}
		}
		else if(!extent.intersects(_geometry.getBounds()))
		{
			drawn = false;
			return;
		}
		
		Marker graphic = getCurrentMarker();
		if(graphic == null)
		{
			Paint style = getSelectedStyle();
			if(style == null)
			{
				drawn = false;
				return;
			}
			if(!_geometry.isLineType())
				_geometry.draw(c, getLayer().getMap(), mapExtent, style, graphicsMatrix, quickDraw);

			//If draw border of the feature
			if(_drawBorder)
			{
				Paint borderStyle = getBorderSelectedStyle();
				if(borderStyle != null)
					_geometry.draw(c, getLayer().getMap(), mapExtent, borderStyle, graphicsMatrix, quickDraw);
			}
			
			if(_geometry.isLineType())
				_geometry.draw(c, getLayer().getMap(), mapExtent, style, graphicsMatrix, quickDraw);
		}
		else
			_geometry.draw(c, getLayer().getMap(), mapExtent, getSelectedStyle(), graphic, graphicsMatrix, quickDraw);
		
		drawn = true;
	}
	
	/** Draws the text label of the Feature in the specified canvas. */
	public void drawLabel(Canvas c, int offsetX, int offsetY, Extent currentExtent)
	{
		drawLabel(c, offsetX, offsetY, currentExtent, false);
	}

	/** Draws the text label of the Feature in the specified canvas. */
	public void drawLabel(Canvas c, int offsetX, int offsetY, Extent currentExtent, boolean recomputeTextPosition)
	{
		drawLabel(c, _layer.getMap().getExtent(), offsetX, offsetY, currentExtent, recomputeTextPosition);
	}
	
	/** Draws the text label of the Feature in the specified canvas. */
	public void drawLabel(Canvas c, Matrix visualizationMatrix, Extent currentExtent)
	{
		drawLabel(c, visualizationMatrix, currentExtent, false);
	}

	public void drawLabel(Canvas c, Matrix visualizationMatrix, Extent currentExtent, boolean recomputeTextPosition)
	{
		drawLabel(c, _layer.getMap().getExtent(), visualizationMatrix, currentExtent, recomputeTextPosition);
	}
	
	public void drawLabel(Canvas c, Extent currentExtent)
	{
		drawLabel(c, currentExtent, false);
	}
	
	/**
	 * Draws the label without offset or matrix. Any Exception is printed and swallowed, so a
	 * failing label does not propagate out of the draw.
	 */
	public void drawLabel(Canvas c, Extent currentExtent, boolean recomputeTextPosition)
	{
		try
		{
			if(!_visibility // If feature is not visible
					|| _layer == null // If feature is not added to a layer
					|| _layer.getMap() == null) // If layer is not added to a map
				return;
			
			if(_label == null || _label.isEmpty())
				return;
			
			// If geometry extent does not intersect with the current view
			if(discriminateByGeometryOnDraw)
			{
				if(!currentExtent.intersects(_geometry))
					return;
			}
			else if(!currentExtent.intersects(_geometry.getBounds()))
				return;
			
			if(_showLabel)
			{
				Paint labelStyle = getLabelSelectedStyle();
				if(labelStyle == null)
					return;

				// The anchor is fixed lazily on the first draw: at the centroid or, when there is
				// none, at the centre of the bounding box. setGeometry moves it afterwards.
				if(_labelPosition == null)
				{
					double[] pt = _geometry.getCentroidArray();
					
					if(pt != null)
						_labelPosition = new Coordinates(pt[0], pt[1], _geometry.getProjection());
					else
					{
						double[] extentCenter = _geometry.getBounds().getCenterArray();
						_labelPosition = new Coordinates(extentCenter[0], extentCenter[1], _geometry.getProjection());
					}
				}
				
				// Recomputing always drops the pixel position, but keeps the orientation while the
				// map resolution is unchanged.
				if(recomputeTextPosition)
				{
					clearLabelPixelPosition();
					if(_labelResolution == -1 || _labelResolution != _layer.getMap().getResolution())
					{
						_labelResolution = _layer.getMap().getResolution();
						clearLabelOrientation();
					}
				}
				
				// Position and orientation are computed only when no pixel position is cached.
				// After panning, recomputeTextPosition or clearLabelComputedPixels is needed to
				// move the label.
				if(!hasLabelPixelPosition())
					computeTextLabelPositionOrientation();

				if(hasLabelPixelPosition())
					drawTextLabel(c);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/** Draws the text label of the Feature in the specified canvas. */
	public void drawLabel(Canvas c, Extent mapExtent, int offsetX, int offsetY, Extent currentExtent)
	{
		drawLabel(c, mapExtent, offsetX, offsetY, currentExtent, false);
	}
	
	/** Draws the text label of the Feature in the specified canvas, translated by the specified offset. */
	public void drawLabel(Canvas c, Extent mapExtent, int offsetX, int offsetY, Extent currentExtent, boolean recomputeTextPosition)
	{
		if(_label != null && !_label.isEmpty())
		{
			Matrix matrix = null;
			if(c == null || getLabelPixelPosition() == null)
			{
				matrix = new Matrix();
				matrix.reset();
				matrix.setTranslate(offsetX, offsetY);
			}

			drawLabel(c, mapExtent, matrix, currentExtent, recomputeTextPosition);
		}
	}
	
	public void drawLabel(Canvas c, Extent mapExtent, Matrix graphicsMatrix, Extent currentExtent)
	{
		drawLabel(c, mapExtent, graphicsMatrix, currentExtent, false);
	}
	
	/**
	 * Like the overload without a matrix, but graphicsMatrix is passed to the position
	 * computation, so the text and its rotation anchor follow that transform.
	 */
	public void drawLabel(Canvas c, Extent mapExtent, Matrix graphicsMatrix, Extent currentExtent, boolean recomputeTextPosition)
	{
		try
		{
			if(!_visibility // If feature is not visible
					|| _layer == null // If feature is not added to a layer
					|| _layer.getMap() == null) // If layer is not added to a map
				return;
			
			if(_label == null || _label.isEmpty())
				return;
			
			// If geometry extent does not intersect with the current view
			if(discriminateByGeometryOnDraw)
			{
				if(!currentExtent.intersects(_geometry))
					return;
			}
			else if(!currentExtent.intersects(_geometry.getBounds()))
				return;
			
			if(_showLabel)
			{
				Paint labelStyle = getLabelSelectedStyle();
				if(labelStyle == null)
					return;

				if(_labelPosition == null)
				{
					double[] pt = _geometry.getCentroidArray();
					
					if(pt != null)
						_labelPosition = new Coordinates(pt[0], pt[1], _geometry.getProjection());
					else
					{
						double[] extentCenter = _geometry.getBounds().getCenterArray();
						_labelPosition = new Coordinates(extentCenter[0], extentCenter[1], _geometry.getProjection());
					}
				}
				
				if(recomputeTextPosition)
				{
					clearLabelPixelPosition();
					if(_labelResolution == -1 || _labelResolution != _layer.getMap().getResolution())
					{
						_labelResolution = _layer.getMap().getResolution();
						clearLabelOrientation();
					}
				}
				
				if(!hasLabelPixelPosition())
					computeTextLabelPositionOrientation(graphicsMatrix);

				if(hasLabelPixelPosition())
					drawTextLabel(c);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the label at the cached pixel position. It is rotated about the cached rotation anchor
	 * only when an orientation other than 0 exists. Does nothing without a canvas, a label style
	 * or a cached position.
	 */
	protected void drawTextLabel(Canvas c)
	{
		Paint labelStyle = getLabelSelectedStyle();
		if(labelStyle == null)
			return;
		
		if(c == null || _labelPixelPositionX == null || _labelPixelPositionY == null)
			return;
		
		boolean rotated = false;
		if(_labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null && _labelOrientation != null && _labelOrientation != 0)
		{
			c.rotate(_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
			rotated = true;
		}
		
		Paint strokeStyle = null;
		
		// A border size of 0 or less draws no outline. The outline copies the label paint so that
		// font and size match, then switches to STROKE with the border colour. The default colour
		// -1 is opaque white.
		if(getLabelBorderSize() > 0)
		{
			strokeStyle = new Paint(getLabelSelectedStyle());
			strokeStyle.setStyle(Paint.Style.STROKE);
			strokeStyle.setStrokeWidth(getLabelBorderSize());
			
			strokeStyle.setColor(getLabelBorderColor());
			
		}
		
		if(strokeStyle != null)
		{
			c.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, strokeStyle);
		}
		
		// The fill is drawn after the outline so the text sits on top of its border.
		c.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, labelStyle);
		
		// Rotating back by the negative angle restores the canvas, so later drawing on it is not
		// rotated.
		if(rotated)
			c.rotate(-_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
	}
	
	public NameValueList getAttributeList()
	{
		return _attributes;
	}
	
	public Object getAttributeValue(String name)
	{
		return _attributes.getValue(name);
	}
	
	/** Gets the border style that will be used to draw this Feature in its current selection state. */
	public Paint getBorderSelectedStyle()
	{
		try
		{
			// Same order as getSelectedStyle, over the border lists; a null result makes draw skip
			// the border.
			if(_selected && _selectedBorderStylePerZoomLevelList != null && _selectedBorderStylePerZoomLevelActive != null)
				return _selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue() != null
					? (Paint)_selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue() : null;
			if(_selected && _selectedBorderStylePerScaleList != null && _selectedBorderStylePerScaleActive != null)
				return _selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue() != null
					? (Paint)_selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue() : null;

			if(!_selected && _borderStylePerZoomLevelList != null && _borderStylePerZoomLevelActive != null)
				return  _borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue() != null 
					? (Paint)_borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue() : null;
			if(!_selected && _borderStylePerScaleList != null && _borderStylePerScaleActive != null)
				return _borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue() != null
					? (Paint)_borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue() : null;
			
			if(_selected && _borderSelectedStyleWhenSelected >= 0 && _borderSelectedStyleWhenSelected < _borderStyleList.size())
				return _borderStyleList.get(_borderSelectedStyleWhenSelected);
			else if(_borderSelectedStyle >= 0 && _borderSelectedStyle < _borderStyleList.size())
				return _borderStyleList.get(_borderSelectedStyle);
			else
				return _defaultBorderStyle;	
		}
		catch(Exception ex)
		{
			Log.e("[Feature]", "Error loading border style.");
			return _defaultBorderStyle;
		}
	}

	/** Gets a specific border style from the styles of this Feature.
	 * @param index The index of the style to retrieve.
	 * @return The border style with the specified index. */
	public Paint getBorderStyle(int index)
	{
		return _borderStyleList.get(index);
	}
	
	public Integer getBorderStylePerScaleActive()
	{
		return _borderStylePerScaleActive;
	}
	
	public NameValueList getBorderStylePerScaleList()
	{
		return _borderStylePerScaleList;
	}
	
	public Integer getBorderStylePerZoomLevelActive()
	{
		return _borderStylePerZoomLevelActive;
	}
	
	public NameValueList getBorderStylePerZoomLevelList()
	{
		return _borderStylePerZoomLevelList;
	}
		
	/** Gets the Feature bounds. */
	public Extent getBounds()
	{
		return _bounds;
	}
	
	public boolean getCenterMaptipOnMiddlePoint()
	{
		return centerMaptipOnMiddlePoint;
	}
	
	/** Gets the currently active marker of this Feature (default or selected). */
	public Marker getCurrentMarker()
	{
		if(_selected)
			return _selectedIconMarker;
		else
			return _iconMarker;
	}
	
	protected boolean getDiscriminateByGeometryOnDraw()
	{
		return discriminateByGeometryOnDraw;
	}
	
	protected boolean getDiscriminateByGeometryOnTouch()
	{
		return discriminateByGeometryOnTouch;
	}
	
	/** Returns the geometry of the feature. */
	public Geometry getGeometry()
	{
		return _geometry;
	}
	
	/** Gets the geometry of this Feature projected to the specified output projection.
	 * @param outputProjection The projection to which the geometry will be transformed. If null is passed the same geometry of this feature is returned without transforming it.
	 * @return A copy of the geometry with the coordinates transformed to the specified projection or the same geometry of this feature if no transformation is needed.*/
	public Geometry getGeometry(String outputProjection)
	{
		// Returns the feature's own geometry, not a copy, when no projection is given or it
		// already matches, so changes to the result change the feature.
		Geometry result = getGeometry();
		
		if(outputProjection != null && outputProjection.compareTo(result.getProjection()) != 0)
		{
			result = result.clone();
			result.changeProjection(outputProjection);
		}
		
		return result;
	}
	
	/** Gets the identifier associated to the feature. */
	public String getId()
	{
		return _id;
	}
	
	protected int getLabelBorderColor()
	{
		return mLabelBorderColor;
	}

	protected float getLabelBorderSize()
	{
		return mLabelBorderSize;
	}

	/**
	 * Returns a new array on each call, or null when no position is cached.
	 */
	protected int[] getLabelPixelPosition()
	{
		if(!hasLabelPixelPosition())
			return null;
		
		return new int[]{_labelPixelPositionX, _labelPixelPositionY};
	}
	
	protected int[] getLabelRotationPixelPosition()
	{
		if(!hasLabelRotationPixelPosition())
			return null;
		
		return new int[]{_labelRotationPixelPositionX, _labelRotationPixelPositionY};
	}
	
	public int getLabelSafeMargin(int zoomLevel)
	{
		return _labelSafeMargin;
	}
	
	/** Gets the text paint that will be used to draw the feature label in its current selection state. */
	public Paint getLabelSelectedStyle()
	{
		try
		{
			// Precedence: a per-zoom-level entry beats a per-scale entry, and the lists for the
			// current selection state are tried first. An entry whose value is null yields null,
			// which makes every caller skip the label.
			if(_selected && _selectedLabelStylePerZoomLevelList != null && _selectedLabelStylePerZoomLevelActive != null)
				return _selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() != null 
					? (Paint)_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() : null;
			if(_selected && _selectedLabelStylePerScaleList != null && _selectedLabelStylePerScaleActive != null)
				return _selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() != null 
					? (Paint)_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() : null;
			
			if(!_selected && _labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null)
				return _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null 
					? (Paint)_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() : null;
			if(!_selected && _labelStylePerScaleList != null && _labelStylePerScaleActive != null)
				return _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null
					? (Paint)_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() : null;
			
			// Without _labelStyle, the default label paint is returned even when
			// _labelSelectedStyle is set.
			if(_labelStyle != null) // Label style overrides defaults
			{
				if(_selected && _labelSelectedStyle != null)
					return _labelSelectedStyle;
				if(_selectedLabelStylePerZoomLevelList != null && _selectedLabelStylePerZoomLevelActive != null
						&& _selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() == null) 
					return null;
				if(_labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null)
					return _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null
						? (Paint)_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() : null;
				if(_selectedLabelStylePerScaleList != null && _selectedLabelStylePerScaleActive != null
						&& _selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() == null)
					return null;
				if(_labelStylePerScaleList != null && _labelStylePerScaleActive != null)
					return _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null
						? (Paint)_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() : null;
				return _labelStyle;	
			}
			else // No standard style
				return _labelDefaultStyle;
		}
		catch(Exception ex)
		{
			// Any failure while reading the lists, such as a value that is not a Paint, falls back
			// to the default label paint.
			Log.e("[Feature]", "Error loading label style");
			return _labelDefaultStyle;
		}
	}
	
	public int getLabelStylePerScaleActive()
	{
		return _labelStylePerScaleActive != null ? _labelStylePerScaleActive : -1;
	}
	
	public NameValueList getLabelStylePerScaleList()
	{
		return _labelStylePerScaleList;
	}
	
	public int getLabelStylePerZoomLevelActive()
	{
		return _labelStylePerZoomLevelActive != null ? _labelStylePerZoomLevelActive : -1;
	}
	
	public NameValueList getLabelStylePerZoomLevelList()
	{
		return _labelStylePerZoomLevelList;
	}
	
	/** Returns the layer where this feature was added. */
	public Vector getLayer()
	{
		return _layer;
	}
	
	/** Returns the MapTip of this feature or null if it has none. */
	public View getMapTip()
	{
		return _mapTip;
	}

	/** Returns the content of the MapTip of this feature, or null if it has no MapTip. */
	public View getMapTipContent()
	{
		return _mapTip != null ? _mapTip.getContent() : null;
	}

	/** Gets the coordinates where the MapTip will be positioned if the feature is touched */
	public Coordinates getMaptipCoordinates()
	{
		return _maptipCoordinates;
	}

	public MaptipPositioning getMaptipPositioningMode()
	{
		return _maptipPositioningMode;
	}

	/** Gets if this feature is navigable or not. */
	public boolean getNavigable()
	{
		return _navigable;
	}
	
	/** Gets the number of border styles added to this feature. */
	public int getNumBorderStyles()
	{
		return _borderStyleList.size();
	}
	
	/** Gets the number of styles added to this feature. */
	public int getNumStyles()
	{
		return _styleList.size();
	}
	
	public boolean getProjectTouchedPointToGeometry()
	{
		return _projectTouchedPointToGeometry;
	}
	
	/** Gets the projection of the feature's geometry or null if no geometry exists. */
	public String getProjection()
	{
		if(_geometry != null)
			return _geometry.getProjection();
		return null;
	}
	
	public boolean getPropagateFeatureTouch()
	{
		return !consumeTouchEvent;
	}
	
	public boolean getRecicleMarkerBitmapOnDelete()
	{
		return _recicleMarkerBitmapOnDelete;
	}
	
	public boolean getSelectable()
	{
		return _selectable;
	}
	
	public Integer getSelectedBorderStylePerScaleActive()
	{
		return _selectedBorderStylePerScaleActive;
	}
	
	public NameValueList getSelectedBorderStylePerScaleList()
	{
		return _selectedBorderStylePerScaleList;
	}
	
	public Integer getSelectedBorderStylePerZoomLevelActive()
	{
		return _selectedBorderStylePerZoomLevelActive;
	}
	
	public NameValueList getSelectedBorderStylePerZoomLevelList()
	{
		return _selectedBorderStylePerZoomLevelList;
	}
	
	public int getSelectedLabelStylePerScaleActive()
	{
		return _selectedLabelStylePerScaleActive != null ? _selectedLabelStylePerScaleActive : -1;
	}
	
	public NameValueList getSelectedLabelStylePerScaleList()
	{
		return _selectedLabelStylePerScaleList;
	}
	
	public int getSelectedLabelStylePerZoomLevelActive()
	{
		return _selectedLabelStylePerZoomLevelActive != null ? _selectedLabelStylePerZoomLevelActive : -1;
	}
	
	public NameValueList getSelectedLabelStylePerZoomLevelList()
	{
		return _selectedLabelStylePerZoomLevelList;
	}
	
	/** Returns the marker that will be drawn when the feature is selected. */
	public Marker getSelectedMarker()
	{
		return _selectedIconMarker;
	}

	public Paint getSelectedStyle()
	{
		try
		{
			// Fill style order: per-zoom-level entry, then per-scale entry, each for the current
			// selection state. Then the when-selected index (only if selected and in range), then
			// the normal index, then the default paint. A null entry value returns null, and draw
			// then paints nothing unless a marker is used.
			if(_selected && _selectedStylePerZoomLevelList != null && _selectedStylePerZoomLevelActive != null)
				return _selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue() != null 
					? (Paint)_selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue() : null;
			if(_selected && _selectedStylePerScaleList != null && _selectedStylePerScaleActive != null)
				return _selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue() != null 
					? (Paint)_selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue() : null;

			if(!_selected && _stylePerZoomLevelList != null && _stylePerZoomLevelActive != null)
				return _stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue() != null 
					? (Paint)_stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue() : null;
			if(!_selected && _stylePerScaleList != null && _stylePerScaleActive != null)
				return _stylePerScaleList.getElement(_stylePerScaleActive).getValue() != null
					? (Paint)_stylePerScaleList.getElement(_stylePerScaleActive).getValue() : null;
			
			if(_selected && _selectedStyleWhenSelected >= 0 && _selectedStyleWhenSelected < _styleList.size())
				return _styleList.get(_selectedStyleWhenSelected);
			else if(_selectedStyle >= 0 && _selectedStyle < _styleList.size())
				return _styleList.get(_selectedStyle);
			else
				return _defaultStyle;	
		}
		catch(Exception ex)
		{
			// A value that is not a Paint, or any other failure, falls back to the default style.
			Log.e("[Feature]", "Error loading style.");
			return _defaultStyle;
		}
	}
	
	public Integer getSelectedStylePerScaleActive()
	{
		return _selectedStylePerScaleActive;
	}

	public NameValueList getSelectedStylePerScaleList()
	{
		return _selectedStylePerScaleList;
	}
	
	public Integer getSelectedStylePerZoomLevelActive()
	{
		return _selectedStylePerZoomLevelActive;
	}

	public NameValueList getSelectedStylePerZoomLevelList()
	{
		return _selectedStylePerZoomLevelList;
	}
	
	/** Gets a specific style from the styles of this Feature.
	 * @param index The index of the style to retrieve.
	 * @return The style with the specified index. */
	public Paint getStyle(int index)
	{
		return _styleList.get(index);
	}
	
	/** Gets the active style per scale. */
	public Integer getStylePerScaleActive()
	{
		return _stylePerScaleActive;
	}
	
	/** Gets the associated collection of styles per scale. */
	public NameValueList getStylePerScaleList()
	{
		return _stylePerScaleList;
	}
	
	/** Gets the active style per zoom level. */
	public Integer getStylePerZoomLevelActive()
	{
		return _stylePerZoomLevelActive;
	}

	/** Gets the associated collection of styles per zoom level. */
	public NameValueList getStylePerZoomLevelList()
	{
		return _stylePerZoomLevelList;
	}
	
	public TouchPriority getTouchPriority()
	{
		return _touchPriority;
	}
	
	/** Gets if the feature is touchable. */
	public boolean getTouchable()
	{
		return _touchable;
	}
	
	/** Gets the last touched X pixel of the feature (if touched previously). */
	protected Integer getTouchedPixelX()
	{
		return _touchedPixelX;
	}
	
	/** Gets the last touched Y pixel of the feature (if touched previously). */
	protected Integer getTouchedPixelY()
	{
		return _touchedPixelY;
	}
	
	/** Gets the last touched point of the feature (if touched previously). */
	protected Pixel getTouchedPoint()
	{
		return _touchedPoint;
	}
	
	/** Gets the touching tolerance of this feature, in pixels. */
	public int getTouchingTolerance()
	{
		return _touchingTolerance;
	}
	
	/** Gets the marker that will be drawn when the feature is not selected. */
	public Marker getUnselectedMarker()
	{
		return _iconMarker;
	}

	/** Gets if the touching tolerance is applied around the marker icon bounds. */
	public boolean getUseMarkerTouchingTolerance()
	{
		return _useMarkerTouchingTolerace;
	}
	
	/** Returns true if the feature will be shown on the map and false if not. */
	public boolean getVisibility()
	{
		return _visibility;
	}
	
	/** Checks if this feature has a visible text label or not. */
	public boolean hasLabel()
	{	
		if(_showLabel && _label != null && !_label.isEmpty())
			return true;
		return false;
	}
	
	protected boolean hasLabelPixelPosition()
	{
		return _labelPixelPositionX != null && _labelPixelPositionY != null;
	}
	
	protected boolean hasLabelRotationPixelPosition()
	{
		return _labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null;
	}
	
	/** Hides the visible maptip of this feature, destroying it if the layer requires so. */
	public void hideMaptip()
	{
		// Does nothing when no maptip content is set, even if a maptip object exists.
		if(_mapTipContent != null && _mapTip != null && _mapTip.isVisible())
		{
			// If it must be destroyed
			if(!_layer.getDestroyMapTipOnClose())
				_mapTip.hide();
			else
				destroyMapTip();
		}
	}
	
	protected void init()
	{
		_createDefaultStyle();
	}
	
	/**
	 * Returns false unless the feature is touchable and has a geometry, and its layer is visible,
	 * on a map, and has touch and feature selection enabled.
	 */
	public boolean isPixelInFeature(int x, int y)
	{
		if((_layer != null 
				&& (!(_layer.isTouchinEnabled() && _layer.isFeatureSelectionEnabled()))) 
				|| _layer == null 
				|| !_touchable
				|| _geometry == null 
				|| !_layer.getVisibility() 
				|| _layer.getMap() == null)
			return false;

		double[] rectCoords = _layer.getMap().getCoordFromPixelArray(x, y, false);
		
		// Compute the equivalent touching tolerance in model units
		double touchToleranceModelUnits = 0;
		// Tolerance is chosen and converted as in onTouch.
		int touchingTolerance = (getTouchingTolerance() > 0) ? getTouchingTolerance() : 
			(_layer.getTouchingTolerance() > 0) ? _layer.getTouchingTolerance() : 0;
		if(touchingTolerance > 0)
		{
			double[] touchToleranceMU = _layer.getMap().getCoordFromPixelArray(0, 0, touchingTolerance, 0, false);
			touchToleranceModelUnits = touchToleranceMU[2] - touchToleranceMU[0];
		}
		
		return ((_geometry != null 
						&& _geometry.contains(rectCoords[0], rectCoords[1], _layer.getMap().getProjection(), touchToleranceModelUnits)) 
				|| 
				(_iconMarker != null 
						&& _isMarkerPointTouched(_geometry, x, y)));
	}

	/** Checks if the feature has the touched pixel set. */
	protected boolean isPixelTouched()
	{
		return _touchedPixelX != null && _touchedPixelY != null;
	}

	/** If the feature is able to support the resize action. */
	public boolean isResizable()
	{
		if(_geometry != null)
			return _geometry.isResizable();
		return false;
	}
	
	/** Checks if the feature is selected or not. */
	public boolean isSelected()
	{
		return _selected;
	}
	
	/** Checks if the feature contains the specified pixel after a single tap on the map. */
	public boolean isTouched(int pointX, int pointY)
	{
		// Returns true only while the active panel reports a single tap: the Google overlay panel
		// when that view is visible, the main panel otherwise.
		if(_layer == null || !(_layer.isTouchinEnabled() && _layer.isFeatureSelectionEnabled()))
			return false;
		
		// If google maps view visible
		if((!_layer.getMap().googleMapsViewVisible() && _layer.getMap().getPanel().getSingleTapped()) 
			|| (_layer.getMap().googleMapsViewVisible() && _layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped()))
		{
			return isPixelInFeature(pointX, pointY);
		}

		return false;
	}
	
	/**
	 * Toggles the maptip after a tap: creates it on first use, hides or destroys a visible one,
	 * and shows a hidden one. Acts only when the layer allows maptips, content is set, and the
	 * feature is selected or not selectable at all.
	 */
	protected void manageFeatureMaptip()
	{
		Coordinates spawnPoint = null;
		
		if(getLayer() != null && !getLayer().getShowMaptipEnabled())
			return;

		// If maptip content available and the feature is selected or not selectable
		if(_mapTipContent != null && ((_selectable && isSelected()) || !_selectable))
		{
			if(_mapTip == null) // If no maptip
			{
				// Spawn point order: the centre of the explicit bounds; the touch point projected
				// onto the geometry, when enabled; the geometry's middle point, when requested,
				// then its centroid; otherwise the first vertex.
				if(getBounds() == null) // If simple geometry
				{
					if(getGeometry() != null) // If there is geometry
					{
						// If exists previously touched point and it can be used
						boolean pointProjected = false;
						if(getProjectTouchedPointToGeometry() && isPixelTouched())
						{
							double[] modelUnits = _layer.getMap().getCoordFromPixelArray(getTouchedPixelX(), getTouchedPixelY(), false);
							double[] pointProjection = getGeometry().pointGeometryProjectionArray(modelUnits[0], modelUnits[1], _layer.getMap().getProjection());
							if(pointProjection != null)
							{
								spawnPoint = new Coordinates(pointProjection[0], pointProjection[1], getGeometry().getProjection());
								pointProjected = true;
							}
						}
						
						if(!pointProjected)
						{
							boolean lineType = getGeometry().isLineType();
							if(getCenterMaptipOnMiddlePoint()) // If center on middle point is set
							{
								double[] middlePointArray = getGeometry().getMiddlePointArray();
								if(middlePointArray != null) 	// If middle point array could be obtained
									spawnPoint = new Coordinates(middlePointArray[0], middlePointArray[1], getGeometry().getProjection());
								else						// If no middle point, take centroid
								{
									double[] pt = getGeometry().getCentroidArray();
									if(pt != null)
										spawnPoint = new Coordinates(pt[0], pt[1], getGeometry().getProjection()); 
									else						// If no centroid, take first vertex
										spawnPoint = new Coordinates(getGeometry().getVertices(lineType).get(0).getX(), 
												getGeometry().getVertices(lineType).get(0).getY(), getGeometry().getProjection()); 
								}
							}
							else
								spawnPoint = new Coordinates(getGeometry().getVertices(lineType).get(0).getX(), 
										getGeometry().getVertices(lineType).get(0).getY(), getGeometry().getProjection());
							
						}
					}
				}
				else
					spawnPoint = getBounds().getCenter();
				
				// Create MapTip with or without offset
				if(spawnPoint != null)
				{
					// _mapTipOffset must hold four values and _mapTipOptions five, in the order
					// given on the field.
					_mapTip = _mapTipOffset != null ? new MapTip(getLayer().getMap().getContext(), spawnPoint, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]) : new MapTip(getLayer().getMap().getContext(), spawnPoint, 0, 0, 0, 0);
					// Configure the maptip with custom defined coordinates if any
					if(getMaptipCoordinates() != null && getGeometry() != null && (getGeometry().isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null)
						_mapTip.setCoordinates(getMaptipCoordinates());
					
					if(_mapTipOptions != null)
					{
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}
					
					_mapTip.setFeature(this);
					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap(getLayer().getMap());
					
					// Add The map tip container to the maptiplist
					_layer.addMapTip(_mapTip);
					
					// Register forcecloseMapTip (ActionHandler)
					getLayer().getMap().getEvents().register(_actionHandler, "forceclosemaptip");	
					// mapclicked is registered here only if the layer has not already registered
					// it for unselecting; destroyMapTip mirrors this test.
					if(_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick())
					{
						getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
					}
				}
			}
			else // If previously exists
			{
				if(_mapTip.isVisible())
				{
					// If it must be destroyed
					if(!_layer.getDestroyMapTipOnClose())
						_mapTip.hide();
					else
						destroyMapTip();
				}
				else // Show if is invisible
				{
					// Move mapTip to last touched location if the geometry is linetype
					if(getMaptipCoordinates() != null && getGeometry() != null && (getGeometry().isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null)
						_mapTip.setCoordinates(getMaptipCoordinates());
	
					// Show maptip
					_mapTip.show();
				}
			}
		}
	}
	
	/**
	 * Moves a Point geometry by a pixel displacement, converting through screen pixels so the step
	 * looks the same at any scale. A point drawn at (100, 200) moved by (5, -10) ends at the map
	 * coordinates of pixel (105, 190). Other geometry types are left unchanged. The maptip moves
	 * with it.
	 */
	public void moveFeature(int x, int y)
	{
		// Only Point geometries can be moved
		if(_layer != null && _layer.getMap() != null && getGeometry().getType().compareTo("Point") == 0)
		{
			Point ptSrc = (Point)getGeometry();
			int[] ptPx = _layer.getMap().getPixelFromCoordArray(ptSrc.getX(), ptSrc.getY(), ptSrc.getProjection());
			double[] ptModelUnits = _layer.getMap().getCoordFromPixelArray(ptPx[0] + x, ptPx[1] + y, false);
			setGeometry(((Point)getGeometry()).setCoordinates(ptModelUnits[0], ptModelUnits[1], _layer.getMap().getProjection()));
			setMaptipCoordinates(ptModelUnits[0], ptModelUnits[1], _layer.getMap().getProjection(), true);
		}
	}
	
	public void moveFeature(Pixel displacement)
	{
		moveFeature(displacement.getX(), displacement.getY());
	}
		
	/**
	 * Returns true only for the ACTION_UP of a confirmed single tap that lands on this feature; in
	 * every other case it returns false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent e)
	{
		// Reset on every event, so only an ACTION_UP that hit this feature can leave it set for
		// the singletapconfirmed handler.
		singleTapped = false;
		
		// If layer is touchable and feature is touchable and layer is visible and feature is visible and its currently visible
		if(_layer != null && drawn && 
				(e.getAction() == MotionEvent.ACTION_DOWN && (e.getAction() != MotionEvent.ACTION_DOWN || _layer.getMap().isRegisterFeatureOverEnabled()) ||
					e.getAction() == MotionEvent.ACTION_UP)
				&& _layer.isTouchinEnabled() && _layer.isFeatureSelectionEnabled() 
				&& _touchable && _geometry != null && _layer != null && _layer.getVisibility() && _layer.getMap() != null)
		{
			// Tap state comes from the Google view's overlay panel while that view is visible, and
			// from the main panel otherwise. Double taps are ignored here.
			boolean doubleTapped = (!_layer.getMap().googleMapsViewVisible() && _layer.getMap().getPanel().getDoubleTapped()) || (_layer.getMap().googleMapsViewVisible() && _layer.getMap().getGoogleView().getOverlayPanel().getDoubleTapped());
			
			if(doubleTapped)
				return false;
			
			// Look for single tap
			boolean singleTapConfirmed = (!_layer.getMap().googleMapsViewVisible() && _layer.getMap().getPanel().getSingleTapped()) || (_layer.getMap().googleMapsViewVisible() && _layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped());
			
			boolean isOver = _layer.getMap() != null && _layer.getMap().isRegisterFeatureOverEnabled() && e.getAction() == MotionEvent.ACTION_DOWN;
			
			// If single tap
			if(singleTapConfirmed || isOver)
			{
				// If the geometry doesn't intersect the touched view zone
				if(!discriminateByGeometryOnTouch)
				{
					// view.getTag() must hold the Extent that the view covers, or the cast throws
					// ClassCastException.
					if(!((Extent)view.getTag()).intersects(_geometry.getBounds()))
						return false;
				}
				else if(!((Extent)view.getTag()).intersects(_geometry))
					return false;
	
				double[] rectCoords = _layer.getMap().getCoordFromPixelArray((int)e.getX(), (int)e.getY(), false);
				String projection = _layer.getMap().getProjection();

				// Compute the equivalent touching tolerance in model units
				double touchToleranceModelUnits = 0;
					
				// The feature's own tolerance wins when positive, then the layer's, else 0. The
				// pixel value is turned into map units by converting (0,0) and (tolerance,0) and
				// taking the x difference; 10 px at 2 map units per pixel gives 20.
				int touchingTolerance = (getTouchingTolerance() > 0) ? getTouchingTolerance() : 
							(_layer.getTouchingTolerance() > 0) ? _layer.getTouchingTolerance() : 0;
				if(touchingTolerance > 0)
				{
						double[] touchToleranceMU = _layer.getMap().getCoordFromPixelArray(0, 0, touchingTolerance, 0, false);
						touchToleranceModelUnits = touchToleranceMU[2] - touchToleranceMU[0];
				}
				
				// True when neither the geometry bounds nor the tolerance rectangle around the touch contain each other
				// (points and rectangles are not discarded this way)
				Geometry touchedGeometry = _geometry;
				// The tolerance box is the touch point plus or minus the tolerance in map units on
				// both axes.
				boolean touchOutsideGeometryBounds = touchedGeometry != null
															&& !(touchedGeometry instanceof Point) 
															&& !(touchedGeometry instanceof Rectangle) 
															&& !Extent.contains(
																			touchedGeometry.getBounds().getMinX(), 															
																			touchedGeometry.getBounds().getMinY(), 
																			touchedGeometry.getBounds().getMaxX(), 
																			touchedGeometry.getBounds().getMaxY(), 
																			touchedGeometry.getBounds().getProjection(),
																			rectCoords[0] - touchToleranceModelUnits, 
																			rectCoords[1] - touchToleranceModelUnits, 
																			rectCoords[0] + touchToleranceModelUnits,														
																			rectCoords[1] + touchToleranceModelUnits,
																			projection, 																														
																			false)
									&& !Extent.contains(
											rectCoords[0] - touchToleranceModelUnits, 
											rectCoords[1] - touchToleranceModelUnits, 
											rectCoords[0] + touchToleranceModelUnits,														
											rectCoords[1] + touchToleranceModelUnits,
											projection,
											touchedGeometry.getBounds().getMinX(), 															
											touchedGeometry.getBounds().getMinY(), 
											touchedGeometry.getBounds().getMaxX(), 
											touchedGeometry.getBounds().getMaxY(), 
											touchedGeometry.getBounds().getProjection(),
											false);
				
				if(singleTapConfirmed)
				{
					// A hit is either the geometry containing the touch within the tolerance, or
					// the touch falling inside the marker icon bounds.
					if((touchedGeometry != null && !touchOutsideGeometryBounds && touchedGeometry.contains(rectCoords[0], rectCoords[1], projection, touchToleranceModelUnits))
								|| (_iconMarker != null 
										&& _isMarkerPointTouched(_geometry, (int)e.getX(), (int)e.getY())))
					{
						if(e.getAction() == MotionEvent.ACTION_UP)
						{
							// singleTapped and the touched pixel are kept for _actionTapHandler,
							// which fires featuretouched and toggles the maptip once the map
							// confirms the tap.
							singleTapped = true;
							
							setTouchedPixel((int)e.getX(), (int)e.getY());							

							// The touch position is recorded for the maptip only for line types,
							// or for ONTOUCH positioning without a marker icon.
							if(_mapTipContent != null && _geometry != null && (_geometry.isLineType() || (_maptipPositioningMode == MaptipPositioning.ONTOUCH && _iconMarker == null)))
							{
								// Position the maptip on the geometry point closest to the touched point, or on the touched point itself
								double[] lineureProjection = _geometry.pointGeometryProjectionArray(rectCoords[0], rectCoords[1], projection);
								
								double projectionFromModelUnitsX = rectCoords[0];
								double projectionFromModelUnitsY = rectCoords[1];
								
								if(lineureProjection != null)
								{
									projectionFromModelUnitsX = lineureProjection[0];
									projectionFromModelUnitsY = lineureProjection[1];
									
									// The projected point is in the geometry projection
									projection = _geometry.getProjection();
								}
								
								setMaptipCoordinates(projectionFromModelUnitsX, projectionFromModelUnitsY, projection);
							}
							
							getLayer().getMap().getEvents().trigger(new Event("featureclicked"));
							// Returning here skips clearTouchedPixel, so the pixel survives only
							// for an accepted tap.
							return true;
						}
					}
				}
				else // If over, only thrown an event
				{
					if((touchedGeometry != null && !touchOutsideGeometryBounds && touchedGeometry.contains(rectCoords[0], rectCoords[1], projection, touchToleranceModelUnits))
							|| (_iconMarker != null 
									&& _isMarkerPointTouched(_geometry, (int)e.getX(), (int)e.getY())))
					{
						// Over events pass this feature along; nothing is selected and no pixel is
						// stored.
						getLayer().getMap().getEvents().trigger(new Event("featureover", this));
					}
				}
			}

			clearTouchedPixel();
		}
		return false;
	}
	
	/** Removes the Feature from the map. */
	public void removeFromMap(Map map)
	{
		// The maptip is destroyed and events are unregistered first, while _layer and its map are
		// still reachable. _layer is nulled near the end because the marker checks below use it.
		// Afterwards _geometry and _layer are null, which the draw paths dereference.
		if(_mapTip != null)
			destroyMapTip();

		map.getPanel().removeTouchListener(this);
		boolean isDestroyingMap = map.isDestroyingMap();
		if(map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null)
			map.getGoogleView().getOverlayPanel().removeTouchListener(this);
		getLayer().getMap().getEvents().unregister(_actionTapHandler, "singletapconfirmed");		
		if(getLayer().getUnselectFeaturesOnMapClick())	
			getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");		
		_id = null;
		
		if(_geometry != null)
		{
			_geometry.destroy();
			_geometry = null;
		}
		
		if(_iconMarker != null)
		{
			// A bitmap that the layer also holds as an icon is cleared with false. Other bitmaps
			// are cleared with true only when recycling is enabled or the whole map is being
			// destroyed.
			if(_layer != null && _layer.containsIcon(_iconMarker.getGraphic()))
			{
				_iconMarker.clear(false);
			}
			else
			{
				if(_recicleMarkerBitmapOnDelete || isDestroyingMap)
					_iconMarker.clear(true);
			}
			
			
			_iconMarker = null;
		}
		
		if(_selectedIconMarker != null)
		{
			if(_layer != null && _layer.containsIcon(_selectedIconMarker.getGraphic()))
			{
				_selectedIconMarker.clear(false);
			}
			else
			{
				if(_recicleMarkerBitmapOnDelete || isDestroyingMap)
					_selectedIconMarker.clear(true);
			}
			_selectedIconMarker = null;
		}
		
		// The attribute and style lists are cleared and nulled only when non-empty; empty ones
		// stay in place.
		if(_attributes.getSize() > 0)
		{
			_attributes.clear();
			_attributes = null;
		}
		
		if(_styleList.size() > 0)
		{
			_styleList.clear();
			_styleList = null;
		}
		
		if(_borderStyleList.size() > 0)
		{
			_borderStyleList.clear();
			_borderStyleList = null;
		}
		
		_defaultStyle = null;
		_defaultBorderStyle = null;
		_layer = null;
		_bounds = null;
		_mapTipContent = null;
		_mapTip = null;
		_mapTipOffset = null;
		_mapTipOptions = null;
		_touchedPoint = null;
		_touchedPixelX = null;
		_touchedPixelY = null;
		_label = null;
		_labelStyle = null;
		_labelDefaultStyle = null;
		_labelSelectedStyle = null;
		_labelPosition = null;
		_labelOrientation = null;
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
		_stylePerScaleList = null;
		_selectedStylePerScaleList = null;
		_borderStylePerScaleList = null;
		_selectedBorderStylePerScaleList = null;
		_labelStylePerScaleList = null;
		_selectedLabelStylePerScaleList = null;
		_stylePerScaleActive = null;
		_selectedStylePerScaleActive = null;
		_borderStylePerScaleActive = null;
		_selectedBorderStylePerScaleActive = null;
		_labelStylePerScaleActive = null;
		_selectedLabelStylePerScaleActive = null;
		_maptipCoordinates = null;
	}
	
	/** Marks the feature as selected, if it is selectable, and redraws the map. */
	public void select()
	{
		if(!_selectable) // If non selectable
			return;
		
		// A selected-state style is created once, on the first selection that has none.
		// _defaultStyle is null only after removeFromMap. The feature must be on a layer with a
		// map, which is redrawn.
		_selected = true;
		
		// Create a style for the selected state if none was chosen
		if(_defaultStyle != null && _selectedStyleWhenSelected < 0)
			_createStyleWhenSelected();

		// Cleared so the label fit is recomputed with the selected label style, which may differ
		// in size.
		_labelOrientation = null;
		
		// If the GoogleView is visible redraw its overlay
		if(_layer.getMap().googleMapsViewVisible())
			_layer.getMap().getGoogleView().redrawOverlay();
		// Else refresh the main panel
		else
			_layer.getMap().getMainPanel().refreshPanel();
	}
	
	/** Sets the initial border style and it will be selected.
	 * @param index Index of the initial border style.*/
	public void selectBorderStyle(int index)
	{
		// Select only if is contained into the style list
		if(index >= 0 && index < _borderStyleList.size())
			_borderSelectedStyle = index;
	}
	
	/** Defines the border style of the Feature when it's selected.
	 * @param index Index of the style to show when it's selected.*/
	public void selectBorderStyleWhenSelected(int index)
	{
		// Select only if is contained into the style list
		if(index >= 0 && index < _borderStyleList.size())
			_borderSelectedStyleWhenSelected = index;
	}
	
	/** Sets the initial style and it will be selected.
	 * @param index Index of the initial style.*/
	public void selectStyle(int index)
	{
		// Select only if is contained into the style list
		if(index >= 0 && index < _styleList.size())
			_selectedStyle = index;
	}
	
	/** Defines the style of the Feature when it's selected.
	 * @param index Index of the style to show when it's selected.*/
	public void selectStyleWhenSelected(int index)
	{
		// Select only if is contained into the style list
		if(index >= 0 && index < _styleList.size())
			_selectedStyleWhenSelected = index;
	}
	
	/** Sets an attribute of this feature.
	 * @param name Attribute name.
	 * @param value Attribute value. */
	public void setAttribute(String name, Object value)
	{
		_attributes.addValue(name, value);
	}
	
	/** Sets an attribute of this feature.
	 * @param name Attribute name.
	 * @param value Attribute value. */
	public void setAttribute(String name, String value)
	{
		_attributes.addValue(name, value);
	}
	
	/** Selects the border style index of the collection to be shown on the specified scale.*/
	public void setBorderStylePerScaleActive(double scale)
	{
		// Scale entries are chosen as in setStylePerScaleActive.
		int i = 0;
		if(_borderStylePerScaleList != null)
		{
			for(; i < _borderStylePerScaleList.getSize() && !(scale <= Double.parseDouble(_borderStylePerScaleList.getElement(i).getName())); i++);
			if(i >= _borderStylePerScaleList.getSize())
				i = _borderStylePerScaleList.getSize() - 1;
			
			_borderStylePerScaleActive = i;
		}
		else
			_borderStylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setBorderStylePerScaleList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setBorderStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_borderStylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param initialScale Initial scale value to set the style */
	public void setBorderStylePerScaleList(NameValueList styles, double initialScale)
	{
		_borderStylePerScaleList = styles;
		setBorderStylePerScaleActive(initialScale);
	}
	
	/** Selects the border style index of the collection to be shown on the specified zoom level.*/
	public void setBorderStylePerZoomLevelActive(int zoomLevel)
	{
		// Zoom entries are chosen as in setStylePerZoomLevelActive.
		int i = 0;
		if(_borderStylePerZoomLevelList != null)
		{
			for(; i < _borderStylePerZoomLevelList.getSize() && zoomLevel < Integer.parseInt(_borderStylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _borderStylePerZoomLevelList.getSize())
				i = _borderStylePerZoomLevelList.getSize() - 1;
			_borderStylePerZoomLevelActive = i;
		}
		else
			_borderStylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setBorderStylePerZoomLevelList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setBorderStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_borderStylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setBorderStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_borderStylePerZoomLevelList = styles;
		setBorderStylePerZoomLevelActive(zoom);
	}
	
	/** Sets the bounds for this feature.
	 * @param bounds Extent limits of this feature. */
	public void setBounds(Extent bounds)
	{
		_bounds = bounds;
	}
	
	public void setCenterMaptipOnMiddlePoint(boolean centerMaptipOnMiddlePoint)
	{
		this.centerMaptipOnMiddlePoint = centerMaptipOnMiddlePoint;
	}
	
	protected void setDiscriminateByGeometryOnDraw(boolean discriminateByGeometryOnDraw)
	{
		this.discriminateByGeometryOnDraw = discriminateByGeometryOnDraw;
	}
	
	protected void setDiscriminateByGeometryOnTouch(boolean discriminateByGeometryOnTouch)
	{
		this.discriminateByGeometryOnTouch = discriminateByGeometryOnTouch;
	}
	
	/** Sets if the border of the feature must be drawn. */
	public void setDrawBorder(boolean drawBorder)
	{
		// Only allowed for rings, polygons and line geometries
		if((_geometry instanceof LinearRing) || (_geometry instanceof Polygon) || _geometry.isLineType())
			_drawBorder = drawBorder;
		else
			_drawBorder = false;
	}
	
	public void setDrawn(boolean drawn)
	{
		this.drawn = drawn;
	}
	
	protected void setFeatureTouched()
	{
		setFeatureTouched(null, null);
	}

	protected void setFeatureTouched(Float xi, Float yi)
	{
		// Without a pixel, the event carries neither the feature nor a position. The feature must
		// have a layer.
		if(_layer.getMap() != null)
		{
			if(xi == null || yi == null)
				_layer.getMap().getEvents().trigger(new Event("featuretouched"));
			else
				_layer.getMap().getEvents().trigger(new Event("featuretouched", this, xi, yi));
		}
	}
	
	/** Sets the geometry for this feature.
	 * @param geometry New geometry to be given to the feature. It will take the projection of this feature or the layer. */
	public void setGeometry(Geometry geometry)
	{
		// The target projection is the current geometry's, then the layer's, then the map's. The
		// geometry passed in is itself reprojected to it.
		String featureProjection = getProjection();
		if(featureProjection == null)
			if(_layer != null)
			{
				featureProjection = _layer.getProjection();
				if(featureProjection == null)
					featureProjection = _layer.getMap().getProjection();
			}

		if(featureProjection != null && geometry.getProjection().compareTo(featureProjection) != 0)
		{
			geometry.changeProjection(featureProjection);
		}
		
		_geometry = geometry;
		
		// A label anchor that is already set moves to the new centroid or bounds centre. An unset
		// one stays unset and is placed on the first draw.
		if(_labelPosition != null)
		{
			double[] pt = _geometry.getCentroidArray();
			
			if(pt != null)
				setLabelPosition(pt[0], pt[1], _geometry.getProjection());
			else
			{
				double[] extentCenter = _geometry.getBounds().getCenterArray();
				setLabelPosition(extentCenter[0], extentCenter[1], _geometry.getProjection());
			}
		}

		// A cached pixel position is refreshed right away; otherwise it is recomputed on the next
		// draw. The orientation is always cleared because the new shape may not fit the old angle.
		if(hasLabelPixelPosition() && _layer != null && _layer.getMap() != null) // If text position exists
			setLabelPixelPosition(_layer.getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection()));
		else
			clearLabelPixelPosition(); // Force to calculate
		
		clearLabelOrientation(); // Force to calculate
	}
	
	/** Sets the icon marker for this feature. */
	public void setIconImage(Marker bitmap)
	{
		_iconMarker = bitmap;
	}
	
	/** Sets the id of this feature. */
	public void setId(String id)
	{
		_id = id;
	}
	
	/** Sets the text to be used for the label of this Feature when it is needed.
	 * @param label String containing the label to show when this Feature must be labeled. */ 
	public void setLabel(String label)
	{
		setLabel(label, true);
	}
	
	/** Sets the text to be used for the label of this Feature when it is needed, and if this feature must show that label or not.
	 * @param label String containing the label to show when this Feature must be labeled.
	 * @param showLabel Shows or hides the label of this Feature. */ 
	public void setLabel(String label, boolean showLabel)
	{
		// A refresh is needed only when the text really changes, including to or from null;
		// changing showLabel alone refreshes nothing here.
		boolean redraw = ((_label != null && label != null && !_label.equals(label)) || (label != null && _label == null) || (label == null && _label != null)) ? true : false;
		
		_label = label != null ? new String(label) : null;
		_showLabel = showLabel;
		
		// Refresh the label
		if(redraw && showLabel && (getLayer() != null))
			getLayer().refresh();
	}
	
	public void setLabel(String label, boolean showLabel, Paint labelStyle)
	{
		setLabelStyle(labelStyle);
		setLabel(label, showLabel);
	}
	
	public void setLabel(String label, boolean showLabel, Paint labelIdleStyle, Paint labelSelectedStyle)
	{
		setLabelStyle(labelIdleStyle);
		setLabelSelectedStyle(labelSelectedStyle);

		setLabel(label, showLabel);
	}
	
	protected void setLabelBorderColor(int color)
	{
		mLabelBorderColor = color;
	}
	
	protected void setLabelBorderSize(float size)
	{
		mLabelBorderSize = size;
	}
	
	public void setLabelOffsetY(int offsetY)
	{
		_mLabelOffsetY = offsetY;
	}
	
	protected void setLabelPixelPosition(int x, int y)
	{
		_labelPixelPositionX = x;
		_labelPixelPositionY = y;
	}
	
	protected void setLabelPixelPosition(int[] labelPixelPosition)
	{
		setLabelPixelPosition(labelPixelPosition[0], labelPixelPosition[1]);
	}
	
	protected void setLabelPosition(double x, double y, String projection)
	{
		if(_labelPosition == null)
			_labelPosition = new Coordinates(x, y, projection);
		else
			_labelPosition.setValues(x, y, projection);
	}
	
	protected void setLabelPosition(Coordinates labelPosition)
	{
		_labelPosition = labelPosition;
	}
	
	protected void setLabelRotationPixelPosition(int x, int y)
	{
		_labelRotationPixelPositionX = x;
		_labelRotationPixelPositionY = y;
	}
	
	public void setLabelSafeMargin(int margin)
	{
		_labelSafeMargin = margin;
	}

	/** Sets the text style of the label of this Feature when this is selected.
	 * @param labelStyle Text style for the label of this Feature when this is selected. */
	public void setLabelSelectedStyle(Paint labelStyle)
	{
		// Both label style setters store copies of the paint.
		if(labelStyle != null)
			_labelSelectedStyle = new Paint(labelStyle);
		else
			_labelSelectedStyle = null;
	}
	
	public void setLabelStyle(Paint labelStyle)
	{
		if(labelStyle != null)
			_labelStyle = new Paint(labelStyle);
		else
			_labelStyle = null;
	}
	
	/** Selects the label style index of the collection to be shown on the specified scale.*/
	public void setLabelStylePerScaleActive(double scale)
	{
		// Scale entries are chosen as in setStylePerScaleActive.
		int i = 0;
		if(_labelStylePerScaleList != null)
		{
			for(; i < _labelStylePerScaleList.getSize() && !(scale <= Double.parseDouble(_labelStylePerScaleList.getElement(i).getName())); i++);
			if(i >= _labelStylePerScaleList.getSize())
				i = _labelStylePerScaleList.getSize() - 1;
			
			_labelStylePerScaleActive = i;
		}
		else
			_labelStylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setLabelStylePerScaleList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setLabelStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_labelStylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param scale Initial scale value to set the style */
	public void setLabelStylePerScaleList(NameValueList styles, double scale)
	{
		_labelStylePerScaleList = styles;
		setLabelStylePerScaleActive(scale);
	}
	
	/** Selects the label style index of the collection to be shown on the specified zoom level.*/
	public void setLabelStylePerZoomLevelActive(int zoom)
	{
		// Zoom entries are chosen as in setStylePerZoomLevelActive.
		int i = 0;
		if(_labelStylePerZoomLevelList != null)
		{
			for(; i < _labelStylePerZoomLevelList.getSize() && zoom < Integer.parseInt(_labelStylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _labelStylePerZoomLevelList.getSize())
				i = _labelStylePerZoomLevelList.getSize() - 1;
			_labelStylePerZoomLevelActive = i;
		}
		else
			_labelStylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setLabelStylePerZoomLevelList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setLabelStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_labelStylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setLabelStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_labelStylePerZoomLevelList = styles;
		setLabelStylePerZoomLevelActive(zoom);
	}
	
	/** Sets the layer of the feature, reprojecting its geometry if needed.
	 * @param layer Layer where this feature will be shown. */
	public void setLayer(Vector layer)
	{
		// _layer is set first because assignToMap and the registration below read it through
		// getLayer(). The geometry is reprojected to the layer's projection, or to the map's when
		// the layer has none.
		_layer = layer;
		if(getGeometry() != null)
		{
			if(layer.getProjection() != null && getGeometry().getProjection().compareTo(layer.getProjection()) != 0)
				getGeometry().changeProjection(layer.getProjection());
			else if(layer.getMap() != null && layer.getMap().getProjection() != null &&	getGeometry().getProjection().compareTo(layer.getMap().getProjection()) != 0)
				getGeometry().changeProjection(layer.getMap().getProjection());
		}
		
		// Add event listener if layer is added
		if(layer.getMap() != null)
			assignToMap(layer.getMap());		
		
		// This registration for unselect-on-map-click is left in place by destroyMapTip and
		// removed by removeFromMap.
		if(layer.getMap() != null && layer.getUnselectFeaturesOnMapClick())	
			getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
	}
	
	/** Sets the widget that will be shown on a popup like a tip when the feature is clicked.
	 * @param mapTipContent Widget to be used to show information of the feature on the mapTip when it is clicked. */
	public void setMapTipContent(View mapTipContent)
	{
		// An existing maptip is rebuilt at its old anchor with the new content only if it was
		// visible; a hidden one is dropped, and the next show creates a new one. MapTip.destroy is
		// called directly, not destroyMapTip, so the event registrations made at first creation
		// are not removed.
		_mapTipContent = mapTipContent;
		if(_mapTip != null)
		{
			// The anchor is copied before the old tip is destroyed.
			Coordinates coordinates = new Coordinates(_mapTip.getAnchor().getX(), _mapTip.getAnchor().getY(), _mapTip.getAnchor().getProjection());
			boolean wasVisible = _mapTip.isVisible();
			_layer.removeMapTip(_mapTip);
			_mapTip.destroy();
			if(wasVisible)
			{
				_mapTip = _mapTipOffset != null ? new MapTip(getLayer().getMap().getContext(), coordinates, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]) : new MapTip(getLayer().getMap().getContext(), coordinates, 0, 0, 0, 0);
				if(getMaptipCoordinates() != null && getGeometry() != null && (getGeometry().isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null)
					_mapTip.setCoordinates(getMaptipCoordinates());
				
				_mapTip.setFeature(this);
				_mapTip.setContent(_mapTipContent);
				if(_mapTipOptions != null)
				{
					_mapTip.setDrawOnTop(_mapTipOptions[0]);
					_mapTip.setCloseOnClick(_mapTipOptions[1]);
					_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
					_mapTip.setExclusive(_mapTipOptions[3]);
					_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
				}
				_mapTip.setMap(getLayer().getMap());
				_layer.addMapTip(_mapTip);
			}
			else
				_mapTip = null;
		}
	}
	
	public void setMapTipContent(View mapTipContent, Boolean[] mapTipOptions)
	{
		setMapTipOptions(mapTipOptions);
		setMapTipContent(mapTipContent);
	}
	
	public void setMapTipContent(View mapTipContent, Integer[] offset)
	{
		setMapTipOffset(offset);
		setMapTipContent(mapTipContent);
	}
	
	public void setMapTipContent(View mapTipContent, Integer[] offset, Boolean[] mapTipOptions)
	{
		setMapTipOffset(offset);
		setMapTipOptions(mapTipOptions);
		setMapTipContent(mapTipContent);
	}
	
	/** Sets the location offset values for the maptip of this feature.
	 * @param offset Array of four offset values for the maptip. */
	public void setMapTipOffset(Integer[] offset)
	{
		// offset must have four elements whenever a maptip already exists, because they are
		// applied to it at once.
		_mapTipOffset = offset;
		
		// If the map tip was created previously, set the values
		if(_mapTip != null)
			_mapTip.setOffsetValues(offset[0], offset[1], offset[2], offset[3]);
	}
	
	/** Sets specific options for the maptip of this feature.
	 * @param options Additional maptip options, which will apply for this maptip.
	 *		Array order is {drawOnTop, closeOnClick, closeOnMapClick, exclusive, adjustToGeometry} */
	public void setMapTipOptions(Boolean[] options)
	{
		// options must have five elements whenever a maptip already exists, because they are
		// applied to it at once.
		_mapTipOptions = options;
		
		// If the map tip was created previously, set the values
		if(_mapTip != null)
		{
			_mapTip.setDrawOnTop(options[0]);
			_mapTip.setCloseOnClick(_mapTipOptions[1]);
			_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
			_mapTip.setExclusive(_mapTipOptions[3]);
			_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
		}
	}
	
	/** Sets the coordinates where the maptip must be shown. */
	public void setMaptipCoordinates(double x, double y, String projection)
	{
		if(_maptipCoordinates == null)
			_maptipCoordinates = new Coordinates(x, y, projection);
		else
			_maptipCoordinates.setValues(x, y, projection);
	}
	
	/** Sets the coordinates where the maptip must be shown. */
	public void setMaptipCoordinates(double x, double y, String projection, boolean moveMaptip)
	{
		setMaptipCoordinates(x, y, projection);
		if(_mapTip != null && moveMaptip)
			_mapTip.setCoordinates(x, y, projection);
	}
	
	/** Sets the coordinates where the maptip must be shown. */
	public void setMaptipCoordinates(Coordinates maptipCoordinates)
	{
		setMaptipCoordinates(maptipCoordinates.getX(), maptipCoordinates.getY(), maptipCoordinates.getProjection());
	}
	
	/** Sets the coordinates where the maptip must be shown. */
	public void setMaptipCoordinates(Coordinates maptipCoordinates, boolean moveMaptip)
	{
		setMaptipCoordinates(maptipCoordinates);
		if(_mapTip != null && moveMaptip)
			_mapTip.setCoordinates(maptipCoordinates);
	}
	
	/** Sets how the maptip will be positioned when shown. */
	public void setMaptipPositioningMode(MaptipPositioning positioningMode)
	{
		_maptipPositioningMode = positioningMode;
	}
	
	/** Set to true if the feature is navigable. */
	public void setNavigable(boolean navigable)
	{
		_navigable = navigable;
	}
	
	public void setProjectTouchedPointToGeometry(boolean projectTouchedPointToGeometry)
	{
		_projectTouchedPointToGeometry = projectTouchedPointToGeometry;
	}
	
	public void setPropagateFeatureTouch(boolean propagateFeatureTouch)
	{
		consumeTouchEvent = !propagateFeatureTouch;
	}
	
	public void setRecicleMarkerBitmapOnDelete(boolean recicleMarkerBitmapOnDelete)
	{
		_recicleMarkerBitmapOnDelete = recicleMarkerBitmapOnDelete;
	}
	
	/** Sets if this feature is selectable or not. */
	public void setSelectable(boolean selectable)
	{
		_selectable = selectable;
	}
	
	/** Selects the selected border style index of the collection to be shown on the specified scale.*/
	public void setSelectedBorderStylePerScaleActive(double scale)
	{
		// Scale entries are chosen as in setStylePerScaleActive.
		int i = 0;
		if(_selectedBorderStylePerScaleList != null)
		{
			for(; i < _selectedBorderStylePerScaleList.getSize() && !(scale <= Double.parseDouble(_selectedBorderStylePerScaleList.getElement(i).getName())); i++);
			if(i >= _selectedBorderStylePerScaleList.getSize())
				i = _selectedBorderStylePerScaleList.getSize() - 1;
			
			_selectedBorderStylePerScaleActive = i;
		}
		else
			_selectedBorderStylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setSelectedBorderStylePerScaleList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedBorderStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_selectedBorderStylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param initialScale Initial scale value to set the style */
	public void setSelectedBorderStylePerScaleList(NameValueList styles, double initialScale)
	{
		_selectedBorderStylePerScaleList = styles;
		setSelectedBorderStylePerScaleActive(initialScale);
	}
	
	/** Selects the selected border style index of the collection to be shown on the specified zoom level.*/
	public void setSelectedBorderStylePerZoomLevelActive(int zoomLevel)
	{
		// Zoom entries are chosen as in setStylePerZoomLevelActive.
		int i = 0;
		if(_selectedBorderStylePerZoomLevelList != null)
		{
			for(; i < _selectedBorderStylePerZoomLevelList.getSize() && zoomLevel < Integer.parseInt(_selectedBorderStylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _selectedBorderStylePerZoomLevelList.getSize())
				i = _selectedBorderStylePerZoomLevelList.getSize() - 1;
			_selectedBorderStylePerZoomLevelActive = i;
		}
		else
			_selectedBorderStylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setSelectedBorderStylePerZoomLevelList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedBorderStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_selectedBorderStylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setSelectedBorderStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_selectedBorderStylePerZoomLevelList = styles;
		setSelectedBorderStylePerZoomLevelActive(zoom);
	}
	
	/** Sets the icon marker for this feature when it is selected. */
	public void setSelectedIconImage(Marker bitmap)
	{
		_selectedIconMarker = bitmap;
	}
	
	/** Selects the selected label style index of the collection to be shown on the specified scale.*/
	public void setSelectedLabelStylePerScaleActive(double scale)
	{
		// Scale entries are chosen as in setStylePerScaleActive.
		int i = 0;
		if(_selectedLabelStylePerScaleList != null)
		{
			for(; i < _selectedLabelStylePerScaleList.getSize() && !(scale <= Double.parseDouble(_selectedLabelStylePerScaleList.getElement(i).getName())); i++);
			if(i >= _selectedLabelStylePerScaleList.getSize())
				i = _selectedLabelStylePerScaleList.getSize() - 1;
			
			_selectedLabelStylePerScaleActive = i;
		}
		else
			_selectedLabelStylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setSelectedLabelStylePerScaleList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedLabelStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_selectedLabelStylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param scale Initial scale value to set the style */
	public void setSelectedLabelStylePerScaleList(NameValueList styles, double scale)
	{
		_selectedLabelStylePerScaleList = styles;
		setSelectedLabelStylePerScaleActive(scale);
	}
	
	/** Selects the selected label style index of the collection to be shown on the specified zoom level.*/
	public void setSelectedLabelStylePerZoomLevelActive(int zoom)
	{
		// Zoom entries are chosen as in setStylePerZoomLevelActive.
		int i = 0;
		if(_selectedLabelStylePerZoomLevelList != null)
		{
			for(; i < _selectedLabelStylePerZoomLevelList.getSize() && zoom < Integer.parseInt(_selectedLabelStylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _selectedLabelStylePerZoomLevelList.getSize())
				i = _selectedLabelStylePerZoomLevelList.getSize() - 1;
			_selectedLabelStylePerZoomLevelActive = i;
		}
		else
			_selectedLabelStylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setSelectedLabelStylePerZoomLevelList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedLabelStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_selectedLabelStylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setSelectedLabelStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_selectedLabelStylePerZoomLevelList = styles;
		setSelectedLabelStylePerZoomLevelActive(zoom);
	}
	
	/** Selects the selected style index of the collection to be shown on the specified scale.*/
	public void setSelectedStylePerScaleActive(double scale)
	{
		// Scale entries are chosen as in setStylePerScaleActive.
		int i = 0;
		if(_selectedStylePerScaleList != null)
		{
			for(; i < _selectedStylePerScaleList.getSize() && !(scale <= Double.parseDouble(_selectedStylePerScaleList.getElement(i).getName())); i++);
			if(i >= _selectedStylePerScaleList.getSize())
				i = _selectedStylePerScaleList.getSize() - 1;
			_selectedStylePerScaleActive = i;
		}
		else
			_selectedStylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setSelectedStylePerScaleList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_selectedStylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param scale Initial scale value to set the style */
	public void setSelectedStylePerScaleList(NameValueList styles, double scale)
	{
		_selectedStylePerScaleList = styles;
		setSelectedStylePerScaleActive(scale);
	}
	
	/** Selects the selected style index of the collection to be shown on the specified zoom level.*/
	public void setSelectedStylePerZoomLevelActive(int zoom)
	{
		// Zoom entries are chosen as in setStylePerZoomLevelActive.
		int i = 0;
		if(_selectedStylePerZoomLevelList != null)
		{
			for(; i < _selectedStylePerZoomLevelList.getSize() && zoom < Integer.parseInt(_selectedStylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _selectedStylePerZoomLevelList.getSize())
				i = _selectedStylePerZoomLevelList.getSize() - 1;
			_selectedStylePerZoomLevelActive = i;
		}
		else
			_selectedStylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setSelectedStylePerZoomLevelList(NameValueList styles)
	{
		if(_layer != null && _layer.getMap() != null)
			setSelectedStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_selectedStylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setSelectedStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_selectedStylePerZoomLevelList = styles;
		setSelectedStylePerZoomLevelActive(zoom);
	}
	
	/** Selects the style index of the collection to be shown on the specified scale.*/
	public void setStylePerScaleActive(double scale)
	{
		// Picks the first entry whose name, parsed as a scale, is at least the given scale, and
		// the last entry when none is; names are expected in ascending order. With names 1000,
		// 5000 and 20000, scale 3000 selects index 1 and scale 50000 selects index 2. An empty
		// list gives -1. A name that is not a number throws NumberFormatException.
		int i = 0;
		if(_stylePerScaleList != null)
		{
			for(; i < _stylePerScaleList.getSize() && !(scale <= Double.parseDouble(_stylePerScaleList.getElement(i).getName())); i++);
			if(i >= _stylePerScaleList.getSize())
				i = _stylePerScaleList.getSize() - 1;
			
			_stylePerScaleActive = i;
		}
		else
			_stylePerScaleActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific scale. Every style in this
	 * list has an associated map scale for which it must be applied.
	 * @param styles */
	public void setStylePerScaleList(NameValueList styles)
	{
		// Without a layer on a map, the list is stored but the active index is left unchanged
		// until setStylePerScaleActive or setStylesActives runs. The other per-scale list setters
		// behave the same.
		if(_layer != null && _layer.getMap() != null)
			setStylePerScaleList(styles, _layer.getMap().getActualScale());
		else
			_stylePerScaleList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified scale. 
	 * @param styles List of styles (one for every scale range)
	 * @param scale Initial scale value to set the style */
	public void setStylePerScaleList(NameValueList styles, double scale)
	{
		_stylePerScaleList = styles;
		setStylePerScaleActive(scale);
	}
	
	/** Selects the style index of the collection to be shown on the specified zoom level.*/
	public void setStylePerZoomLevelActive(int zoom)
	{
		// Picks the first entry whose name, parsed as a zoom level, is not above the given zoom,
		// and the last entry when none is; names are expected in descending order. With names 15,
		// 10 and 5, zoom 12 selects index 1 and zoom 3 falls back to index 2. An empty list gives
		// -1.
		int i = 0;
		if(_stylePerZoomLevelList != null)
		{
			for(; i < _stylePerZoomLevelList.getSize() && zoom < Integer.parseInt(_stylePerZoomLevelList.getElement(i).getName()); i++);
			if(i >= _stylePerZoomLevelList.getSize())
				i = _stylePerZoomLevelList.getSize() - 1;
			_stylePerZoomLevelActive = i;
		}
		else
			_stylePerZoomLevelActive = null;
	}
	
	/** Sets the associated collection of styles to be used when the map has a specific zoom level. Every style in this
	 * list has an associated map zoom level for which it must be applied.
	 * @param styles */
	public void setStylePerZoomLevelList(NameValueList styles)
	{
		// Without a layer on a map, the list is stored but the active index is left unchanged
		// until a zoom level is applied. The other per-zoom-level list setters behave the same.
		if(_layer != null && _layer.getMap() != null)
			setStylePerZoomLevelList(styles, _layer.getMap().getZoomLvl());
		else
			_stylePerZoomLevelList = styles;
	}
	
	/** 
	 * Sets and assign the initial style to the Feature according to the specified zoom level. 
	 * @param styles List of styles (one for every zoom level range)
	 * @param zoom Initial zoom level value to set the style */
	public void setStylePerZoomLevelList(NameValueList styles, int zoom)
	{
		_stylePerZoomLevelList = styles;
		setStylePerZoomLevelActive(zoom);
	}

	public void setStylesActives(double scale, int zoomLevel)
	{
		setStylesPerScaleActives(scale);
		setStylesPerZoomLevelActives(zoomLevel);
	}

	public void setStylesPerScaleActives(double scale)
	{
		setStylePerScaleActive(scale);
		setSelectedStylePerScaleActive(scale);

		setBorderStylePerScaleActive(scale);
		setSelectedBorderStylePerScaleActive(scale);

		setLabelStylePerScaleActive(scale);
		setSelectedLabelStylePerScaleActive(scale);

		// Cleared because the newly active label style may change the text size, and with it the
		// fit inside the geometry.
		_labelOrientation = null;
	}
	
	public void setStylesPerZoomLevelActives(int zoomLevel)
	{
		setStylePerZoomLevelActive(zoomLevel);
		setSelectedStylePerZoomLevelActive(zoomLevel);

		setBorderStylePerZoomLevelActive(zoomLevel);
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);

		setLabelStylePerZoomLevelActive(zoomLevel);
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);

		_labelOrientation = null;
	}
	
	public void setTouchPriority(TouchPriority touchPriority)
	{
		_touchPriority = touchPriority;
	}
	
	/** Set to true if the feature is touch sensitive, and will show the maptip information */
	public void setTouchable(boolean touchable)
	{
		_touchable = touchable;
	}
	
	protected void setTouchedPixel(int touchedPixelX, int touchedPixelY)
	{
		_touchedPixelX = touchedPixelX;
		_touchedPixelY = touchedPixelY;
	}
	
	protected void setTouchedPoint(int touchedPixelX, int touchedPixelY)
	{
		if(_touchedPoint != null)
			_touchedPoint.setValues(touchedPixelX, touchedPixelY);
		else
			_touchedPoint = new Pixel(touchedPixelX, touchedPixelY);
	}
	
	/** Sets the tolerance used to detect touches on this feature, in screen pixels. In default value the layer touching tolerance will be applied. */
	public void setTouchingTolerance(int touchingTolerance)
	{
		_touchingTolerance = touchingTolerance;
	}
	
	/** Sets if the feature is unselected when the map has been clicked. */
	public void setUnselectOnMapClick(boolean unselectOnMapClick)
	{
		
		try
		{
			// Any exception, for example when there is no layer or map yet, is logged and ignored.
			if(unselectOnMapClick)
				getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
			else
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
		}
		catch(Exception ex)
		{
			Log.e("[Feature]", new StringBuilder().append("Exception ").append((unselectOnMapClick ? "registering" : "unregistering")).append(" mapclick events").toString());
		}
	}
	
	/** Sets if the touching tolerance is applied around the marker icon bounds */
	public void setUseMarkerTouchingTolerance(boolean useMarkerTouchingTolerance)
	{
		_useMarkerTouchingTolerace = useMarkerTouchingTolerance;
	}
	
	/** Sets the visibility of this feature to the specified value. 
	 * @param visibility True to show this feature or false to hide it.*/
	public void setVisibility(boolean visibility)
	{
		setVisibility(visibility, true);
	}
	
	public void setVisibility(boolean visibility, boolean refresh)
	{
		// Only a real change triggers a map refresh. Hiding also clears drawn at once, so a hidden
		// feature stops reacting to touches before the next draw.
		if(refresh && getLayer() != null && getLayer().getMap() != null && visibility != _visibility)
			getLayer().getMap().refreshMap();
		_visibility = visibility;
		if(!visibility)
			setDrawn(false);
	}
	
	/** Shows or hides the label of this feature according to the specified parameter.
	 * @param showLabel Determines if the label of this feature will be shown or not.
	 */
	public void showLabel(boolean showLabel)
	{
		showLabel(showLabel, true);
	}
	
	public void showLabel(boolean showLabel, boolean refresh)
	{
		// Refreshes the layer only when the flag changes and refresh is true.
		boolean redraw = showLabel != _showLabel ? true : false;
		redraw = refresh ? redraw : false;
		
		_showLabel = showLabel;
		
		// Refresh the label
		if(redraw && getLayer() != null)
			getLayer().refresh();
	}
	
	/** Shows the maptip of this feature, creating it if it does not exist yet. */
	public void showMaptip()
	{
		// Unlike manageFeatureMaptip, this shows the maptip regardless of selection, never hides a
		// visible one, and does not project the touch point onto the geometry.
		if(getLayer() != null && !getLayer().getShowMaptipEnabled())
			return;
		
		if(_mapTipContent != null)
		{
			if(_mapTip == null)
			{
				Coordinates spawnPoint = null;
				if(getBounds() == null)
				{
					if(getGeometry() != null)
					{
						boolean lineType = getGeometry().isLineType();
						
						if(getCenterMaptipOnMiddlePoint())
						{
							double[] midPoint = getGeometry().getMiddlePointArray();
							
							if(midPoint != null)
								spawnPoint = new Coordinates(midPoint[0], midPoint[1], getGeometry().getProjection());
							else
							{
								double[] pt = getGeometry().getCentroidArray();
								if(getGeometry().getCentroid() != null)
									spawnPoint = new Coordinates(pt[0], pt[1], getGeometry().getProjection()); 
								else
									spawnPoint = new Coordinates(getGeometry().getVertices(lineType).get(0).getX(), 
										getGeometry().getVertices(lineType).get(0).getY(), getGeometry().getProjection()); 
							}
						}
						else
							spawnPoint = new Coordinates(getGeometry().getVertices(lineType).get(0).getX(), 
								getGeometry().getVertices(lineType).get(0).getY(), getGeometry().getProjection());
					}
				}
				else
					spawnPoint = getBounds().getCenter();
				
				if(spawnPoint != null)
				{
					_mapTip = _mapTipOffset != null ? new MapTip(getLayer().getMap().getContext(), spawnPoint, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]) : new MapTip(getLayer().getMap().getContext(), spawnPoint, 0, 0, 0, 0);
					// Configure the maptip with custom defined coordinates if any
					if(getMaptipCoordinates() != null && getGeometry() != null && (getGeometry().isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null)
						_mapTip.setCoordinates(getMaptipCoordinates());
					if(_mapTipOptions != null)
					{
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}
					
					_mapTip.setFeature(this);
					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap(getLayer().getMap());
					
					// Add The map tip container to the maptiplist
					_layer.addMapTip(_mapTip);
					
					// Register forcecloseMapTip (ActionHandler)
					getLayer().getMap().getEvents().register(_actionHandler, "forceclosemaptip");	
					if(_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick())
						getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
				}
			}
			else if(!_mapTip.isVisible())
			{
				if(getMaptipCoordinates() != null && getGeometry() != null && (getGeometry().isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null)
					_mapTip.setCoordinates(getMaptipCoordinates());
				_mapTip.show();
			}
		}
	}
	
	/** Marks the feature as unselected, hides its maptip and redraws the map. */
	public void unselect()
	{
		// The maptip is hidden before the flag changes. The feature must be on a layer with a map.
		// The orientation is cleared so the next label draw refits it with the unselected style.
		hideMaptip();

		_selected = false;

		if(_layer.getMap().googleMapsViewVisible())
			_layer.getMap().getGoogleView().redrawOverlay();
		else
			_layer.getMap().getMainPanel().refreshPanel();
		
		_labelOrientation = null;
	}
	
	/** Updates the content and bounds of the maptip opened for this feature, if any.<br>
	 * Calling this method will do nothing if a MapTip has not been opened for this feature yet. */
	public void updateMaptip()
	{
		updateMaptip(false);
	}
	
	/** Updates the content or size of the maptip opened for this feature, if any.<br>
	 * Calling this method will do nothing if a MapTip has not been opened for this feature yet.
	 * @param updateContentSizeOnly Only resize the maptip content. */
	public void updateMaptip(boolean updateContentSizeOnly) 
	{
		// A full refresh affects only a visible tip; resizing runs whether the tip is visible or
		// not.
		if(_mapTipContent != null && _mapTip != null)
			if(!updateContentSizeOnly)
			{
				if(_mapTip.isVisible())
					_mapTip.refresh();
			}
			else
				_mapTip.resizeContent();
	}
}
