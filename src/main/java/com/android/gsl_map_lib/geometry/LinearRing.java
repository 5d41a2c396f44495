package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class LinearRing
	extends LineString
{
	public LinearRing() {
		super();
		init();
	}
	
	public LinearRing(String projection) {
		super(projection);
		init();
	}
	
	public LinearRing(ArrayList<Geometry> components) {
		super(components);
		init();
	}

	public LinearRing(ArrayList<Geometry> components, String projection) {
		super(components, projection);
		init();
	}
	

	protected void _drawPath( Canvas c, Map map, Paint p, int icon_offset_x, int icon_offset_y, boolean withCache ) {
		_drawPath(c, map, map.getExtent(), p, icon_offset_x, icon_offset_y, withCache);
	}
	protected void _drawPath( Canvas c, Map map, Paint p, Matrix m, boolean withCache ) {
		_drawPath(c, map, map.getExtent(), p, m, withCache);
	}
	/**
	 * With a null canvas this only computes and caches each point's pixel. With a canvas, the
	 * cached pixel is used when present and then cleared.
	 */
	protected void _drawPath( Canvas c, Map map, Extent extent, Paint p, int icon_offset_x,int icon_offset_y, boolean withCache ) {
		Path path = null;
		if (c != null)
			path = new Path(); 
		// _computing stays true only while the component pixels are being read or set.
		_computing = true;
		for (int i=0, size=_components.size();i<size;i++) {
			Point point = (Point)_components.get(i);
			// withCache clears both cached pixels first, so every point is recomputed for this
			// extent.
			if (withCache) {
				point.clearComputedPixel();
				point.clearPixel();
			}
			int[] pxl = point.getPixel();
			// A null canvas always recomputes, so the stored pixel matches the given extent.
			if (pxl == null || c == null) {
				pxl = point.getPixelArray(map, extent);
				point.setPixel(pxl[0], pxl[1]);
			}
			if (path != null) {
				if (i == 0)
					path.moveTo(pxl[0] + icon_offset_x, pxl[1] + icon_offset_y);
				else
					path.lineTo(pxl[0] + icon_offset_x, pxl[1] + icon_offset_y);
			}
			if (c != null)
				point.clearPixel();
		}
		_computing = false;
		
		//Finally
		if (c != null)
			c.drawPath(path, p);
	}
	/**
	 * The path is built in untransformed pixels, and m is applied to the whole path once before
	 * drawing.
	 */
	protected void _drawPath( Canvas c, Map map, Extent extent, Paint p, Matrix m, boolean withCache ) {
		Path path = null;
		if (c != null)
			path = new Path(); 
		_computing = true;
		for (int i=0, size=_components.size();i<size;i++) {
			Point point = (Point)_components.get(i);
			if (withCache) {
				point.clearComputedPixel();
				point.clearPixel();
			}
			int[] pxl = point.getPixel();
			if (pxl == null || c == null) {
				pxl = point.getPixelArray(map, extent);
				point.setPixel(pxl[0], pxl[1]);
			}
			if (path != null) {
				if (i == 0)
					path.moveTo(pxl[0], pxl[1]);
				else
					path.lineTo(pxl[0], pxl[1]);
			}
			if (c != null)
				point.clearPixel();
		}
		
		//Use matrix
		if (path != null)
			path.transform(m);
		
		// Cleared after the transform, unlike the offset variant, which clears it right after the
		// loop.
		_computing = false;
		
		//Finally
		if (c != null)
			c.drawPath(path, p);
	}
	

	/**
	 * The closing point is removed first, so index counts only distinct vertices. A component
	 * equal to that closing point is not added and false is returned. The first component is
	 * appended again either way, so the ring must hold at least one component.
	 */
	public boolean addComponent(Geometry component, int index) {
		boolean b = false;
		//Removes the last point in the ring to keep from duplicating the first point
		if (!component.equals((Point) _components.remove(_components.size() - 1)))
			b = super.addComponent(component, index);
		//Appends the first point again to complete the ring
		super.addComponent((Point) _components.get(0));
		return b;
	}

	public void calculateMaxDiagonal() {
		if (_components != null && _components.size() > 1) {
			Double distance = null;
			int pair1 = -1;
			int pair2 = -1;
			int i, j;
			for(i=0;i<_components.size();i++) {
				Point p1 = ((Point)_components.get(i));
				for(j=0;j<_components.size();j++) {
					if (j != i) {
						double currDistance = p1.distanceTo(((Point)_components.get(j)));
						if (distance == null || distance < currDistance) {
							distance = currDistance;
							pair1 = i;
							pair2 = j;
						}
					}
				}
			}
			
			_maxDiagonal = new int[] {pair1, pair2};
		}
	}
	
	public void calculateMinDiagonal() {
		if (_components != null && _components.size() > 1) {
			Double distance = null;
			int pair1 = -1;
			int pair2 = -1;
			int i, j;
			//the last component of a closed ring repeats the first point
			int n = _components.size();
			// Without this, the zero distance between the first point and its repeat would always
			// be the minimum. The max diagonal needs no such step because that zero pair never
			// wins there.
			if (n > 2 && ((Point)_components.get(0)).equals((Point)_components.get(n - 1)))
				n--;
			for(i=0;i<n;i++) {
				Point p1 = ((Point)_components.get(i));
				for(j=0;j<n;j++) {
					if (j != i) {
						double currDistance = p1.distanceTo(((Point)_components.get(j)));
						if (distance == null || distance > currDistance) {
							distance = currDistance;
							pair1 = i;
							pair2 = j;
						}
					}
				}
			}
			
			_minDiagonal = new int[] {pair1, pair2};
		}
	}
	
	public LinearRing clone() {
		// A null projection is cloned as "EPSG:4326", so the clone never has a null projection.
		return new LinearRing(cloneComponents(_components), _projection != null ? new String(_projection) : "EPSG:4326");
	}
	
	public boolean contains(double x, double y, String projection, double tolerance) {
		return containsPoint(x, y, projection, tolerance);
	}
	
	public boolean contains(Geometry geom) {
		return contains(geom, 0);
	}
	/**
	 * Every vertex must be inside or on the edge. A geometry with no vertices is contained.
	 */
	public boolean contains(Geometry geom, double tolerance) {
		ArrayList<Point> vertices = geom.getVertices(false);
		boolean contains = true;
		for (int i=0, l=vertices.size();contains && i < l;i++) {
			contains = containsPoint(vertices.get(i), tolerance);
		}
		
		return contains;
	}
	
	public boolean containsEdge(Geometry geom) {
		return containsEdge(geom, 0);
	}
	public boolean containsEdge(Geometry geom, double tolerance) {
		return containsEdge(geom, tolerance, true);
	}
	public boolean containsEdge(Geometry geom, double tolerance, boolean searchEdge) {
		ArrayList<Point> vertices = geom.getVertices(false);
		boolean contains = true;
		for (int i=0, l=vertices.size();contains && i < l;i++) {
			int result = containsPointEdge(vertices.get(i), tolerance);
			// With searchEdge, edge hits (2) are accepted as well as inside (1). Without it, only
			// strictly inside points pass.
			contains = (searchEdge && result != 0) || (!searchEdge && result == 1);
		}
		
		return contains;
	}
	public boolean containsEdge(Geometry geom, boolean searchEdge) {
		return containsEdge(geom, 0, searchEdge);
	}
	
	/**
	 * Ray casting: counts crossings of a ray from (x, y) toward larger x with each edge from
	 * component i to i+1, returning true as soon as the point lies within tolerance of an edge. No
	 * edge joins the last component back to the first, so the ring is closed only if its last
	 * component repeats the first.
	 */
	public boolean containsPoint(double x, double y, String projection, double tolerance) {
		int iSize = _components.size();
		
		int lastIndex = iSize - 1;
		int cornerCount = 0;
		//if the coordinates for the point have a different projection than the geometry
		// then change the projection of the point
		if (projection != null && getProjection() != null && !projection.equals(getProjection())) {
			double[] coordinates = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coordinates[0];
			y = coordinates[1];
		}
		
		for (int i=0; i<lastIndex; i++) {
			Point p0 = (Point)_components.get(i);
			double x0 = p0.getX();
			double y0 = p0.getY();
			Point p1 = (Point)_components.get(i+1);
			double x1 = p1.getX();
			double y1 = p1.getY();
			
			// Horizontal edges can only contain the point, never count as a crossing; the
			// intersectX formula below would divide by y0 - y1 = 0 for them.
			if (y0 == y1) {
				//indicate the point is on the edge
				if (y >= (y0 - tolerance) && y <= (y0 + tolerance) && ((x0 <= x1 && x >= (x0 - tolerance) && x <= (x1 + tolerance)) || (x0 >= x1 && x <= (x0 + tolerance) && x >= (x1 - tolerance))))
					return true;
				continue; //go to next segment
			}

			ArrayList<Geometry> points = new ArrayList<Geometry>();
			Point point0 = new Point(x0, y0);
			Point point1 = new Point(x1, y1);
			points.add(point0);
			points.add(point1);
			// The point counts as on the edge only when it is within tolerance of both the edge's
			// x at height y and the segment itself. Example: edge (0,0)-(2,4) at y = 2 gives
			// intersectX = ((0-2)*2 + (2*0 - 0*4)) / (0-4) = 1.
			double dist = distanceToSegment(x, y, getProjection(), x0, y0, getProjection(), x1, y1, getProjection());
			points.clear();
			
			//find the point where y is equivalent to the line's y values
			//y = m(x - x1) + y1
			//y = mx - mx1 + y1
			//y - y1 = mx-mx1
			//y - y1 + mx1 = mx
			//(y - y1 + mx1)/m = x
			double intersectX = ((x0 - x1) * y + (x1 * y0 - x0 * y1)) / (y0 - y1);
			//indicate that the point is on the edge (or very close)
			if ((intersectX+tolerance) >= x && (intersectX-tolerance) <= x && ((y0 < y1 && y >= (y0 - tolerance) && y <= (y1 + tolerance)) || (y0 > y1 && y <= (y0 + tolerance) && y >= (y1 - tolerance))) && dist <= tolerance) {
				return true;
			}
				
			//only count intersections that occur to the right of the point
			if (intersectX <= (x - tolerance))
				continue;
				
			//detect if the ray from point would cross the line
			if ((x0 != x1) && (intersectX <= (Math.min(x0, x1)-tolerance) || intersectX >= (Math.max(x0, x1)+tolerance)))
				continue;
			//increase corner count if downward travel
			if ((y0 < y1 && y >= y0 && y < y1) || (y0 > y1 && y < y0 && y >= y1)) {
				// The y range is half-open, taking the lower endpoint and leaving out the upper
				// one. A vertex at the ray's height then counts once when the ring passes through
				// it, and zero or two times at a peak or a valley, which keeps the parity right.
				cornerCount++;
			}
		}

		//an odd number of crossings means the point is inside
		return (cornerCount % 2 != 0);
	}
	
	public boolean containsPoint(Point point) {
		return containsPoint(point, 0);
	}
	public boolean containsPoint(Point point, double tolerance) {
		double x = point.getX();
		double y = point.getY();
		int iSize = _components.size();
		
		
		int lastIndex = iSize - 1;
		int cornerCount = 0;
		//if the coordinates for the point have a different projection than the geometry
		// then change the projection of the point
		Point transformedPoint = point;
		// Only the query point is reprojected, into the ring's projection; the ring's coordinates
		// are never changed.
		if (point.getProjection() != null && getProjection() != null && !point.getProjection().equals(getProjection())) {
			transformedPoint = point.clone();
			transformedPoint.changeProjection(getProjection());
			x = transformedPoint.getX();
			y = transformedPoint.getY();
		}
		
		for (int i=0; i<lastIndex; i++) {
			Point p0 = (Point)_components.get(i);
			double x0 = p0.getX();
			double y0 = p0.getY();
			Point p1 = (Point)_components.get(i+1);
			double x1 = p1.getX();
			double y1 = p1.getY();
			
			if (y0 == y1) {
				//indicate the point is on the edge
				if (y >= (y0 - tolerance) && y <= (y0 + tolerance) && ((x0 <= x1 && x >= (x0 - tolerance) && x <= (x1 + tolerance)) || (x0 >= x1 && x <= (x0 + tolerance) && x >= (x1 - tolerance))))
					return true;
				continue; //go to next segment
			}
		
			ArrayList<Point> points = new ArrayList<Point>();
			Point point0 = new Point(x0, y0);
			Point point1 = new Point(x1, y1);
			points.add(point0);
			points.add(point1);
			// Uses the reprojected point because the segment coordinates are in the ring's
			// projection.
			double dist = distanceToSegment(transformedPoint, points);
			points.clear();
			
			//find the point where y is equivalent to the line's y values
			//y = m(x - x1) + y1
			//y = mx - mx1 + y1
			//y - y1 = mx-mx1
			//y - y1 + mx1 = mx
			//(y - y1 + mx1)/m = x
			double intersectX = ((x0 - x1) * y + (x1 * y0 - x0 * y1)) / (y0 - y1);
			//indicate that the point is on the edge (or very close)
			if ((intersectX+tolerance) >= x && (intersectX-tolerance) <= x && ((y0 < y1 && y >= (y0 - tolerance) && y <= (y1 + tolerance)) || (y0 > y1 && y <= (y0 + tolerance) && y >= (y1 - tolerance))) && dist <= tolerance) {
				return true;
			}
				
			//only count intersections that occur to the right of the point
			if (intersectX <= (x - tolerance))
				continue;
				
			//detect if the ray from point would cross the line
			if ((x0 != x1) && (intersectX <= (Math.min(x0, x1)-tolerance) || intersectX >= (Math.max(x0, x1)+tolerance)))
				continue;
			//increase corner count if downward travel
			if ((y0 < y1 && y >= y0 && y < y1) || (y0 > y1 && y < y0 && y >= y1)) {
				cornerCount++;
			}
		}

		//an odd number of crossings means the point is inside
		return (cornerCount % 2 != 0);
	}
	
	/*
	 * 0 = point is not on edge or in polygon and not on edge 
	 * 1 = point is in polygon
	 * 2 = point is on edge
	 */
	public int containsPointEdge(double x, double y, String projection) {
		return containsPointEdge(x, y, projection, 0);
	}
	/**
	 * Same test as containsPoint, but an on-edge hit sets cornerCount to -1 and stops the loop
	 * instead of returning at once.
	 */
	public int containsPointEdge(double x, double y, String projection, double tolerance) {
		int iSize = _components.size();
		
		int lastIndex = iSize - 1;
		int cornerCount = 0;
		//if the coordinates for the point have a different projection than the geometry
		// then change the projection of the point
		if (projection != null && getProjection() != null && !projection.equals(getProjection())) {
			double[] coordinates = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coordinates[0];
			y = coordinates[1];
		}
		
		for (int i=0; i<lastIndex; i++) {
			Point p0 = (Point)_components.get(i);
			double x0 = p0.getX();
			double y0 = p0.getY();
			Point p1 = (Point)_components.get(i+1);
			double x1 = p1.getX();
			double y1 = p1.getY();
			
			if (y0 == y1) {
				//indicate the point is on the edge
				if (y >= (y0 - tolerance) && y <= (y0 + tolerance) && ((x0 <= x1 && x >= (x0 - tolerance) && x <= (x1 + tolerance)) || (x0 >= x1 && x <= (x0 + tolerance) && x >= (x1 - tolerance)))) {
					cornerCount = -1;//mark the point as on the edge
					break;
				}
				continue; //go to next segment
			}

			ArrayList<Geometry> points = new ArrayList<Geometry>();
			Point point0 = new Point(x0, y0);
			Point point1 = new Point(x1, y1);
			points.add(point0);
			points.add(point1);
			double dist = distanceToSegment(x, y, getProjection(), x0, y0, getProjection(), x1, y1, getProjection());
			points.clear();
			
			//find the point where y is equivalent to the line's y values
			//y = m(x - x1) + y1
			//y = mx - mx1 + y1
			//y - y1 = mx-mx1
			//y - y1 + mx1 = mx
			//(y - y1 + mx1)/m = x
			double intersectX = ((x0 - x1) * y + (x1 * y0 - x0 * y1)) / (y0 - y1);
			//indicate that the point is on the edge (or very close)
			if ((intersectX+tolerance) >= x && (intersectX-tolerance) <= x && ((y0 < y1 && y >= (y0 - tolerance) && y <= (y1 + tolerance)) || (y0 > y1 && y <= (y0 + tolerance) && y >= (y1 - tolerance))) && dist <= tolerance) {
				cornerCount = -1;//mark the point as on the edge
				break;
			}
				
			//only count intersections that occur to the right of the point
			if (intersectX <= (x - tolerance))
				continue;
				
			//detect if the ray from point would cross the line
			if ((x0 != x1) && (intersectX <= (Math.min(x0, x1)-tolerance) || intersectX >= (Math.max(x0, x1)+tolerance)))
				continue;
			//increase corner count if downward travel
			if ((y0 < y1 && y >= y0 && y < y1) || (y0 > y1 && y < y0 && y >= y1)) {
				cornerCount++;
			}
		}

		// Crossing counts never go below zero, so -1 can only come from an edge hit and has to be
		// checked before the parity.
		if (cornerCount == -1)
			return 2;
		return cornerCount % 2 == 0 ? 0 : 1;
	}
	
	/*
	 * 0 = point is not on edge or in polygon and not on edge 
	 * 1 = point is in polygon
	 * 2 = point is on edge
	 */
	public int containsPointEdge(Point point) {
		return containsPointEdge(point, 0);
	}
	public int containsPointEdge(Point point, double tolerance) {
		double x = point.getX();
		double y = point.getY();
		int iSize = _components.size();
		
		int lastIndex = iSize - 1;
		int cornerCount = 0;
		//if the coordinates for the point have a different projection than the geometry
		// then change the projection of the point
		Point transformedPoint = point;
		if (point.getProjection() != null && getProjection() != null && !point.getProjection().equals(getProjection())) {
			transformedPoint = point.clone();
			transformedPoint.changeProjection(getProjection());
			x = transformedPoint.getX();
			y = transformedPoint.getY();
		}
		
		for (int i=0; i<lastIndex; i++) {
			Point p0 = (Point)_components.get(i);
			double x0 = p0.getX();
			double y0 = p0.getY();
			Point p1 = (Point)_components.get(i+1);
			double x1 = p1.getX();
			double y1 = p1.getY();
			
			if (y0 == y1) {
				//indicate the point is on the edge
				if (y >= (y0 - tolerance) && y <= (y0 + tolerance) && ((x0 <= x1 && x >= (x0 - tolerance) && x <= (x1 + tolerance)) || (x0 >= x1 && x <= (x0 + tolerance) && x >= (x1 - tolerance)))) {
					cornerCount = -1;//mark the point as on the edge
					break;
				}
				continue; //go to next segment
			}
		
			ArrayList<Point> points = new ArrayList<Point>();
			Point point0 = new Point(x0, y0);
			Point point1 = new Point(x1, y1);
			points.add(point0);
			points.add(point1);
			double dist = distanceToSegment(transformedPoint, points);
			points.clear();
			
			//find the point where y is equivalent to the line's y values
			//y = m(x - x1) + y1
			//y = mx - mx1 + y1
			//y - y1 = mx-mx1
			//y - y1 + mx1 = mx
			//(y - y1 + mx1)/m = x
			double intersectX = ((x0 - x1) * y + (x1 * y0 - x0 * y1)) / (y0 - y1);
			//indicate that the point is on the edge (or very close)
			if ((intersectX+tolerance) >= x && (intersectX-tolerance) <= x && ((y0 < y1 && y >= (y0 - tolerance) && y <= (y1 + tolerance)) || (y0 > y1 && y <= (y0 + tolerance) && y >= (y1 - tolerance))) && dist <= tolerance) {
				cornerCount = -1;//mark the point as on the edge
				break;
			}
				
			//only count intersections that occur to the right of the point
			if (intersectX <= (x - tolerance))
				continue;
				
			//detect if the ray from point would cross the line
			if ((x0 != x1) && (intersectX <= (Math.min(x0, x1)-tolerance) || intersectX >= (Math.max(x0, x1)+tolerance)))
				continue;
			//increase corner count if downward travel
			if ((y0 < y1 && y >= y0 && y < y1) || (y0 > y1 && y < y0 && y >= y1)) {
				cornerCount++;
			}
		}

		if (cornerCount == -1)
			return 2;
		return cornerCount % 2 == 0 ? 0 : 1;
	}

	public void draw( Canvas c, Map map, Extent extent, Paint p ) {
		_drawPath(c, map, extent, p, 0, 0);
	}
	public void draw( Canvas c, Map map, Extent extent, Paint p, int icon_offset_x,int icon_offset_y, boolean withCache ) {
		_drawPath(c, map, extent, p, icon_offset_x, icon_offset_y, withCache);
	}
	public void draw( Canvas c, Map map, Extent extent, Paint p, Matrix m, boolean withCache ) {
		_drawPath(c, map, extent, p, m, withCache);
	}
	//The marker is ignored; only the ring's path is drawn
	public void draw( Canvas c, Map map, Extent extent, Paint p, Marker marker ) {
		_drawPath(c, map, extent, p, 0, 0);
	}
	public void draw( Canvas c, Map map, Extent extent, Paint p, Marker marker, int icon_offset_x,int icon_offset_y, boolean withCache ) {
		_drawPath(c, map, extent, p, icon_offset_x, icon_offset_y, withCache);
	}
	public void draw( Canvas c, Map map, Extent extent, Paint p, Marker marker, Matrix m, boolean withCache ) {
		_drawPath(c, map, extent, p, m, withCache);
	}
	
	/**
	 * Trapezoid sum over consecutive components, which needs the closing point to be last.
	 * Negating it makes clockwise rings positive: the counter-clockwise square
	 * (0,0),(1,0),(1,1),(0,1),(0,0) sums to 2, which gives -1.
	 */
	public double getArea() {
		double area = 0;
		if (_components != null && _components.size() > 2) {
			for (int i=0,j=_components.size()-1;i<j;i++) {
				Point p = (Point)_components.get(i);
				Point pNext = (Point)_components.get(i+1);
				area += (p.getX() + pNext.getX())*(pNext.getY() - p.getY());
			}
			area = -area / 2;
		}
		return area;
	}
	
	/**
	 * Uses the standard polygon centroid sums. For the square above Cx = Cy = 3, the area is 1
	 * after negation, so the centroid is (3/6, 3/6) = (0.5, 0.5). A zero area divides by zero and
	 * gives non-finite coordinates.
	 */
	public Point getCentroid() {
		if (_components == null || _components.size() <= 2)
			return null;
		
		double Cx = 0;
		double Cy = 0;
		
		for (int i=0,j=_components.size()-1;i<j;i++) {
			Point p = (Point)_components.get(i);
			Point pNext = (Point)_components.get(i+1);
			
			Cx += (p.getX() + pNext.getX())*(p.getX()*pNext.getY() - pNext.getX()*p.getY());
			Cy += (p.getY() + pNext.getY())*(p.getX()*pNext.getY() - pNext.getX()*p.getY());
		}
		// getArea's sign is flipped back so that the sign of the sums and of the area match.
		double area = getArea() * -1;
		double six = 6;
		Cx = Cx / (six*area);
		Cy = Cy / (six*area);
		
		// The first vertex's projection takes priority over the ring's own projection.
		if (((Point)_components.get(0)).getProjection() != null) {
			return new Point(Cx, Cy, ((Point)_components.get(0)).getProjection());
		} else if (getProjection() != null) {
			return new Point(Cx, Cy, getProjection());
		} else {
			return new Point(Cx, Cy);
		}
	}
	
	public double[] getCentroidArray() {
		if (_components == null || _components.size() <= 2)
			return null;
		
		double Cx = 0;
		double Cy = 0;
		
		for (int i=0,j=_components.size()-1;i<j;i++) {
			Point p = (Point)_components.get(i);
			Point pNext = (Point)_components.get(i+1);
			
			Cx += (p.getX() + pNext.getX())*(p.getX()*pNext.getY() - pNext.getX()*p.getY());
			Cy += (p.getY() + pNext.getY())*(p.getX()*pNext.getY() - pNext.getX()*p.getY());
		}
		double area = getArea() * -1;
		double six = 6;
		Cx = Cx / (six*area);
		Cy = Cy / (six*area);
		
		return new double[] {Cx, Cy};
	}

	/**
	 * true returns an empty list. null or false returns a shallow copy of the components, closing
	 * point included.
	 */
	public ArrayList<Point> getVertices(Boolean nodes) {
		if (nodes != null) {
			if (nodes) {
				return new ArrayList<Point>();
			}
		}
		return (ArrayList<Point>)_components.clone();
	}

	/**
	 * Runs after the superclass constructors, so the diagonals reflect the initial components.
	 * Later changes to the components do not recompute them here.
	 */
	protected void init() {
		resizable = true;
		
		calculateMaxDiagonal();
		calculateMinDiagonal();
	}

	public boolean intersects(double x, double y, String projection, double tolerance) {
		return containsPoint(x, y, projection, tolerance);
	}
	
	/**
	 * Rectangles and plain line strings decide through their own intersects. Rings use the
	 * superclass test. Any other non-point geometry is cast to Collection and checked component by
	 * component.
	 */
	public boolean intersects(Geometry geom, double tolerance) {
		if (!(geom instanceof Rectangle)) {
			if (geom instanceof Point) {
				return containsPoint((Point)geom, tolerance);
			}
			if (geom instanceof LinearRing) {
				return super.intersects(geom, tolerance);
			}
			if (!(geom instanceof LineString)) {
				//Any other geometry is handled as a collection of components
				Collection col = (Collection)geom;
				for (int i=0, l = col._components.size();i<l;i++) {
					if (col._components.get(i).intersects(this, tolerance))
						return true;
				}
				return false;
			}
		}

		return geom.intersects(this, tolerance);
	}
	
	public void move(double offsetX, double offsetY) {
		// The last component is skipped, as in rotate and resize. The closing point that
		// addComponent and removeComponent append is the first Point object itself, so it moves
		// with it.
		for (int i=0, l=_components.size()-1;i<l;i++) {
			Geometry geom = _components.get(i);
			geom.move(offsetX, offsetY);
		}
	}

	//Override to keep from duplicating the first point
	public void removeComponent(Geometry geom) {
		// More than 4 means at least three distinct vertices after removal plus the closing point.
		// Smaller rings are left unchanged, with no signal.
		if (_components.size() > 4) {
			_components.remove(_components.size() - 1);
			super.removeComponent(geom);
			super.addComponent((Point) _components.get(0));
		}
	}

	public LinearRing resize(double scale, Point origin, Double snapDistance) {
		//For-loop stops before the last component,
		//  which repeats the first point
		for (int i=0, l=_components.size()-1;i<l;i++) {
			_components.get(i).resize(scale, origin, snapDistance);
		}
		return this;
	}

	public void rotate(double angle, Point origin) {
		//For-loop stops before the last component to avoid counting the first and last point twice
		for (int i=0, l=_components.size()-1;i<l;i++) {
			_components.get(i).rotate(angle, origin);
		}
	}

}
