package com.android.gsl_map_lib.control;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

/**
 * Measures a path tapped on the map. The line is drawn in the map projection, while the length is
 * summed in EPSG:4326, one segment per new point.
 */
public class MeasureDistance extends Control{

	
	// Layer destinado a la representación del trazo de la medición
	protected Vector vLayer;
	// Representación de las coordenadas (X,Y) en un sistema de proyección.
	protected ArrayList<Coordinates> coordinatesList=null;
	// Representación de las coordenadas (X,Y) en el sistema de proyección establecido para el trazo del Vector de medida.
	static final String MEASUREMENT_PROJECTION = "EPSG:4326";
	/**
	 * Holds the same points as coordinatesList, in the same order, converted to
	 * MEASUREMENT_PROJECTION for distance computation.
	 */
	protected ArrayList<Coordinates> measureCoordinatesList=null;
	// List of geometries used to graphically represent the distance by points or lines.
	protected ArrayList<Geometry> pointList = new ArrayList<Geometry>();
	/**
	 * Point count seen by the last updateDistance call. It lets a repeated call with no new point
	 * skip adding a segment.
	 */
	protected int pointListLength = 0;
	// Variable que representa la ditancia total entre los puntos geográficos insertos en el mapa.
	double distance = 0;
	// Line style applied to the final Vector object (Feature) that represents the measure and is added to the Vector layer.
	Paint drawStyle = null;
	Paint drawBorderStyle = null;
	Paint labelStyle = null;
	int mLabelSafeMargin = 0;
	/**
	 * Vertical label offset, negative by default.
	 */
	int mLabelOffsetY = -20; // -20 points.
	// Feature
	protected Feature feature;
	// Number of measured points above which a distance is computed
	int mMinPointsToFinalize;
	// Name of the measurement layer
	protected String mMeasureNameLayer;
	/**
	 * True when no measurement is in progress. The first tap sets it false and finalizeMeasure
	 * sets it back.
	 */
	boolean measureFinished = true;
	// Last tapped pixel and tolerance used to detect taps on the same pixel
	float _lastPxX=Float.NaN, _lastPxY=Float.NaN;
	/**
	 * A tap counts as new only if it moves more than this on both axes.
	 */
	float _minSamePixelErr = 0.1f;
	
	// labels text to display values in kms or meters
	protected String mMajorUnits = "%.3f Km";
	protected String mMinorUnits = "%.3f m";
	/**
	 * Threshold in meters for switching the label to major units. The value shown in major units
	 * is always distance/1000.
	 */
	protected int mMajorUnitsMagnitudeSwitch = 1000;

	public MeasureDistance() {
		super();
		init();
	}
	
	public MeasureDistance(Paint drawStyle) {
		super();
		this.drawStyle = drawStyle;
		init();
	}
	
	public MeasureDistance(boolean isToggle) {
		super(isToggle);
		init();
	}
	
	public MeasureDistance(boolean isToggle, Paint drawStyle) {
		super(isToggle);
		this.drawStyle = drawStyle;
		init();
	}
	
	public MeasureDistance(boolean isToggle, Paint drawStyle, Paint labelsStyle) {
		super(isToggle);
		this.drawStyle = drawStyle;
		this.labelStyle = labelsStyle;
		init();
	}
	
	/**
	 * Called by every constructor after the given styles are set, so defaults fill only the styles
	 * that are null. _isToggle is forced true even when a constructor passed false.
	 */
	protected void init(){
		mMeasureNameLayer = "measureDistanceLayer";
		_isToggle = true;
		_isExcluder = false;
		coordinatesList = new ArrayList<Coordinates>();
		measureCoordinatesList = new ArrayList<Coordinates>();
		// If drawStyle is null then generate default style
		if(drawStyle==null){
			drawStyle = new Paint();
			drawStyle.setAntiAlias(true);
			drawStyle.setColor(0xFF3366FF);
			drawStyle.setStrokeCap(Paint.Cap.ROUND);
			drawStyle.setStrokeWidth(5f);
		}
		// If drawBorderStyle is null then generate default style
		if(drawBorderStyle==null){
			// Copies drawStyle, so it must come after the drawStyle default. It is a wider,
			// semi-transparent white stroke used as the line's border.
			drawBorderStyle = new Paint(drawStyle);
			drawBorderStyle.setColor(Color.WHITE);
			drawBorderStyle.setAlpha(180);
			drawBorderStyle.setStrokeWidth(10f);
		}
		// If labelsStyle is null then generate default style
		if(labelStyle == null) {
			labelStyle = new Paint();
			labelStyle.setStyle(Paint.Style.FILL);
			labelStyle.setAntiAlias(true);
			labelStyle.setColor(0xFF3366FF);
			labelStyle.setTextSize(40);
			labelStyle.setTextAlign(Paint.Align.CENTER);
			labelStyle.setTypeface(Typeface.DEFAULT_BOLD);
			mLabelSafeMargin = 0;
		}
		mMinPointsToFinalize = 1;
	}
	
	@Override
	public void activate() {
		// Read before super.activate(), which may set _active. A first activation registers
		// listeners, while activating again only clears the current measurement and its features.
		boolean wasActive = _active;
		super.activate();
		if(!wasActive){
			if(_map!=null && _map.getPanel() != null){
				// A new Vector layer is created to display and hold measurement information.
				if(vLayer == null) {
					createMeasureLayer() ;
				}else { // If vector layer already exists, then remove the current object that represents the measurement.
					if(feature!=null) vLayer.removeFeature(feature);
				}
				// resets the Control initial state
				finalizeMeasure();
				// Handle registered listeners
				_map.getEvents().register(controlListener, "changeprojection"); // to update distance on projection changes.
				_map.getEvents().register(controlListener, "mapclicked");
				_map.getEvents().register(controlListener, "doubletap");
				_map.getEvents().register(controlListener, "featuretouched");
			}
		} else{
			// resets the Control initial state
			finalizeMeasure();
			if(vLayer != null) {
				vLayer.removeAllFeatures();
			} // else do nothing here, could be inconsistency error
		}
	}
	
	// Returns true if the pixel is valid and far enough from the last tapped pixel
	protected boolean checkTappedPoint(float pixelX, float pixelY) {
		if(Float.isNaN(pixelX) || Float.isNaN(pixelY)) return false;
		// With no previous tap, as after finalizeMeasure, any valid pixel is accepted.
		if(Float.isNaN(_lastPxX) || Float.isNaN(_lastPxY)) return true;
		return Math.abs(pixelX - _lastPxX) > _minSamePixelErr && Math.abs(pixelY - _lastPxY) > _minSamePixelErr;
	}
	
	protected void createMeasureLayer() {
		vLayer = new Vector(mMeasureNameLayer);
		_map.addLayer(vLayer);
	}
	
	@Override
	public void deactivate() {
		if(_map!=null && _map.getPanel() != null) {
			// Handle un-registered listeners
			_map.getEvents().unregister(controlListener, "changeprojection");
			_map.getEvents().unregister(controlListener, "mapclicked");
			_map.getEvents().unregister(controlListener, "doubletap");
			_map.getEvents().unregister(controlListener, "featuretouched");
			// Remove the Vector Layer and all the information stored.
			if(vLayer != null) {
				vLayer.removeAllFeatures();
				// The layer is dropped, so the next activate creates a new one.
				_map.removeLayer(vLayer);
				vLayer = null;
			}
			finalizeMeasure();
		}
		super.deactivate();
	}

	private ActionListener controlListener = new ActionListener(){

		@Override
		public boolean actionPerformed(Event evt) {
			// Returns false so other listeners also get the click.
			if (evt.getType().compareTo("mapclicked")==0){
				updateMeasure(evt.getPxX(),evt.getPxY());
			}	
			else if(evt.getType().compareTo("featuretouched")==0) {
				if(evt.hasPixel()){ // si la pulsación es sobre la vista,
					@SuppressWarnings("unused")
					Feature ftr = (Feature) evt.getObject();
					// A tap on a drawn feature, including the measurement itself, still adds a
					// point, and the event is consumed.
					updateMeasure(evt.getPxX(),evt.getPxY());
					return true;
				}
			}
			else if (evt.getType().compareTo("changeprojection")==0){
				// if the ChangeProjection event is received, then recalculates
				// the distance from the coordinates which have been changed in the new projection.
				updateDistance();
			} else if (evt.getType().compareTo("doubletap")==0){
				// Si hay una medición en marcha, en doble tap la finaliza y almacena el FEature resultante en plasmado en mapa
				if(!measureFinished) {
					// With two or more points the finished line stays on the layer and the event
					// is consumed. With a single point, the point feature is removed and the event
					// is passed on.
					if(pointList.size()>1) {
						finalizeMeasure();
						return true; // consumimos el evento
					}
					else { // If we finish measure with only one point measured, then remove the measured point feature
						finalizeMeasure(true);
					}
				}
			}
			return false;
		}
		
	};
	
	protected void finalizeMeasure(){
		finalizeMeasure(false);
	}
	/**
	 * Clears the feature reference but keeps the feature on the layer unless removeFeature is
	 * true, so completed measurements stay visible.
	 */
	protected void finalizeMeasure(boolean removeFeature) {
		// Clean the internal lists of coordinates
		coordinatesList.clear();
		measureCoordinatesList.clear();
		// Clean the internal list of geometries
		pointList.clear();
		pointListLength = 0;
		// Initializes the variable that represents the distance in meters.
		distance = 0.0;
		if(removeFeature && feature!=null && vLayer!=null) {
			vLayer.removeFeature(feature);
		}
		// Establishes that the measurement has finalized
		feature = null;
		measureFinished = true;
		_lastPxX = _lastPxY = Float.NaN;
	}
	
	protected void updateDistance() {
			int measureCoordinatesListLength = measureCoordinatesList.size(); 
			// With mMinPointsToFinalize = 1, a distance exists from the second point on. For
			// example, a third point adds only the segment between entries 1 and 2.
			if(measureCoordinatesListLength>mMinPointsToFinalize) { // a distance exists because user has drawn one or more lines
				// On changeprojection the point count is unchanged, so no segment is added twice;
				// the label is only refreshed.
				if(pointListLength != measureCoordinatesListLength) {
					distance += _map.getAndroidCoordDistanceInMeters(measureCoordinatesList.get(measureCoordinatesListLength-2), 
																 measureCoordinatesList.get(measureCoordinatesListLength-1));
				}
				onDistanceUpdated();
			}
		pointListLength = measureCoordinatesList.size();
	}
	
	protected void updateMeasure(float pixelX, float pixelY) {
		if(Float.isNaN(pixelX) || Float.isNaN(pixelY)) return;
		_lastPxX = pixelX;
		_lastPxY = pixelY;
		measureFinished = false;
		// Saves the last position from which we have measured distance,
		// by transforming them toward Map coordinates.
		coordinatesList.add(_map.getCoordFromPixel(new Pixel((int)pixelX, (int)pixelY), false));
		// Converts from the point in Map coordinates to geographical coordinates.
		Coordinates aux = coordinatesList.get(coordinatesList.size()-1).clone();
		aux.changeProjection(MEASUREMENT_PROJECTION);
		// Introduce the coordinate into the list of geographic coordinates in which the distance is calculated
		measureCoordinatesList.add(aux);
		Point pnt;
		// If it is the first point,
		if(coordinatesList.size() == 1) {
			pnt = new Point(coordinatesList.get(coordinatesList.size()-1).getX(),coordinatesList.get(coordinatesList.size()-1).
					getY(),coordinatesList.get(coordinatesList.size()-1).getProjection());
			pointList.add(pnt);
			// Add the feature point in the Vector layer.
			feature = new Feature(pnt.clone());
			if(drawStyle != null) feature.addStyle(drawStyle);
			if(drawBorderStyle != null)  {
				feature.addBorderStyle(drawBorderStyle);
				feature.setDrawBorder(true);
			}
			if(labelStyle != null) feature.setLabelStyle(labelStyle);
			feature.setLabelSafeMargin(mLabelSafeMargin);
			feature.setLabelOffsetY(mLabelOffsetY);
			vLayer.addFeature(feature);
		}
		else {
			// In other case, insert the geometric point in the list of points and update the geometry.
			pnt = new Point(coordinatesList.get(coordinatesList.size()-1).getX(),coordinatesList.get(coordinatesList.size()-1).getY(),
					coordinatesList.get(coordinatesList.size()-1).getProjection());
			pointList.add(pnt);
			if(feature!=null) {
				if(pointList.size()==2) {
					// Built from a copy of pointList; later points are added to the geometry
					// through addComponent instead.
					LineString ls = new LineString(new ArrayList<Geometry>(pointList));
					ls.setDrawSegments(true);
					feature.setGeometry(ls);
				}
				else {
					((LineString)feature.getGeometry()).addComponent(pnt.clone());
					// Makes the label position be computed again for the longer line.
					feature.clearLabelComputedPixels(true);
				}
				
				feature.setDrawBorder((drawBorderStyle!=null));
			}
			else {
				LineString ls = new LineString(new ArrayList<Geometry>(pointList));
				ls.setDrawSegments(true);
				feature = new Feature(ls);
				if(drawStyle!=null) feature.addStyle(drawStyle);
				else {
					drawStyle = new Paint(feature.getSelectedStyle());
					feature.addStyle(drawStyle);
				}
				if(drawBorderStyle != null)  {
					feature.addBorderStyle(drawBorderStyle);
					feature.setDrawBorder(true);
				}
				if(labelStyle != null) feature.setLabelStyle(labelStyle);
				feature.setLabelSafeMargin(mLabelSafeMargin);
				feature.setLabelOffsetY(mLabelOffsetY);
				vLayer.addFeature(feature);
			}
		}
		updateDistance();
	}
	
	protected void onDistanceUpdated() {
		if(_map!=null && !_map.isDestroyingMap() && feature!=null) {// Solo entramos si el mapa existe y no está siendo destruido.
			// Reformateamos la medición de la distancia y la establecemos en el contructor del Feature.
			String distanceText;
	    	// For example, 1534.2 m shows "1.534 Km" and 999.5 m shows "999.500 m".
	    	if(distance >= mMajorUnitsMagnitudeSwitch) { // if kms distance > 1
	    		distanceText = String.format(mMajorUnits, (distance/1000));
	    	}
	    	else {
	    		distanceText = String.format(mMinorUnits, distance);
	    	}
			feature.setLabel(distanceText);
		}
	}
	
	@Override
	public void setMap(Map map) {
		_map = map;
		if (_active) {
			// Cleared so activate() runs its first-activation path and registers listeners on the
			// new map.
			_active = false;
			activate();			
		};
	}
	
	public void setDrawStyles(Paint drawStyle, Paint drawBorderStyle, Paint labelStyle) {
		this.drawStyle = drawStyle;
		this.drawBorderStyle = drawBorderStyle;
		this.labelStyle = labelStyle;
		// This local variable is separate from the field that updateDistance uses, so the field is
		// left unchanged here.
		int pointListLength = pointList.size();
		if(pointListLength>0) {
			vLayer.removeFeature(feature);
			// Rebuild the feature so that the new styles are applied.
			if(pointListLength==1) {
				// With one point, the feature is rebuilt from the last map-projection coordinate.
				feature = new Feature(new Point(coordinatesList.get(coordinatesList.size()-1).getX(),
						coordinatesList.get(coordinatesList.size()-1).getY(),coordinatesList.get(coordinatesList.size()-1).
						getProjection()));
			}
			else {
				LineString ls = new LineString(pointList);
				ls.setDrawSegments(true);
				feature = new Feature(ls);
			}
			if(this.drawStyle!=null) feature.addStyle(this.drawStyle);
			if(this.drawBorderStyle != null)  {
				feature.addBorderStyle(this.drawBorderStyle);
				feature.setDrawBorder(true);
			}
			if(this.labelStyle==null) this.labelStyle = new Paint(feature.getLabelSelectedStyle());
			feature.setLabelStyle(this.labelStyle);
			feature.setLabelSafeMargin(mLabelSafeMargin);
			feature.setLabelOffsetY(mLabelOffsetY);
			vLayer.addFeature(feature);
		}
	}
	
	public int getLabelSafeMargin() {
		return mLabelSafeMargin;
	}

	public void setLabelSafeMargin(int safemarginpx) {
		this.mLabelSafeMargin = safemarginpx;
	}
	
	public int getLabelOffsetY() {
		return mLabelOffsetY;
	}

	public void setLabelOffsetY(int vOffsetY) {
		this.mLabelOffsetY = vOffsetY;
	}
}
