/*
 * A single map point that keeps its position in a Coordinates object (_coords), mirrored in _x and
 * _y. It also caches a copy of that position for each projection in coordinatesList, so changing
 * projection can reuse an earlier result instead of transforming again. Move, resize, rotate and
 * setCoordinates edit _coords and then reproject every cached copy through updateCoordinatesList.
 * Drawing turns the coordinates into screen pixels through the Map. The raw result is cached in
 * the computed-pixel fields, the offset or matrix-adjusted result in the pixel fields, and
 * clearBounds wipes both. Point-to-point equality, containment and intersection all reduce to an
 * inclusive box of ±tolerance around this point.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

import app.projection.SrsTransformer;

public class Point extends Geometry {
	/**
	 * Maps a projection name to a cloned Coordinates of this point in that projection, so later
	 * edits to _coords do not alias the cached entries.
	 */
	protected NameValueList		coordinatesList;

	/**
	 * The position that getX and getY read; it is created in init only when projection, x and y
	 * are all set.
	 */
	protected Coordinates		_coords = null;
	/**
	 * Used only by updatePixelArray, to tell whether the extent changed since the pixel was last
	 * computed.
	 */
	protected Extent			_extent = null;
	protected Double			_x = null;
	protected Double			_y = null;
	protected Double			_z = null;
	/**
	 * The final pixel after any offset or matrix, as used for drawing; it is left set when draw is
	 * called with no canvas.
	 */
	protected Integer			_pixelX = null;
	protected Integer			_pixelY = null;
	/**
	 * The raw pixel returned by the map for the current extent, before offset or matrix.
	 */
	protected Integer			_computedPixelX = null;
	protected Integer			_computedPixelY = null;

	public Point(double x, double y) {
		_x = x;
		_y = y;
		init();
	}

	public Point(double x, double y, double z) {
		_x = x;
		_y = y;
		_z = z;
		init();
	}

	public Point(double x, double y, double z, String projection) {
		super(projection);
		_x = x;
		_y = y;
		_z = z;
		init();
	}

	public Point(double x, double y, String projection) {
		super(projection);
		_x = x;
		_y = y;
		init();
	}

	/**
	 * No z value is taken from the Coordinates, so getZ returns NaN for points built this way.
	 */
	public Point(Coordinates coordinates) {
		super(coordinates.getProjection());
		_x = coordinates.getX();
		_y = coordinates.getY();
		init();
	}

	@Override
	public void calculateBounds() {
		// A degenerate extent whose min and max are equal on both axes.
		_bounds = new Extent(getX(), getY(), getX(), getY(), getProjection());
	}

	@Override
	public void changeProjection(String destProjection) {
		try {
			if (_projection != null) {
				Coordinates newCoordinates = null;
				
				// A cached entry for the destination projection is used before any recomputation,
				// so a point switching back and forth between two projections transforms only
				// once.
				if (coordinatesList!=null && coordinatesList.getSize() != 0 && coordinatesList.getValue(destProjection) != null) {
					newCoordinates = ((Coordinates) coordinatesList.getValue(destProjection))
							.clone();
				}

				if (newCoordinates != null) {
					_x = (new Double(newCoordinates.getX()));
					_y = (new Double(newCoordinates.getY()));
					_coords.setValues(newCoordinates.getX(),
							newCoordinates.getY(), newCoordinates.getProjection());
				} else {
					ArrayList<Double> xy = SrsTransformer.transform(
							_projection, destProjection, _x, _y);

					if (xy != null) {
						_x = xy.get(0);
						_y = xy.get(1);
					}

					_coords.setValues(_x, _y, destProjection);

					// Stores the newly transformed value so the next switch to this projection
					// takes the cached branch.
					coordinatesList.addValue(destProjection, _coords.clone());
				}

				super.changeProjection(destProjection);
			}
		} catch (Exception e) {
			Log.e("[Point]", "Exception (changeProjection): " + e.getMessage());
		}
	}

	@Override
	public void clearBounds() {
		// Both pixel caches depend on position, so they are reset together with the bounds.
		clearPixel();
		clearComputedPixel();

		super.clearBounds();
	}

	protected void clearComputedPixel() {
		setComputedPixel(null, null);
	}

	protected void clearPixel() {
		setPixel(null, null);
	}

	@Override
	public Point clone() {
		// Copies x, y and optional z, and defaults a null projection to "EPSG:4326"; the clone's
		// coordinatesList is rebuilt by init and holds only its own projection.
		return _z != null ? 
				  new Point(new Double(_x.doubleValue()).doubleValue(), 
							new Double(_y.doubleValue()).doubleValue(), 
							new Double(_z.doubleValue()).doubleValue(), 
							_projection!=null?new String(_projection):"EPSG:4326")
				: new Point(new Double(_x.doubleValue()).doubleValue(), 
							new Double(_y.doubleValue()).doubleValue(), 
							_projection!=null?new String(_projection):"EPSG:4326");
	}

	@Override
	public boolean contains(double x, double y, String projection, double tolerance) {
		return equals(x, y, projection, tolerance);
	}

	@Override
	public boolean contains(Geometry geometry) {
		// Rectangle instances fall through to false here, and other geometry types are never
		// contained by a point.
		if (geometry instanceof Point && !(geometry instanceof Rectangle)) {
			return equals(geometry);
		} else {
			return false;
		}
	}

	public boolean contains(Point point) {
		return equals(point);
	}

	public boolean contains(Point point, double tolerance) {
		return equals(point, tolerance);
	}

	@Override
	public void destroy() {
		super.destroy();
		
		_extent = null;
		
		_pixelX = null;
		_pixelY = null;
		_computedPixelX = null;
		_computedPixelY = null;
		
		_coords = null;
		
		if (coordinatesList!=null) {
			coordinatesList.clear();
			coordinatesList = null;
		}
	}

	@Override
	public Double distanceTo(double x, double y, String projection) {
		double x1 = getX();
		double y1 = getY();

		// The query point is reprojected into this point's projection first. The result is planar
		// Euclidean distance in projection units, so (0,0) to (3,4) gives 5.
		if (projection != null && !projection.equals(this.getProjection())) {
			double[] xy = Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = xy[0];
			y = xy[1];
		}

		return Math.sqrt(Math.pow(x1 - x, 2.0) + Math.pow(y1 - y, 2.0));
	}

	@Override
	public Double distanceTo(Geometry geometry) {
		Double distance = null;
		if (geometry instanceof Point) {
			double x1 = getX();
			double y1 = getY();
			double x2 = ((Point) geometry).getX();
			double y2 = ((Point) geometry).getY();

			distance = Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
		} else {
			// For non-point geometries the other geometry's own distance logic is used.
			distance = geometry.distanceTo(this);
		}

		return distance;
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		// Both caches are cleared, so getPixel always returns null and the pixel is recomputed on
		// every call. With a null canvas the pixel is only computed and stored, not drawn.
		clearComputedPixel();
		clearPixel();
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			canvas.drawPoint(pixel[0], pixel[1], paint);
			// The stored pixel is dropped after drawing, so the next frame recomputes it.
			clearPixel();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int offsetX, int offsetY, boolean clearPixel) {
		if (clearPixel) {
			clearComputedPixel();
			clearPixel();
		}
		// When clearPixel is false, a pixel cached by an earlier call (for example, a call with no
		// canvas) is drawn as is, and the offset is not added again.
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			// The offset shifts only the copy returned by getPixelArray, so the computed cache
			// stays unshifted. For example, a raw (100,200) with offset (10,-5) becomes (110,195).
			pixel[0] += offsetX;
			pixel[1] += offsetY;
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			canvas.drawPoint(pixel[0], pixel[1], paint);
			clearPixel();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean clearPixel) {
		if (clearPixel) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			float[] fPixel = new float[] {pixel[0], pixel[1]};
			float[] mappedPixel = new float[2];
			// mapPoints takes the destination first. The mapped floats are rounded to the nearest
			// int, so 12.5 becomes 13.
			matrix.mapPoints(mappedPixel, fPixel);
			pixel[0] = Math.round(mappedPixel[0]);
			pixel[1] = Math.round(mappedPixel[1]);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			canvas.drawPoint(pixel[0], pixel[1], paint);
			clearPixel();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		clearComputedPixel();
		clearPixel();
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			// The marker receives the final pixel and draws itself instead of a plain point.
			marker.setPixel(pixel[0], pixel[1]);
			marker.draw(canvas);
			clearPixel();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int offsetX, int offsetY, boolean clearPixel) {
		if (clearPixel) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			pixel[0] += offsetX;
			pixel[1] += offsetY;
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			marker.setPixel(pixel[0], pixel[1]);
			// A zero offset is passed because the offset has already been added to the pixel.
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean clearPixel) {
		if (clearPixel) {
			clearComputedPixel();
			clearPixel();
		}
		int[] pixel = getPixel();

		if (pixel == null || canvas == null) {
			_computing = true;
			pixel = getPixelArray(map, extent);
			float[] fPixel = new float[] {pixel[0], pixel[1]};
			float[] mappedPixel = new float[2];
			matrix.mapPoints(mappedPixel, fPixel);
			pixel[0] = Math.round(mappedPixel[0]);
			pixel[1] = Math.round(mappedPixel[1]);
			setPixel(pixel[0], pixel[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			marker.setPixel(pixel[0], pixel[1]);
			marker.draw(canvas, 0, 0);
			clearPixel();
		}
	}

	public boolean equals(double x, double y, String projection, double tolerance) {		
		// Incoming coordinates are reprojected into this point's projection. The box is inclusive:
		// with this point at (10,10) and tolerance 1, (11,9.5) matches and (11.1,10) does not.
		if (projection != null && !this.getProjection().equals(projection)) {
			double[] xy = Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = xy[0];
			y = xy[1];
		}
		
		double xMin = getX() - tolerance;
		double xMax = getX() + tolerance;
		double yMin = getY() - tolerance;
		double yMax = getY() + tolerance;
			
		return 	xMin <= x && xMax >= x && yMin <= y && yMax >= y;
	}

	public boolean equals(Geometry geometry) {
		// A tolerance of zero requires an exact coordinate match.
		return equals(geometry, 0);
	}

	public boolean equals(Geometry geometry, double tolerance) {
		boolean result = false;
		if (geometry != null && geometry instanceof Point) {
			Point point = (Point) geometry;
			
			// The other point is reprojected in place into this point's projection, so the
			// caller's object is changed by the comparison.
			if (!this.getProjection().equals(point.getProjection())) {
				point.changeProjection(this.getProjection());
			}
			
			double x = getX();
			double y = getY();
			double xMin = x - tolerance;
			double xMax = x + tolerance;
			double yMin = y - tolerance;
			double yMax = y + tolerance;
			
			result = 	xMin <= point.getX() && xMax >= point.getX() &&
						yMin <= point.getY() && yMax >= point.getY();
		}
		
		return result;
	}

	@Override
	public Point getCentroid() {
		// Adding 0.0 turns a negative zero into positive zero; the new point shares no state with
		// this one.
		return _projection != null ? new Point(_x.doubleValue()+0.0, _y.doubleValue()+0.0, _projection)
				: new Point(_x.doubleValue()+0.0, _y.doubleValue()+0.0);
	}

	@Override
	public double[] getCentroidArray() {
		return new double[] {_x+0.0, _y+0.0};
	}

	protected int[] getPixel() {
		int[] pixel = null;
		
		if (hasPixel()) {
			// A fresh array is returned, so callers can shift it without touching the fields.
			pixel = new int[] {_pixelX, _pixelY};
		}
		
		return pixel;
	}

	protected int[] getPixelArray(Map map, Extent extent) {
		// The map is queried only when no raw pixel is cached, so repeated calls with clearPixel
		// false reuse it.
		if (!hasComputedPixel()) {
			int[] pixel = map.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
			setComputedPixel(pixel[0], pixel[1]);
		}

		return new int[] {_computedPixelX, _computedPixelY};
	}

	public Integer getPixelX() {
		return _pixelX;
	}

	public Integer getPixelY() {
		return _pixelY;
	}

	@Override
	public ArrayList<Point> getVertices(Boolean recursive) {
		ArrayList<Point> vertices = new ArrayList<Point>();
		// The list holds this point itself, not a copy, so changing the vertex moves this point.
		vertices.add(this);
		
		return vertices;
	}

	public double getX() {
		return _coords.getX();
	}

	public double getY() {
		return _coords.getY();
	}

	public double getZ() {
		// NaN stands for "no z" instead of null.
		return _z != null ? _z : Double.NaN;
	}

	protected boolean hasComputedPixel() {
		return _computedPixelX != null && _computedPixelY != null;
	}

	protected boolean hasPixel() {
		return _pixelX != null && _pixelY != null;
	}

	@Override
	protected void init() {
		resizable = false;
		
		if (_projection != null && _x != null && _y != null) {
			_coords = new Coordinates(_x, _y, _projection);
			coordinatesList = new NameValueList();
			// The cache starts with exactly one entry: the projection given at construction.
			coordinatesList.clear();
			coordinatesList.addValue(_projection, _coords.clone());
		}
	}

	@Override
	public boolean intersects(double x, double y, String projection, double tolerance) {
		return contains(x, y, projection, tolerance);
	}

	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		boolean result = false;
		if (geometry instanceof Point && !(geometry instanceof Rectangle)) {
			result = equals(geometry, tolerance);
		} else {
			// For non-point geometries the test is delegated to the other geometry, with this
			// point as the argument.
			result = geometry.intersects(this, tolerance);
		}
		
		return result;
	}

	@Override
	public void move(double x, double y) {
		// Offsets are in the current projection's units; (5,5) moved by (2,-1) becomes (7,4).
		_coords.setValues(getX()+x, getY()+y);
		_x = _coords.getX();
		_y = _coords.getY();
		
		updateCoordinatesList();

		clearBounds();
	}

	@Override
	public Point resize(double factor, Point anchor, Double angle) {
		// A null angle becomes 1.0. The angle scales only the x offset from the anchor, while
		// factor scales both: factor 2, anchor (0,0) and point (1,1) give (2,2).
		if (angle == null) angle = 1.0;
		_coords.setValues(anchor.getX() + factor *angle* (_x.doubleValue() - anchor.getX()), anchor.getY() + factor * (_y.doubleValue() - anchor.getY()));
		_x = _coords.getX();
		_y = _coords.getY();
		
		updateCoordinatesList();
		
		clearBounds();
		
		return this;
	}

	@Override
	public void rotate(double angleDeg, Point anchor) {
		// Rotation keeps the distance to the anchor and adds the angle to the current bearing, so
		// (1,0) rotated 90 degrees about the origin lands at about (0,1).
		double distance = distanceTo(anchor);
		
		// degrees to radians
		double auxAngleDeg = angleDeg * 0.017453292519943295;
		double angleRad = auxAngleDeg + Math.atan2(getY() - anchor.getY(), getX() - anchor.getX());

		_coords.setValues(anchor.getX() + Math.cos(angleRad)*distance, anchor.getY() + distance*Math.sin(angleRad));
		_x = _coords.getX();
		_y = _coords.getY();
		
		updateCoordinatesList();
		
		clearBounds();
	}

	protected void setComputedPixel(Integer pixelX, Integer pixelY) {
		_computedPixelX = pixelX;
		_computedPixelY = pixelY;
	}

	public Point setCoordinates(double x, double y, String projection) {
		if (_coords != null) {
			// Unlike move, resize and rotate, this leaves the bounds and the cached pixels as they
			// are.
			_coords.setValues(x, y, projection);
		} else {
			_coords = new Coordinates(x, y, projection);
		}
		_x = x;
		_y = y;
		
		updateCoordinatesList();

		return this;
	}

	protected void setPixel(Integer x, Integer y) {
		_pixelX = x;
		_pixelY = y;
	}

	@Override
	public String toString() {
		return super.toString() + " [" + getX() + ", " + getY() + "]" + getProjection();
	}

	public void updateCoordinatesList() {
		// Every cached entry, including the one for the current projection, is recomputed from
		// _coords; an empty or missing list is skipped.
		if (coordinatesList!=null && coordinatesList.getSize()!=0) {
			int size = coordinatesList.getSize();
			NameValue coord = null;
			for (int i = 0; i < size; i++) {
				coord = coordinatesList.getElement(i);
				double[] newCoords = Coordinates.changeProjection(_coords.getX(), _coords.getY(), _coords.getProjection(), coord.getName());
				((Coordinates) coord.getValue()).setValues(newCoords[0], newCoords[1]);
			}
		}
	}

	protected void updatePixelArray(Map map, Extent extent) {
		// Recomputes when either pixel is missing or the extent differs from the last one used.
		// The result goes straight into the pixel fields and bypasses the computed-pixel cache.
		if (_pixelX == null || _pixelY == null || _extent == null || !_extent.equals(extent)) {
			_extent = extent;
			int[] pixel = map.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), extent);
			_pixelX = pixel[0];
			_pixelY = pixel[1];
		}
	}
}
