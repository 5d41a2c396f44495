/*
 * Measures a polygon's area on the map as the user taps points. updateMeasure turns each tap into
 * a map coordinate and keeps a copy reprojected to EPSG:4326. It also grows the drawn feature from
 * a point to a line to a closed ring. updateDistance then updates a running spherical area sum in
 * signedDistance, stores its absolute value in the inherited distance field and calls
 * onDistanceUpdated. getArea and getGeodesicArea instead recompute the area from the drawn ring in
 * one pass, planar and geodesic respectively.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;

public class MeasureArea extends MeasureDistance {
	
	/**
	 * The sign follows the winding order of the taps, and the units are square metres; only the
	 * absolute value is exposed through distance.
	 */
	double signedDistance = 0.0; // signed area, kept to update the measured area incrementally
	public MeasureArea() {
		super();
	}
	
	public MeasureArea(Paint arg1) {
		super(arg1);
	}
	
	public MeasureArea(boolean arg1) {
		super(arg1);
	}
	
	public MeasureArea(boolean arg1, Paint arg2) {
		super(arg1, arg2);
	}
	
	public MeasureArea(boolean arg1, Paint arg2, Paint arg3) {
		super(arg1, arg2, arg3);
	}
	
	@Override
	protected void finalizeMeasure(boolean arg1) {
		super.finalizeMeasure(arg1);
		// Clearing the running sum keeps no area from the previous polygon.
		signedDistance = 0.0;
	}
	
	/**
	 * Planar shoelace sum in the ring's own projection units. The ring repeats its first point at
	 * the end, so the n-1 consecutive pairs cover every edge. For the unit square
	 * (0,0),(1,0),(1,1),(0,1),(0,0) the terms are 0, 2, 0 and 0, so the area is -2/2 = -1:
	 * counterclockwise order gives a negative result. Fewer than three components return 0.
	 */
	public double getArea() {
		double area = 0.0;
		
		if (feature != null && feature.getGeometry() != null && feature.getGeometry() instanceof LinearRing && ((LinearRing) feature.getGeometry()).getNumComponents() > 2) {
			LinearRing geom = (LinearRing) feature.getGeometry();
			for (int i = 0, n = geom.getNumComponents(); i < n - 1; i++) {
				Point p0 = (Point) geom.getComponent(i);
				Point p1 = (Point) geom.getComponent(i + 1);
				area += (p0.getX() + p1.getX()) * (p1.getY() - p0.getY());
			}
			area = -area / 2;
		}
		
		return area;
	}
	
	/**
	 * Get geodesic area of feature in square meters. Clones geometry if necessary
	 * and reprojects it from map projection to EPSG:4326
	 */
	
	public double getGeodesicArea() {
		double area = 0.0;
		// Requires a feature whose geometry is a LinearRing; a null feature or another geometry
		// type throws here.
		LinearRing geom = (LinearRing) feature.getGeometry();
		
		// Working on a clone leaves the drawn feature in map projection. A ring with no projection
		// is used as if already in degrees.
		if (geom.getProjection() != null && !"EPSG:4326".equals(geom.getProjection())) {
			geom = (LinearRing) feature.getGeometry().clone();
			geom.changeProjection("EPSG:4326");
		}
		
		int n = geom.getNumComponents();
		if (n > 2) {
			for (int i = 0; i < n - 1; i++) {
				Point p0 = (Point) geom.getComponent(i);
				Point p1 = (Point) geom.getComponent(i + 1);
				// Each edge adds its longitude change in radians times 2 plus the sines of both
				// end latitudes. For example, an edge from (0,0) to (1,0) adds about 0.01745 × 2 =
				// 0.0349.
				area += rad(p1.getX() - p0.getX()) * (2 + Math.sin(rad(p0.getY())) + Math.sin(rad(p1.getY())));
			}
			// Scales by the square of 6378137 m and halves the result, giving square metres; the
			// absolute value below drops the winding sign.
			area = area * 6.378137E06 * 6.378137E06 / 2;
		}
		
		return Math.abs(area);
	}
	
	protected void init() {
		
		// An area needs a ring, so updateDistance computes only once more than two points exist.
		mMinPointsToFinalize = 2;
		mMeasureNameLayer = "measureAreaLayer";
		
		mMajorUnits = "%.3f Km\u00B2";
		mMinorUnits = "%.3f m\u00B2";
		// Equals one square kilometre expressed in square metres, matching the two unit formats
		// above.
		mMajorUnitsMagnitudeSwitch = 1000000;
		
		_isToggle = true;
		_isExcluder = false;
		
		coordinatesList = new ArrayList<Coordinates>();
		measureCoordinatesList = new ArrayList<Coordinates>();
		
		if (drawStyle == null) {
			drawStyle = new Paint();
			drawStyle.setAntiAlias(true);
			drawStyle.setStyle(Paint.Style.FILL);
			drawStyle.setColor(0xFF3366FF);
			drawStyle.setAlpha(125);
			drawStyle.setStrokeCap(Paint.Cap.ROUND);
			drawStyle.setStrokeWidth(5.0f);
		}
		
		if (drawBorderStyle == null) {
			// The border starts as a copy of the fill paint, so it shares its colour but is drawn
			// opaque and as a wider stroke.
			drawBorderStyle = new Paint(drawStyle);
			drawBorderStyle.setStyle(Paint.Style.STROKE);
			drawBorderStyle.setAlpha(255);
			drawBorderStyle.setStrokeWidth(10.0f);
		}
		
		if (labelStyle == null) {
			labelStyle = new Paint();
			labelStyle.setStyle(Paint.Style.FILL);
			labelStyle.setAntiAlias(true);
			labelStyle.setColor(0xFF3366FF);
			labelStyle.setTextSize(40);
			
			labelStyle.setTextAlign(Paint.Align.CENTER);
			labelStyle.setTypeface(Typeface.DEFAULT_BOLD);
			
			mLabelSafeMargin = 0;
		}
		
	}
	
	/**
	 * Converts degrees to radians, e.g. 180 becomes π.
	 */
	protected double rad(double x) {
		return x * Math.PI / 180;
	}
	
	@Override
	public void setDrawStyles(Paint ds, Paint bs, Paint ls) {
		drawStyle = ds;
		labelStyle = ls;
		
		if (pointList.size() > 0) {
			vLayer.removeFeature(feature);
			
			if (pointList.size() == 1) {
				Point geometry = new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList
						.get(coordinatesList.size() - 1).getProjection());
				feature = new Feature(geometry);
			} else if (pointList.size() == 2) {
				LineString geometry = new LineString(new ArrayList<Geometry>(pointList));
				geometry.setDrawSegments(true);
				feature = new Feature(geometry);
			} else if (pointList.size() == 3) {
				LinearRing geometry = new LinearRing(new ArrayList<Geometry>(pointList));
				geometry.setDrawSegments(true);
				feature = new Feature(geometry);
			}
			
			if (drawStyle != null)
				feature.addStyle(drawStyle);
			if (drawBorderStyle != null) {
				feature.addBorderStyle(drawBorderStyle);
				feature.setDrawBorder(true);
			}
			// Without a label paint, a copy of the feature's selected label style is used and kept
			// in labelStyle.
			if (labelStyle == null) {
				labelStyle = new Paint(feature.getLabelSelectedStyle());
			}
			feature.setLabelStyle(labelStyle);
			feature.setLabelSafeMargin(mLabelSafeMargin);
			feature.setLabelOffsetY(mLabelOffsetY);
			
			vLayer.addFeature(feature);
		}
	}
	
	protected void updateDistance() {
		int n = measureCoordinatesList.size();
		
		// With mMinPointsToFinalize at 2, this needs at least three coordinates, the first closed
		// shape.
		if (n > mMinPointsToFinalize) {
			
			if (pointListLength != n) { // dont continue for same point length
				
				// The first triangle sums all three edges, including the closing edge from the
				// third point back to the first.
				if (n == 3) {
					signedDistance = rad(measureCoordinatesList.get(1).getX() - measureCoordinatesList.get(0).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(0).getY())) + Math.sin(rad(measureCoordinatesList.get(1).getY())));
					signedDistance += rad(measureCoordinatesList.get(2).getX() - measureCoordinatesList.get(1).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(1).getY())) + Math.sin(rad(measureCoordinatesList.get(2).getY())));
					signedDistance += rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(2).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(2).getY())) + Math.sin(rad(measureCoordinatesList.get(0).getY())));
					
					signedDistance = signedDistance * 6.378137E06 * 6.378137E06 / 2;
				} else {
					// remove the old closing edge, then add the new edge and the new closing edge
					signedDistance -= rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(n - 2).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(n - 2).getY())) + Math.sin(rad(measureCoordinatesList.get(0).getY())))
							* 6.378137E06 * 6.378137E06 / 2;
					// Together with the subtraction above, this equals a full recomputation over
					// the closed ring, at a fixed cost per appended point.
					signedDistance += (rad(measureCoordinatesList.get(n - 1).getX() - measureCoordinatesList.get(n - 2).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(n - 2).getY())) + Math.sin(rad(measureCoordinatesList.get(n - 1).getY())))
							+ rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(n - 1).getX())
							* (2 + Math.sin(rad(measureCoordinatesList.get(n - 1).getY())) + Math.sin(rad(measureCoordinatesList.get(0).getY()))))
							* 6.378137E06 * 6.378137E06 / 2;
				}
				distance = Math.abs(signedDistance);
			}
			
			// Runs even when the point count is unchanged, so listeners receive the last area
			// again.
			onDistanceUpdated();
		}
		
		// Recorded on every call, including calls below the threshold, so the next call can tell
		// whether a point was added.
		pointListLength = measureCoordinatesList.size();
	}
	
	protected void updateMeasure(float x, float y) {
		// A NaN pixel adds no point and leaves the measurement unchanged.
		if (Float.isNaN(x) || Float.isNaN(y))
			return;
		
		_lastPxX = x;
		_lastPxY = y;
		measureFinished = false;
		
		// The map-projected coordinate drives drawing, and the EPSG:4326 copy feeds the
		// degree-based area sum, so both lists grow together.
		coordinatesList.add(_map.getCoordFromPixel(new Pixel((int) x, (int) y), false));
		Coordinates measureCoordinates = coordinatesList.get(coordinatesList.size() - 1).clone();
		measureCoordinates.changeProjection("EPSG:4326");
		measureCoordinatesList.add(measureCoordinates);
		
		if (coordinatesList.size() == 1) {
			Point geometry = new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList
					.get(coordinatesList.size() - 1).getProjection());
			
			pointList.add(geometry);
			// The feature holds a clone rather than the point stored in pointList.
			feature = new Feature(geometry.clone());
			
			if (drawStyle != null)
				feature.addStyle(drawStyle);
			if (drawBorderStyle != null) {
				feature.addBorderStyle(drawBorderStyle);
				feature.setDrawBorder(true);
			}
			if (labelStyle != null)
				feature.setLabelStyle(labelStyle);
			feature.setLabelSafeMargin(mLabelSafeMargin);
			feature.setLabelOffsetY(mLabelOffsetY);
			
			vLayer.addFeature(feature);
		} else {
			Point geometry = new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList
					.get(coordinatesList.size() - 1).getProjection());
			pointList.add(geometry);
			
			if (feature != null) {
				if (pointList.size() == 2) {
					LineString lineString = new LineString(pointList);
					lineString.setDrawSegments(true);
					feature.setGeometry(lineString);
				} else if (pointList.size() == 3) {
					// Copies the points and appends a clone of the first to close the ring,
					// leaving pointList itself unclosed.
					ArrayList<Geometry> pointList2 = new ArrayList<Geometry>(pointList);
					pointList2.add(pointList.get(0).clone());
					LinearRing ring = new LinearRing(pointList2);
					feature.setGeometry(ring);
				} else {
					LinearRing ring = (LinearRing) feature.getGeometry();
					// Inserts before the closing point so the ring stays closed, e.g. A,B,C,A
					// becomes A,B,C,D,A. The cleared label pixels let the label be placed again
					// for the new shape.
					ring.addComponent(geometry.clone(), ring.getNumComponents() - 1);
					feature.clearLabelComputedPixels(true);
				}
				feature.setDrawBorder(drawBorderStyle != null);
			} else {
				// Builds a new feature when none exists, using the same point-count rules. It
				// falls back to a copy of the feature's selected style when no fill paint is set.
				Geometry geometry2;
				if (pointList.size() == 2) {
					geometry2 = new LineString(pointList);
				} else {
					geometry2 = new LinearRing(pointList);
					((LinearRing) geometry2).addComponent(pointList.get(0).clone());
				}
				geometry2.setDrawSegments(true);
				feature = new Feature(geometry2);
				
				if (drawStyle != null) {
					feature.addStyle(drawStyle);
				} else {
					drawStyle = new Paint(feature.getSelectedStyle());
					feature.addStyle(drawStyle);
				}
				if (drawBorderStyle != null) {
					feature.addBorderStyle(drawBorderStyle);
					feature.setDrawBorder(true);
				}
				if (labelStyle != null)
					feature.setLabelStyle(labelStyle);
				feature.setLabelSafeMargin(mLabelSafeMargin);
				feature.setLabelOffsetY(mLabelOffsetY);
				
				vLayer.addFeature(feature);
			}
		}
		
		// Runs after the point is in both coordinate lists, since updateDistance reads
		// measureCoordinatesList.
		updateDistance();
	}
}
