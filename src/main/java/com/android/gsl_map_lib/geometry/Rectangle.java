/*
 * Models an axis-aligned rectangle as a Point anchor at (x, y) plus a width and height, so every
 * extent, area and containment test runs from the anchor to anchor + size. Drawing converts the
 * anchor and the opposite corner to screen pixels through the Map, optionally shifts them by an
 * offset or maps them through a Matrix, and then strokes four edges. Pixel results are held in two
 * layers: a "computed" layer holding the Map conversion and a stored layer read by the next draw.
 * The anchor's pixels reuse Point's fields, and the opposite corner's pixels live in this class.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Rectangle extends Point {
	
	/**
	 * Rectangle width.
	 */
	protected Double _width = null;

	/**
	 * Rectangle height.
	 */
	protected Double _height = null;
	
	/**
	 * Opposite corner (x + width, y + height) in this geometry's projection, built by
	 * initRectangle; getPixelArrayTopRight converts it to pixels.
	 */
	protected Coordinates _coordsTopRight = null;
	
	/**
	 * Used to cache top right rectangle pixel.
	 */
	protected Integer _pixelTopRightX = null;
	
	/**
	 * Used to cache top right rectangle pixel.
	 */
	protected Integer _pixelTopRightY = null;

	/**
	 * Used to compute the top right rectangle pixel.
	 */
	protected Integer _computedPixelTopRightX = null;
	
	/**
	 * Used to compute the top right rectangle pixel
	 */
	protected Integer _computedPixelTopRightY = null;
	
	protected Extent _extentTopRight = null;

	/**
	 * Class constructor.
	 * @param x Initial point X coordinate.
	 * @param y Initial point Y coordinate.
	 * @param width Rectangle width.
	 * @param height Rectangle height.
	 */
	public Rectangle(double x, double y, double width, double height) {
		super(x, y);

		_width = width;
		_height = height;
		
		// Must run after width and height are assigned, because it reads them to build the
		// opposite-corner coordinates.
		initRectangle();
	}

	/**
	 * Class constructor.
	 * @param x Initial point X coordinate.
	 * @param y Initial point Y coordinate.
	 * @param width Rectangle width.
	 * @param height Rectangle height.
	 * @param projection Geometry projection.
	 */
	public Rectangle(double x, double y, double width, double height, String projection) {
		super(x, y, projection);

		_width = width;
		_height = height;
		
		initRectangle();
	}
	
	@Override
	public void calculateBounds(){
		// Bounds run from the anchor to anchor + size; for example x=2, y=3, width=4, height=1
		// gives the extent (2,3)-(6,4).
		_bounds = new Extent(_x, _y, _x+_width, _y+_height, _projection);
	}
	
	protected void clearComputedPixelBottomLeft() {
		// The anchor corner reuses Point's pixel cache, so only the opposite corner needs its own
		// fields here.
		this.clearComputedPixel();
	}
	
	protected void clearComputedPixelTopRight() {
		this._computedPixelTopRightX = null;
		this._computedPixelTopRightY = null;
	}
	
	protected void clearPixelBottomLeft() {
		this.clearPixel();
	}
	
	protected void clearPixelTopRight() {
		this._pixelTopRightX = null;
		this._pixelTopRightY = null;
	}
	
	@Override
	public Rectangle clone(){
		// Each component is copied separately; when the projection is null the copy gets
		// "EPSG:4326".
		return new Rectangle(
			this._x != null ? new Double(this._x) : null,
			this._y != null ? new Double(this._y) : null,
			this._width != null ? new Double(this._width) : null,
			this._height != null ? new Double(this._height) : null,
			this._projection != null ? new String(this._projection) : "EPSG:4326");
	}

	@Override
	public boolean contains(double x, double y, String projection) {
		double maxX = _x + _width;
		double maxY = _y + _height;
		
		// The query point is reprojected only when both projections are known and differ;
		// otherwise its values are used as given.
		if (projection != null && getProjection() != null && !projection.equals(getProjection())) {
			double[] pt = Coordinates.changeProjection(x, y, projection, getProjection());
			x = pt[0];
			y = pt[1];
		}

		// Edges are inclusive: a rectangle (0,0) with size 10 by 5 contains (10,5) but not
		// (10.1,0).
		return _x <= x && x <= maxX && _y <= y && y <= maxY;
	}

	@Override
	public boolean contains(Geometry geometry) {
		double maxX = _x + _width;
		double maxY = _y + _height;
		boolean isContained = true;

		// Every vertex must lie inside, with no reprojection, and the loop stops at the first
		// vertex outside; an empty vertex list yields true.
		ArrayList<Point> geometryVertices = geometry.getVertices(false);

		for (int i = 0, j = geometryVertices.size(); isContained && i < j; i++) {
			Point point = geometryVertices.get(i);
			isContained = _x <= point.getX() && point.getX() <= maxX && _y <= point.getY() && point.getY() <= maxY;
		}

		return isContained;
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapExtent, Paint paint) {
		int[] bottomLeftXY = this.getPixelBottomLeft();
		int[] topRightXY = this.getPixelTopRight();
		
		// A null canvas makes this a compute-only pass: pixels are converted and stored for a
		// later call that has a canvas.
		if (bottomLeftXY == null || topRightXY == null || canvas == null) {
			_computing = true;
			
			bottomLeftXY = this.getPixelArrayBottomLeft(map, mapExtent);
			this.setPixelBottomLeft(bottomLeftXY[0], bottomLeftXY[1]);

			topRightXY = this.getPixelArrayTopRight(map, mapExtent);
			this.setPixelTopRight(topRightXY[0], topRightXY[1]);

			_computing = false;
		}

		if (canvas != null && !_computing) {
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], topRightXY[0], bottomLeftXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], topRightXY[1], topRightXY[0], topRightXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], bottomLeftXY[0], topRightXY[1], paint);
			canvas.drawLine(topRightXY[0], bottomLeftXY[1], topRightXY[0], topRightXY[1], paint);

			// Stored pixels are dropped after drawing, so the next draw recomputes them unless a
			// compute-only pass refills them first.
			this.clearPixelBottomLeft();
			this.clearPixelTopRight();
		}
		
		// Computed pixels are cleared at the end of every call, so the next conversion asks the
		// Map again.
		this.clearComputedPixelBottomLeft();
		this.clearComputedPixelTopRight();
	}
	
	@Override
	public void draw(Canvas canvas, Map map, Extent mapExtent, Paint paint, int dx, int dy, boolean initialize) {
		int[] bottomLeftXY = this.getPixelBottomLeft();
		int[] topRightXY = this.getPixelTopRight();
		
		// Initializing drops both caches, so pixels are recomputed for the current map extent even
		// when an earlier pass stored them.
		if (initialize) {
			this.clearComputedPixelBottomLeft();
			this.clearComputedPixelTopRight();

			this.clearPixelBottomLeft();
			this.clearPixelTopRight();
		}
		
		if (initialize || bottomLeftXY == null || topRightXY == null || canvas == null) {
			_computing = true;
			//-- compute pixel points
			bottomLeftXY = this.getPixelArrayBottomLeft(map, mapExtent);
			// The offset is added after conversion, so the stored pixels include it; map pixel
			// (100,200) with dx=5 and dy=-3 becomes (105,197). The opposite corner's computed
			// cache keeps the unshifted values, because getPixelArrayTopRight returns a new array.
			bottomLeftXY[0] += dx;
			bottomLeftXY[1] += dy;
			// Unlike the four-argument draw, this method does not clear the computed caches at the
			// end, so they persist until a call passes initialize.
			this.setPixelBottomLeft(bottomLeftXY[0], bottomLeftXY[1]);

			topRightXY = this.getPixelArrayTopRight(map, mapExtent);
			topRightXY[0] += dx;
			topRightXY[1] += dy;
			this.setPixelTopRight(topRightXY[0], topRightXY[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			//-- draw rectangle edges
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], topRightXY[0], bottomLeftXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], topRightXY[1], topRightXY[0], topRightXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], bottomLeftXY[0], topRightXY[1], paint);
			canvas.drawLine(topRightXY[0], bottomLeftXY[1], topRightXY[0], topRightXY[1], paint);

			//-- clear mem vars 
			this.clearPixelBottomLeft();
			this.clearPixelTopRight();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapExtent, Paint paint, Matrix matrix, boolean initialize) {
		int[] bottomLeftXY = this.getPixelBottomLeft();
		int[] topRightXY = this.getPixelTopRight();
		
		if (initialize) {
			this.clearComputedPixelBottomLeft();
			this.clearComputedPixelTopRight();

			this.clearPixelBottomLeft();
			this.clearPixelTopRight();
		}
		
		if (initialize || bottomLeftXY == null || topRightXY == null || canvas == null) {
			_computing = true;
			//-- compute pixel points
			bottomLeftXY = this.getPixelArrayBottomLeft(map, mapExtent);
			topRightXY = this.getPixelArrayTopRight(map, mapExtent);
			// Both corners are packed as x,y pairs into one array so that a single mapPoints call
			// transforms them together.
			float[] pixels = new float[4];
			float[] source = new float[4];
			source[0] = bottomLeftXY[0];
			source[1] = bottomLeftXY[1];
			source[2] = topRightXY[0];
			source[3] = topRightXY[1];
			
			// Reached whenever pixels are recomputed, so the matrix must be non-null on that path.
			matrix.mapPoints(pixels, source);
			
			// Results are rounded to the nearest pixel, so 10.5 becomes 11 and 10.4 becomes 10.
			bottomLeftXY[0] = Math.round(pixels[0]);
			bottomLeftXY[1] = Math.round(pixels[1]);
			this.setPixelBottomLeft(bottomLeftXY[0], bottomLeftXY[1]);

			topRightXY[0] = Math.round(pixels[2]);
			topRightXY[1] = Math.round(pixels[3]);
			this.setPixelTopRight(topRightXY[0], topRightXY[1]);
			_computing = false;
		}

		if (canvas != null && !_computing) {
			//-- draw rectangle edges
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], topRightXY[0], bottomLeftXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], topRightXY[1], topRightXY[0], topRightXY[1], paint);
			canvas.drawLine(bottomLeftXY[0], bottomLeftXY[1], bottomLeftXY[0], topRightXY[1], paint);
			canvas.drawLine(topRightXY[0], bottomLeftXY[1], topRightXY[0], topRightXY[1], paint);

			//-- clear mem vars 
			this.clearPixelBottomLeft();
			this.clearPixelTopRight();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		// The marker is ignored; the rectangle is drawn exactly as without one.
		draw(canvas, map, extent, paint);
	}
	
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int x, int y, boolean reset) {
		draw(canvas, map, extent, paint, x, y, reset);
	}
	
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix matrix, boolean reset) {
		draw(canvas, map, extent, paint, matrix, reset);
	}

	/**
	 * Get rectangle area.
	 */
	@Override
	public double getArea() {
		// A width of 4 and a height of 2 give an area of 8.
		return _width * _height;
	}

	protected Integer getBottomLeftPixelX() {
		return this.getPixelX();
	}
	
	protected Integer getBottomLeftPixelY() {
		return this.getPixelY();
	}
	
	/**
	 * Get rectangle length.
	 */
	@Override
	public double getLength() {
		// Perimeter: a width of 4 and a height of 2 give 12.
		return _width * 2 + _height * 2;
	}

	/**
	 * Gets the max X value (bbox)
	 * @return The max X value.
	 */
	public double getMaxX() {
		return _x + _width;
	}

	/**
	 * Gets the max Y value (bbox)
	 * @return The max Y value.
	 */
	public double getMaxY() {
		return _y + _height;
	}

	/**
	 * Gets the min X value (bbox)
	 * @return The min X value.
	 */
	public double getMinX() {
		return _x;
	}

	/**
	 * Gets the min Y value (bbox)
	 * @return The min Y value.
	 */
	public double getMinY() {
		return _y;
	}
	
	protected int[] getPixelArrayBottomLeft(Map map, Extent mapExtent) {
		return this.getPixelArray(map, mapExtent);
	}
	
	protected int[] getPixelArrayTopRight(Map map, Extent mapExtent) {
		// The Map is asked only when no computed pixel is held, and it handles the projection of
		// the opposite corner.
		if (!this.hasComputedPixelTopRight()) {
			int[] pixels = map.getPixelFromCoordArray(_coordsTopRight.getX(), _coordsTopRight.getY(), _coordsTopRight.getProjection(), mapExtent);
			this.setComputedPixelTopRight(pixels[0], pixels[1]);
		}
		
		// A new array is returned on every call, so callers can change it without touching the
		// cache.
		return new int[] {this._computedPixelTopRightX, this._computedPixelTopRightY};
	}

	protected int[] getPixelBottomLeft() {
		int[] result = null;
		
		// Returns null unless both values are stored; draw uses null as the signal to recompute.
		if (this.hasPixel()) {
			result = new int[] {this._pixelX, this._pixelY};
		}
		
		return result;
	}
	
	protected int[] getPixelTopRight() {
		int[] result = null;
		
		if (this.hasPixelTopRight()) {
			result = new int[] {this._pixelTopRightX, this._pixelTopRightY};
		}
		
		return result;
	}

	protected Integer getTopRightPixelX() {
		return this._pixelTopRightX;
	}
	
	protected Integer getTopRightPixelY() {
		return this._pixelTopRightY;
	}
	
	protected boolean hasComputedPixelTopRight() {
		return this._computedPixelTopRightX != null && this._computedPixelTopRightY != null;
	}

	protected boolean hasPixelTopRight() {
		return this._pixelTopRightX != null && this._pixelTopRightY != null;
	}
	
	@Override
	protected void init(){
		this.resizable = true;
	}
	
	protected void initRectangle() {
		// When the projection or the anchor is null, neither corner's Coordinates are built and
		// both stay null.
		if (_projection != null && _x != null && _y != null) {
			this._coords = new Coordinates(_x, _y, _projection);
			if(_width!=null && _height!=null){
				this._coordsTopRight = new Coordinates(_x+_width, _y+_height, _projection);
			}
		}
	}

	@Override
	public boolean intersects(double x, double y, String projection, double precision) {
		boolean doesIntersect = true;

		// Only the query projection is checked here, whereas contains also requires this
		// geometry's projection to be set.
		if (projection != null && !projection.equals(getProjection())) {
			double[] pt = Coordinates.changeProjection(x, y, projection, getProjection());
			x = pt[0];
			y = pt[1];
		}

		// bounding box test against the point expanded by the precision
		double minXEx = x - precision;
		double maxXEx = x + precision;
		double minYEx = y - precision;
		double maxYEx = y + precision;

		doesIntersect = this.getMinX() <= maxXEx && minXEx <= this.getMaxX();
		doesIntersect = doesIntersect && this.getMinY() <= maxYEx && minYEx <= this.getMaxY();

		return doesIntersect;
	}

	@Override
	public boolean intersects(Geometry geometry, double precision) {
		boolean doesIntersect = false;

		// The point's coordinates are compared directly, with no reprojection.
		if(geometry instanceof Point){
			Point point = (Point)geometry;
			// bounding box test against the point expanded by the precision
			double minXEx = point.getX() - precision;
			double maxXEx = point.getX() + precision;
			double minYEx = point.getY() - precision;
			double maxYEx = point.getY() + precision;

			doesIntersect = this.getMinX() <= maxXEx && minXEx <= this.getMaxX();
			doesIntersect = doesIntersect && this.getMinY() <= maxYEx && minYEx <= this.getMaxY();
		} else if (geometry instanceof LineString || geometry instanceof LinearRing) {
			// Builds a closed ring of five points, repeating the first, through the four corners
			// and hands the test to the line geometry.
			ArrayList<Geometry> rectangleComponents = new ArrayList<Geometry>();

			rectangleComponents.add(new Point(_x, _y, this._projection));
			rectangleComponents.add(new Point(this.getMaxX(), _y, this._projection));
			rectangleComponents.add(new Point(this.getMaxX(), this.getMaxY(), this._projection));
			rectangleComponents.add(new Point(_x, this.getMaxY(), this._projection));
			rectangleComponents.add(new Point(_x, _y, this._projection));

			doesIntersect = geometry.intersects(new LinearRing(rectangleComponents), precision);
		} else {
			// Any other geometry is cast to Collection, and its components are tested against this
			// rectangle until one hits; the components' test takes no precision.
			Collection collection = (Collection)geometry;

			for (int i = 0, j = collection._components.size(); !doesIntersect && i < j; i++) {
				doesIntersect = collection._components.get(i).intersects(this);
			}
		}

		return doesIntersect;
	}
	
	protected void setComputedPixelTopRight(int pixelX, int pixelY) {
		this._computedPixelTopRightX = pixelX;
		this._computedPixelTopRightY = pixelY;
	}
	
	protected void setPixelBottomLeft(int pixelX, int pixelY) {
		this.setPixel(pixelX, pixelY);
	}
	
	protected void setPixelTopRight(int pixelX, int pixelY) {
		this._pixelTopRightX = pixelX;
		this._pixelTopRightY = pixelY;
	}
	
	@Override
	public String toString() {
		// Appends min x, min y, max x and max y in brackets, followed directly by the projection
		// with no separator.
		return super.toString() + " [" + this.getX() + ", " + this.getY() + ", " + (this.getX() +_width) + ", " + (this.getY() +_height) + "]" + this.getProjection();
	}

	
}
