/*
 * Base map geometry: it holds a random id, a projection string, a lazily cached bounding Extent, a
 * parent Collection and segment-drawing settings. Most shape-specific methods here do nothing or
 * return false, null, zero or an empty list; the convenience overloads of contains, intersects and
 * draw fill in defaults (own projection, zero tolerance, the map's current extent, clip false) and
 * pass on to those base versions. getBounds, atPoint and the centroid methods all read the cached
 * box, and calculateBounds fills it only where a type overrides it. The real arithmetic here is
 * planar segment math (distance to a segment, projection onto a line, segment intersection), run
 * on the first two or the first and last points of a vertex list.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Geometry {

	/**
	 * Random value in 0..9999999, not checked for uniqueness. destroy sets it to null, after which
	 * getId throws NullPointerException when it unboxes it.
	 */
	protected Integer _id = null; 
	protected Collection _parent = null;
	protected String _projection = "EPSG:4326";
	/**
	 * Cached bounding box; null means not yet computed. changeProjection, clearBounds and destroy
	 * reset it to null, and getBounds then asks calculateBounds to rebuild it.
	 */
	protected Extent _bounds = null;
	protected boolean resizable = false;
	protected boolean _drawSegments = true;
	protected boolean _computing = false;
	/**
	 * Read by renderers through getDrawSegmentsStyle; setDrawSegmentsStyle turns null into NONE.
	 */
	protected GeometrySegmentStyle _drawSegmentStyle = GeometrySegmentStyle.NONE;
	protected int[] _maxDiagonal = null;
	protected int[] _minDiagonal = null;
	protected boolean _lineType = false;
	
	public enum GeometrySegmentStyle {
		BEGIN,
		END,
		BEGIN_END_ONLY,
		NONE,
		ALL,
		JOINTS_ONLY
	}
	
	public Geometry() {
		_id = (int) (10000000*Math.random());
		this.init();
	}
	
	public Geometry (String projection) {
		_id = (int) (10000000*Math.random());
		this._projection = projection;
		this.init();
	}
	
	/**
	 * Hook run at the end of both constructors, after _id and, in the projection constructor,
	 * after _projection is set, so an override already sees the requested projection.
	 */
	protected void init() {
		
	}
	
    /**
     * Grows the cached box to the union of itself and the given extent. Example: bounds
     * (0,0)-(10,10) and extent (-5,2)-(8,12) give (-5,0)-(10,12). The first call stores a clone
     * through setBounds, so later growth never writes into the caller's extent.
     */
    protected void _extendBounds(Extent extent) {
    	if(_bounds == null) {
    		this.setBounds(extent);
    	} else {
    		// A projection mismatch is resolved by reprojecting the argument in place, so the
    		// caller's Extent comes back in this geometry's projection.
    		if(extent.getProjection().compareTo(_bounds.getProjection()) != 0) {
    			extent.changeProjection(_bounds.getProjection());
    		}
    		if(extent.getMinX() < _bounds.getMinX()) {
    			_bounds.setMinX(extent.getMinX());
    		}
    		if(extent.getMinY() < _bounds.getMinY()) {
    			_bounds.setMinY(extent.getMinY());
    		}
    		if(extent.getMaxX() > _bounds.getMaxX()) {
    			_bounds.setMaxX(extent.getMaxX());
    		}
    		if(extent.getMaxY() > _bounds.getMaxY()) {
    			_bounds.setMaxY(extent.getMaxY());
    		}
    	}
    }
	
	/**
	 * Bounding-box hit test padded by the error margins; a null margin counts as zero. Example:
	 * bounds (0,0)-(10,10), error_x 1, point (10.5, 5) gives true. getBounds runs first so a lazy
	 * calculateBounds can fill _bounds before it is read directly.
	 */
	public boolean atPoint(Coordinates point, Double error_x, Double error_y) {
		if(this.getBounds() == null || point == null) return false;
		if (error_x == null) {
			error_x = 0.0;
		}
		if (error_y == null) {
			error_y = 0.0;
		}
		return Extent.contains(
				_bounds.getMinX()-error_x, 
				_bounds.getMinY()-error_y, 
				_bounds.getMaxX()+error_x, 
				_bounds.getMaxY()+error_y, 
				null, 
				point.getX(),
				point.getY(),
				null
		);
	}
	
	public void calculateBounds() {}
	
	public void calculateMaxDiagonal() {}

	public void calculateMinDiagonal() {}
	
	/**
	 * Only the projection label changes and the cached box is dropped; no coordinates are
	 * converted here, and the next getBounds recomputes the box.
	 */
	public void changeProjection(String newProjection) {
		_projection = newProjection;
		if(_bounds != null) {
			_bounds = null;
		}
	}
	
	public void clearBounds() {
		this._bounds = null;
	}
	
	/**
	 * Returns a plain Geometry with a copied projection and a new random id; bounds, parent, style
	 * and resizable flag are not carried over.
	 */
	public Geometry clone() {
		return new Geometry(new String(_projection));
	}
		
	public boolean contains(double x, double y) {
		return this.contains(x, y, this.getProjection());
	}
	
	public boolean contains(double x, double y, String source_projection) {
		return this.contains(x, y, source_projection, 0.0);	
	}
	
	/**
	 * Base answer is always false; the shorter contains overloads end here with the geometry's own
	 * projection and an error of 0.0.
	 */
	public boolean contains(double x, double y, String source_projection, double error) {
		return false;
	}
	
	public boolean contains(Extent geometry) {
		// The extent becomes a Rectangle whose width and height are max minus min, so a box test
		// goes through contains(Geometry).
		return this.contains(
				new Rectangle(
						geometry.getMinX(), 
						geometry.getMinY(), 
						geometry.getMaxX() - geometry.getMinX(), 
						geometry.getMaxY() - geometry.getMinY(), 
						geometry.getProjection()
				)
		);
	}	
	
	public boolean contains(Geometry geometry) {
		return false;
	}
	
	public boolean contains(Geometry geometry, double error) {
		return false;
	}
	
	/**
	 * After this, getId and any code that unboxes _id throw NullPointerException.
	 */
	public void destroy() {
		_id = null;
		_bounds = null;
	}
	
	/**
	 * Returns the shortest distance from the point to the vertices of a geometry.
	 * @param x is the X coordinate to compare from this geometry’s vertices.
	 * @param y is the Y coordinate to compare from this geometry’s vertices.
	 * @param projection The coordinate position is expressed in the specified projection. This parameter is optional. 
	 * 			If no projection is specified the coordinates will be used as is.
	 * @return The distance in the projection.units given.
	 */
	public Double distanceTo(double x, double y, String projection) {
		return null;
	};
	/**
	 * Returns the shortest distance to another geometry by bounding box.
	 * @param geometry The given geometry.
	 * @return The distance in the projection.units given.
	 */
	public Double distanceTo(Geometry geometry) {
		return null;
	};
	
	/**
	 * Projects the point onto the segment's line with u = ((p - p0)·d) / |d|², clamps u to 0..1
	 * and returns the planar distance to that closest point. Example: segment (0,0)-(10,0) and
	 * point (5,3) give u 0.5, closest (5,0), distance 3; point (-4,3) gives u -0.4, clamped to
	 * (0,0), distance 5.
	 */
	public double distanceToSegment(double x, double y, String source_projection, double x0, double y0, String proj0, double x1, double y1, String proj1) {
		double dx, dy, u, c_x, c_y;
		// Endpoints are converted into the point's projection, so the result is in
		// source_projection units; source_projection must be non-null or compareTo throws.
		if (source_projection.compareTo(proj0) != 0) {
			double[] cs = Coordinates.changeProjection(x0, y0, proj0, source_projection);
			x0 = cs[0]; y0 = cs[1];
		}
		if (source_projection.compareTo(proj1) != 0) {
			double[] cs = Coordinates.changeProjection(x1, y1, proj1, source_projection);
			x1 = cs[0]; y1=cs[1];
		}
		dx = x1 - x0;
		dy = y1 - y0;
		// A zero-length segment would divide by zero, so u is fixed at 0 and the distance is
		// measured to the single point.
		if (dx == 0 && dy == 0) {
			 u = 0.0;
		} else {
  			u = ((x - x0) * dx + (y - y0) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
		}
		if (u <= 0) {
			c_x = x0;
			c_y = y0;
		} else if (u >= 1) {
			c_x = x1;
			c_y = y1;
		} else {
			c_x = x0 + u * dx;
			c_y = y0 + u * dy;
		}
		return Math.sqrt(Math.pow(c_x-x, 2) + Math.pow(c_y-y, 2));
	}		
	
	/**
	 * Uses only the first two vertices; a list with fewer than two points throws
	 * IndexOutOfBoundsException.
	 */
	public double distanceToSegment(double x, double y, String source_projection, ArrayList<Point> vertices) {
		Point point0 = vertices.get(0);
		Point point1 = vertices.get(1);
		double x0 = point0.getX();
		double y0 = point0.getY();
		String proj0 = point0.getProjection();
		double x1 = point1.getX();
		double y1 = point1.getY(); 
		String proj1 = point1.getProjection();
		return this.distanceToSegment(x, y, source_projection, x0, y0, proj0, x1, y1, proj1);
	}
	
	/**
	 * Same clamped projection as the coordinate version, with the point's projection as the
	 * reference. Differing vertices are reprojected on clones, so the caller's Points are left
	 * unchanged.
	 */
	public double distanceToSegment(Point point, ArrayList<Point> vertices) {
		double dx, dy, u, c_x, c_y;
		double x, y;

		x = point.getX();
		y = point.getY();
		String proj_source = point.getProjection();
		String proj0 = vertices.get(0).getProjection();
		double x0 = vertices.get(0).getX();
		double y0 = vertices.get(0).getY();
		String proj1 = vertices.get(1).getProjection(); 
		double x1 = vertices.get(1).getX();
		double y1 = vertices.get(1).getY();
		
		if (proj_source.compareTo(proj0) != 0) {
			Point p0 = vertices.get(0).clone();
			p0.changeProjection(proj_source);
			x0 = p0.getX();
			y0 = p0.getY();
		} 
		
		if (proj_source.compareTo(proj1) != 0) {
			Point p1 = vertices.get(1).clone();
			p1.changeProjection(proj_source);
			x1 = p1.getX();
			y1 = p1.getY();
		}

		dx = x1 - x0;
		dy = y1 - y0;
		if (dx == 0 && dy == 0) {
			 u = 0;
		} else {
  			u = ((x - x0) * dx + (y - y0) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
		}
		if (u <= 0) {
			c_x = x0;
			c_y = y0;
		} else if (u >= 1) {
			c_x = x1;
			c_y = y1;
		} else {
			c_x = x0 + u * dx;
			c_y = y0 + u * dy;
		}
		return Math.sqrt(Math.pow(c_x-x, 2) + Math.pow(c_y-y,2));
	}
	
	/**
	 * Each of these six overloads fills in the map's current extent and passes on to the matching
	 * extent-taking overload.
	 */
	public void draw(Canvas canvas, Map map, Paint styler) {
		draw(canvas, map, map.getExtent(), styler);
	}
	
	public void draw(Canvas canvas, Map map, Paint styler, int width, int height) {
		draw(canvas, map, map.getExtent(), styler, width, height);
	}
	
	public void draw(Canvas canvas, Map map, Paint styler, Matrix matrix) {
		draw(canvas, map, map.getExtent(), styler, matrix);
	}
	
	public void draw(Canvas canvas, Map map, Paint styler, Marker icon_sprite) {
		draw(canvas, map, map.getExtent(), styler, icon_sprite);
	}
	public void draw(Canvas canvas, Map map, Paint styler, Marker icon_sprite, int width, int height) {
		draw(canvas, map, map.getExtent(), styler, icon_sprite, width, height);
	}
	public void draw(Canvas canvas, Map map, Paint styler, Marker icon_sprite, Matrix matrix) {
		draw(canvas, map, map.getExtent(), styler, icon_sprite, matrix);
	}
	/**
	 * Base drawing does nothing; the overloads that take a size or a Matrix without a clip flag
	 * pass false for clip.
	 */
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler) {}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, int imageWidth, int imageHeight) {
		this.draw(canvas, map, extent, styler, imageWidth, imageHeight, false);
	}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, int width, int height, boolean clip) {}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Matrix matrix) {
		this.draw(canvas, map, extent, styler, matrix, false);
	}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Matrix matrix, boolean clip) {}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Marker icon_sprite){}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Marker icon_sprite, int width, int height) {
		this.draw(canvas, map, extent, styler, icon_sprite, width, height, false);
	};
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Marker icon_sprite, int width, int height, boolean clip) {}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Marker icon_sprite, Matrix matrix) {
		this.draw(canvas, map, extent, styler, icon_sprite, matrix, false);
	}
	
	public void draw(Canvas canvas, Map map, Extent extent, Paint styler, Marker icon_sprite, Matrix matrix, boolean clip) {}
	
	public double getArea() {
		return 0.0;
	}
	
	public Extent getBounds() {
		// Lazy fill: in this class calculateBounds does nothing, so bounds stay null unless
		// setBounds or _extendBounds stored a box.
		if(_bounds == null) calculateBounds();
		return _bounds;
	}
	
	/**
	 * Center of the bounding box, not an area-weighted centroid; null when there are no bounds.
	 */
	public Point getCentroid() {
		if(this.getBounds() != null) {
			Coordinates cent = this.getBounds().getCenter();
			return new Point(cent.getX(), cent.getY(), cent.getProjection());
		}
		return null;
	}
	
	public double[] getCentroidArray() {
		if(this.getBounds() != null) {
			return this.getBounds().getCenterArray();
		}
		return null;
	}
	
	public boolean getDrawSegments() {
		return _drawSegments;
	}
	
	public GeometrySegmentStyle getDrawSegmentsStyle() {
		return _drawSegmentStyle;
	}
	
	public int getId() {return _id;}
	
	public double getLength() {
		return 0.0;
	}
	
	public ArrayList<Point> getMaxDiagonal() {
		return null;
	}
	
	public Point getMiddlePoint() {
		return null;
	}
	
	public double[] getMiddlePointArray() {
		return null;
	}

	public ArrayList<Point> getMinDiagonal() {
		return null;
	}
	
	public Geometry getParent() {
		return _parent;
	}
	
	public String getProjection() {
		return _projection;
	}
	
	/**
	 * Uses the runtime class, so a subclass instance reports its own simple name.
	 */
	public String getType() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * The closed flag is ignored here and the result is always a new empty list.
	 */
	public ArrayList<Point> getVertices(Boolean closed) {
		return new ArrayList<Point>();
	}
	
	public boolean intersects(double x, double y, String projection) {
		return this.intersects(x, y, projection, 0.0);
	}
	
	public boolean intersects(double x, double y, String projection, double tolerance) {
		// Base answer is false; the shorter overloads pass a tolerance of 0.0, and the Extent
		// overload wraps the box in a Rectangle first.
		return false;
	}
	public boolean intersects(Extent extent) {
		return this.intersects(extent, 0.0);		
	}
	
	public boolean intersects(Extent extent, double tolerance) {
		return this.intersects(
				new Rectangle(
						extent.getMinX(),
						extent.getMinY(), 
						extent.getMaxX()-extent.getMinX(), 
						extent.getMaxY()-extent.getMinY(), 
						extent.getProjection()), 
				tolerance
		);		
	}
	
	public boolean intersects(Geometry geometry) {
		return this.intersects(geometry, 0.0);
	}

	public boolean intersects(Geometry geometry, double tolerance) {
		return false;
	}

	public boolean isLineType() {
		return _lineType;
	}
	
	public boolean isResizable() {return resizable;}
	
	public void move(double dx, double dy) {}
	
	public Point pointGeometryProjection(Point point) {
		return null;
	}
	
	public double[] pointGeometryProjectionArray(double x, double y, String source_projection) {
		return null;
	}
	
	/**
	 * Projects the point onto the infinite line through the first and last vertices, without
	 * clamping. Example: ends (0,0) and (10,0) with point (15,4) give na 1.5 and result (15,0),
	 * beyond the segment end.
	 */
	public Point pointSegmentProjection(ArrayList<Point> vertices, Point point) {
		if(vertices == null || point == null) {
			return null;
		}
		
		double a_x = vertices.get(0).getX();
		double a_y = vertices.get(0).getY();
		double b_x = vertices.get(vertices.size()-1).getX();
		double b_y = vertices.get(vertices.size()-1).getY();
		double b_xa_x = b_x - a_x;
		double b_ya_y = b_y - a_y;
		
		double p_x = point.getX();
		double p_y = point.getY();
		String result_proj = point.getProjection();
		String vertices_proj = vertices.get(0).getProjection();
		// The point is converted into the vertices' projection only when both strings are non-null
		// and differ, and the result then carries the vertices' projection.
		if (result_proj != null && vertices_proj != null && !result_proj.equals(vertices_proj)) {
			double[] cs = Coordinates.changeProjection(p_x, p_y, result_proj, vertices_proj);
			p_x = cs[0]; p_y = cs[1];
			result_proj = vertices_proj;
		}
		double na = 0.0;
		
		if (b_xa_x == 0 && b_ya_y == 0) {
			// Equal first and last vertices would make the divisor zero, so that vertex is
			// returned as-is, built without a projection argument.
			return new Point(a_x,a_y);
		} else {
			na = ((p_x-a_x)*b_xa_x + (p_y-a_y)*b_ya_y)/(b_xa_x*b_xa_x + b_ya_y*b_ya_y);
		}
		return new Point(a_x + na * b_xa_x, a_y + na * b_ya_y, result_proj);
	}
	
	/**
	 * Array form of pointSegmentProjection: same unclamped first-to-last line projection, with the
	 * input converted into the first vertex's projection and the result given as {x, y} in that
	 * projection.
	 */
	public double[] pointSegmentProjectionArray(ArrayList<Point> vertices, double x, double y, String source_projection) {
		if(vertices == null) return null;
		String vertices_proj = vertices.get(0).getProjection();
		if(source_projection != null && vertices_proj != null && !source_projection.equals(vertices_proj)) {
			double[] cs = Coordinates.changeProjection(x, y, source_projection, vertices_proj);
			x = cs[0]; y = cs[1];
		}
		
		double a_x = vertices.get(0).getX();
		double a_y = vertices.get(0).getY();
		double b_x = vertices.get(vertices.size()-1).getX();
		double b_y = vertices.get(vertices.size()-1).getY();
		double b_xa_x = b_x - a_x;
		double b_ya_y = b_y - a_y;
		
		double na = 0.0;
		
		if (b_xa_x == 0 && b_ya_y == 0) {
			return new double[] {a_x, a_y};
		} else {
			na = ((x-a_x)*b_xa_x + (y-a_y)*b_ya_y)/(b_xa_x*b_xa_x + b_ya_y*b_ya_y);
		}
		return new double[] {
			a_x + na * b_xa_x,
			a_y + na * b_ya_y
		};
	}
	
	public Geometry resize(double factor, Point movetoPoint, Double movedBy) {
		return this;
	}
	
	public void rotate(double angle, Point base) {}
	
	/**
	 * Parametric intersection of the segments made by the first two points of each list: ua is the
	 * position of the crossing along segment 1 and ub along segment 2, and both must lie in 0..1.
	 * Example: (0,0)-(2,2) and (0,2)-(2,0) give denominator -8, ua 0.5 and ub 0.5, so true. The
	 * exact test uses raw coordinates, so both lists must share a projection.
	 */
	public boolean segmentsIntersect(ArrayList<Point> vertices1, ArrayList<Point> vertices2, double error) {
		boolean result;
		double ua, ub;
		// Vx(a) - Vx(b)
		double a_b_x = vertices1.get(0).getX() - vertices2.get(0).getX();
		// Vy(a) - Vy(b)
		double a_b_y = vertices1.get(0).getY() - vertices2.get(0).getY();
		// Vx(a)_i - Vx(a)_i-1
		double va_x = vertices1.get(1).getX() - vertices1.get(0).getX();
		// Vy(a)_i - Vy(a)_i-1
		double va_y = vertices1.get(1).getY() - vertices1.get(0).getY();
		// Vy(b)_i - Vy(b)_i-1
		double vb_y = vertices2.get(1).getY() - vertices2.get(0).getY();
		// Vx(b)_i - Vx(b)_i-1
		double vb_x = vertices2.get(1).getX() - vertices2.get(0).getX();
		
		// Denominator = (Vy(b)_i - Vy(b)_i-1) * (Vx(a)_i - Vx(a)_i-1) - (Vx(b)_i - Vx(b)_i-1) * (Vy(a)_i - Vy(a)_i-1)
		double denominator = vb_y * va_x - vb_x * va_y;
		
		// Numerator(a) = (Vx(b)_i - Vx(b)_i-1) * (Vy(a) - Vy(b)) - (Vy(b)_i - Vy(b)_i-1) * (Vx(a) - Vx(b))
		double numeratora = vb_x * a_b_y - vb_y * a_b_x;

		// Numerator(b) = (Vx(a)_i - Vx(a)_i-1) * (Vy(a) - Vy(b)) - (Vy(a)_i - Vy(a)_i-1) * (Vx(a) - Vx(b))
		double numeratorb = va_x * a_b_y - va_y * a_b_x;
		
		// A zero denominator means the segments are parallel; they can only meet when both
		// numerators are also zero, that is when they lie on one line.
		if (denominator == 0) {
			// Check if both linear segments are collinear
			if (numeratora == 0 && numeratorb == 0) {
				// Collinear: check that the ranges overlap
				double len_a = va_x * va_x + va_y * va_y;
				double len_b = vb_x * vb_x + vb_y * vb_y;
				// The second segment's ends are expressed as t0 and t1 along the first segment,
				// and the segments overlap when that range meets 0..1. Example: (0,0)-(4,0) and
				// (3,0)-(6,0) give t0 0.75 and t1 1.5, so true.
				if (len_a > 0) {
					double t0 = (-a_b_x * va_x - a_b_y * va_y) / len_a;
					double t1 = ((vb_x - a_b_x) * va_x + (vb_y - a_b_y) * va_y) / len_a;
					result = Math.max(t0, t1) >= 0 && Math.min(t0, t1) <= 1;
				} else if (len_b > 0) {
					double s = (a_b_x * vb_x + a_b_y * vb_y) / len_b;
					result = s >= 0 && s <= 1;
				} else {
					result = a_b_x == 0 && a_b_y == 0;
				}
			} else {
				result = false;
			}
		} else {
			// do they touch?
			ua = numeratora/denominator;
			ub = numeratorb/denominator;
			if (ua >= 0.0 && ua <= 1 && ub >= 0.0 && ub <= 1) {
				result = true;
			} else {
				result = false;
			}
		}
		
		// Near-miss fallback: each endpoint of either segment is measured to the other segment,
		// reprojected as needed, and any distance strictly below error counts as a hit. The loops
		// stop at the first hit.
		if (error > 0 && result == false) {
			ArrayList<ArrayList<Point>> loop_group = new ArrayList<ArrayList<Point>>();
			
			loop_group.add(vertices1);
			loop_group.add(vertices2);
			int loop_size_i = loop_group.size();
			int loop_size_j = 2;
			ArrayList<Point> l0 = null; 
			ArrayList<Point> l1 = null;
			for(int i=0; i<loop_size_i && result == false; i++) {
				l0 = loop_group.get(i);
				l1 = loop_group.get((i+1)%2);
				for (int j=0; j<loop_size_j && result == false; j++) {
					result = (
							this.distanceToSegment(
									l0.get(j).getX(), 
									l0.get(j).getY(), 
									l0.get(j).getProjection(), 
									l1
							) < error
							
					);
				}
			}
			loop_group.clear();
			loop_group = null;
		}

		return result;
	}
	
	/**
	 * Wraps the array result in a Point that carries segment A's projection, or returns null when
	 * nothing is found.
	 */
	public Point segmentsIntersectPoint(ArrayList<Point> verticesA, ArrayList<Point> verticesB, double error) {
		double[] coords = this.segmentsIntersectPointArray(verticesA,verticesB, error);
		return (coords != null) ? new Point(
				coords[0], 
				coords[1], 
				verticesA.get(0).getProjection()
		) : null;		
	}
	
	/**
	 * Same ua/ub test as segmentsIntersect, but parallel or collinear segments yield no exact
	 * point, and the crossing is A0 + ua·(A1 - A0).
	 */
	public double[] segmentsIntersectPointArray(ArrayList<Point> verticesA, ArrayList<Point> verticesB, double error) {
		Double intersect_x = null;
		Double intersect_y = null;		
		double ua, ub;
		double va_x = verticesA.get(0).getX() - verticesB.get(0).getX();
		double va_y = verticesA.get(0).getY() - verticesB.get(0).getY();
		double vb_x = verticesA.get(1).getX() - verticesA.get(0).getX();
		double vb_y = verticesA.get(1).getY() - verticesA.get(0).getY();
		double vc_y = verticesB.get(1).getY() - verticesB.get(0).getY();
		double vc_x = verticesB.get(1).getX() - verticesB.get(0).getX();
		
		double denominator = vc_y * vb_x - vc_x * vb_y;
		double numeratorA = vc_x * va_y - va_x * vc_y;
		double numeratorB = vb_x * va_y - vb_y * va_x;
		if (denominator != 0.0) {
			ua = numeratorA/denominator;
			ub = numeratorB/denominator;
			if (ua >= 0.0 && ua <= 1 && ub >= 0.0 && ub <= 1) {
				intersect_x = verticesA.get(0).getX()+vb_x*ua;
				intersect_y = verticesA.get(0).getY()+vb_y*ua;
			}			
		}
		
		// The snapping rules below apply only with a positive error; with error 0 only the exact
		// crossing is returned.
		if(error > 0) {
			if (intersect_x != null) {
				ArrayList<ArrayList<Point>> loop_group = new ArrayList<ArrayList<Point>>();
				
				loop_group.add(verticesA);
				loop_group.add(verticesB);
				int loop_size_i = loop_group.size();
				int loop_size_j = 2;
				ArrayList<Point> segment;
				Point seg_point;
				double cx, cy, dist; 
				// Snaps an exact crossing to the first endpoint, in order A0, A1, B0, B1, that
				// lies strictly within error. Setting i and j to their limits ends both loops.
				// Example: A (0,0)-(10,0), B (0.05,-1)-(0.05,1) and error 0.1 give crossing
				// (0.05,0), which snaps to (0,0).
				for(int i=0; i<loop_size_i; i++) {
					segment = loop_group.get(i);
					for (int j=0; j<loop_size_j; j++) {
						seg_point = segment.get(j);
						cx = seg_point.getX();
						cy = seg_point.getY();
						dist = Math.sqrt(Math.pow(cx - intersect_x, 2) + Math.pow(cy - intersect_y, 2));
						if(dist < error) {
							intersect_x = cx;
							intersect_y = cy;
							i = loop_size_i;
							j = loop_size_j;
						}
					}
				}
				loop_group.clear();
			} else {
				// With no exact crossing, the first endpoint lying within error of the other
				// segment is returned unchanged, not moved onto that segment; this also catches
				// parallel segments that nearly touch.
				ArrayList<ArrayList<Point>> loop_group = new ArrayList<ArrayList<Point>>();
				
				loop_group.add(verticesA);
				loop_group.add(verticesB);
				int loop_size_i = loop_group.size();
				int loop_size_j = 2;
				ArrayList<Point> l0 = null; 
				ArrayList<Point> l1 = null;
				// Loop every points
				for(int i=0; i<loop_size_i; i++) {
					l0 = loop_group.get(i);
					l1 = loop_group.get((i+1)%2);
					for (int j=0; j<loop_size_j; j++) {
						double distance = this.distanceToSegment(l0.get(j).getX(), l0.get(j).getY(), l0.get(j).getProjection(), l1);
						if (distance < error) {
							intersect_x = l0.get(j).getX();
							intersect_y = l0.get(j).getY();
							i = loop_size_i;
							j = loop_size_j;
						}
					}
				}
				loop_group.clear();
			}
		}

		if(intersect_x != null) {
			return new double[] {
				intersect_x,
				intersect_y
			};
		} else {
			return null;
		}
	}
	
	/**
	 * Stores a clone so later edits to the argument do not reach the cache; null is ignored rather
	 * than clearing, which is what clearBounds does.
	 */
	public void setBounds(Extent extent) {
		if(extent!=null) {
			this._bounds = extent.clone();
		}
	}
	
	/**
	 * The Boolean is unboxed, so null throws NullPointerException.
	 */
	public void setDrawSegments(Boolean draw) {
		this._drawSegments = draw;
	}
	
	public void setDrawSegmentsStyle(GeometrySegmentStyle style) {
		// The six listed constants are every value of the enum, so only null reaches the NONE
		// fallback.
		if(
				style == GeometrySegmentStyle.ALL || 
				style == GeometrySegmentStyle.NONE ||
				style == GeometrySegmentStyle.JOINTS_ONLY || 
				style == GeometrySegmentStyle.BEGIN_END_ONLY ||
				style == GeometrySegmentStyle.BEGIN ||
				style == GeometrySegmentStyle.END
		) {
			this._drawSegmentStyle = style;
		} else {
			this._drawSegmentStyle = GeometrySegmentStyle.NONE;
		}
	}
	
	public void setParent(Collection collection) {
		_parent = collection;
	}
	
	public void setResizable(boolean yes) {
		resizable = yes;
	}
	
	/**
	 * After destroy the id part prints as "null".
	 */
	public String toString() {
		return (this._id + ": " + this.getClass().getSimpleName());
	}

}
