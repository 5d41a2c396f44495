package com.android.gsl_map_lib;

import com.android.gsl_map_lib.geometry.Point;

/**
 * Axis-aligned bounding box (minX, minY, maxX, maxY) in a projection (an EPSG code). It is mutable: the map keeps
 * one instance and updates it in place, so callers that keep a snapshot clone it.
 */
public class Extent {
	private double _minX;
	private double _minY;
	private double _maxX;
	private double _maxY;
	private String _projection = "EPSG:4326";

	public Extent(double minX, double minY, double maxX, double maxY) {
		setValues(minX, minY, maxX, maxY, "EPSG:4326");
	}

	public Extent(double minX, double minY, double maxX, double maxY, String projection) {
		setValues(minX, minY, maxX, maxY, projection);
	}

	@Override
	public Extent clone() {
		return new Extent(_minX, _minY, _maxX, _maxY, _projection);
	}

	public double getMinX() {
		return _minX;
	}

	public double getMinY() {
		return _minY;
	}

	public double getMaxX() {
		return _maxX;
	}

	public double getMaxY() {
		return _maxY;
	}

	public double getWidth() {
		return _maxX - _minX;
	}

	public double getHeight() {
		return _maxY - _minY;
	}

	public void setMinX(double minX) {
		_minX = minX;
	}

	public void setMinY(double minY) {
		_minY = minY;
	}

	public void setMaxX(double maxX) {
		_maxX = maxX;
	}

	public void setMaxY(double maxY) {
		_maxY = maxY;
	}

	public void setValues(double minX, double minY, double maxX, double maxY, String projection) {
		_minX = minX;
		_minY = minY;
		_maxX = maxX;
		_maxY = maxY;
		_projection = projection;
	}

	public String getProjection() {
		return _projection;
	}

	public Coordinates getCenter() {
		return new Coordinates((_minX + _maxX) / 2, (_minY + _maxY) / 2, _projection);
	}

	public double[] getCenterArray() {
		return new double[] { (_minX + _maxX) / 2, (_minY + _maxY) / 2 };
	}

	/**
	 * Reprojects the box in place: the four corners are transformed and the new box is their envelope.
	 * On a failed transformation the values are kept, as Coordinates does.
	 */
	public void changeProjection(String projection) {
		if (projection == null || (_projection != null && _projection.compareTo(projection) == 0)) {
			return;
		}
		double[][] corners = { { _minX, _minY }, { _minX, _maxY }, { _maxX, _minY }, { _maxX, _maxY } };
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] c : corners) {
			Coordinates p = new Coordinates(c[0], c[1], _projection);
			p.changeProjection(projection);
			if (p.getProjection() == null || p.getProjection().compareTo(projection) != 0) {
				return;
			}
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
		}
		setValues(minX, minY, maxX, maxY, projection);
	}

	/** Copy of e in this extent's projection (e itself when they already agree). */
	private Extent _inMyProjection(Extent e) {
		if (e.getProjection() == null || _projection == null || e.getProjection().compareTo(_projection) == 0) {
			return e;
		}
		Extent copy = e.clone();
		copy.changeProjection(_projection);
		return copy;
	}

	public boolean contains(Extent e) {
		return contains(e, false);
	}

	/** Full containment (edges inclusive), or any overlap when partial is true. */
	public boolean contains(Extent e, boolean partial) {
		if (e == null) {
			return false;
		}
		Extent b = _inMyProjection(e);
		return contains(_minX, _minY, _maxX, _maxY, null, b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY(), null, partial);
	}

	public boolean contains(double minX, double minY, double maxX, double maxY, String projection, boolean partial) {
		return contains(new Extent(minX, minY, maxX, maxY, projection == null ? _projection : projection), partial);
	}

	public boolean contains(Coordinates c) {
		return c != null && contains(c.getX(), c.getY(), c.getProjection());
	}

	public boolean contains(double x, double y) {
		return x >= _minX && x <= _maxX && y >= _minY && y <= _maxY;
	}

	public boolean contains(double x, double y, String projection) {
		return contains(_minX, _minY, _maxX, _maxY, _projection, x, y, projection);
	}

	public boolean contains(Geometry g) {
		return g != null && g.getBounds() != null && contains(g.getBounds());
	}

	public boolean intersects(Extent e) {
		return contains(e, true);
	}

	/** The geometry itself (not only its bounding box) touches the box. */
	public boolean intersects(Geometry g) {
		if (g == null || !intersects(g.getBounds())) {
			return false;
		}
		if (g instanceof Point) {
			return contains(((Point) g).getX(), ((Point) g).getY(), g.getProjection());
		}
		if (contains(g.getBounds())) {
			return true;
		}
		Extent e = this;
		if (g.getProjection() != null && _projection != null && g.getProjection().compareTo(_projection) != 0) {
			e = clone();
			e.changeProjection(g.getProjection());
		}
		return g.intersects(e);
	}

	/** Point (x, y) in the box A; null projections mean no reprojection. */
	public static boolean contains(double aMinX, double aMinY, double aMaxX, double aMaxY, String aProj, double x,
			double y, String pProj) {
		if (aProj != null && pProj != null && aProj.compareTo(pProj) != 0) {
			double[] pt = Coordinates.changeProjection(x, y, pProj, aProj);
			x = pt[0];
			y = pt[1];
		}
		return x >= aMinX && x <= aMaxX && y >= aMinY && y <= aMaxY;
	}

	/** Box A fully contains box B (B reprojected to A's projection). */
	public static boolean contains(double aMinX, double aMinY, double aMaxX, double aMaxY, String aProj, double bMinX,
			double bMinY, double bMaxX, double bMaxY, String bProj) {
		return contains(aMinX, aMinY, aMaxX, aMaxY, aProj, bMinX, bMinY, bMaxX, bMaxY, bProj, false);
	}

	/** Box A contains box B, or overlaps it when partial is true (edges inclusive). */
	public static boolean contains(double aMinX, double aMinY, double aMaxX, double aMaxY, String aProj, double bMinX,
			double bMinY, double bMaxX, double bMaxY, String bProj, boolean partial) {
		if (aProj != null && bProj != null && aProj.compareTo(bProj) != 0) {
			Extent b = new Extent(bMinX, bMinY, bMaxX, bMaxY, bProj);
			b.changeProjection(aProj);
			bMinX = b.getMinX();
			bMinY = b.getMinY();
			bMaxX = b.getMaxX();
			bMaxY = b.getMaxY();
		}
		if (partial) {
			return bMinX <= aMaxX && bMaxX >= aMinX && bMinY <= aMaxY && bMaxY >= aMinY;
		}
		return bMinX >= aMinX && bMaxX <= aMaxX && bMinY >= aMinY && bMaxY <= aMaxY;
	}

	@Override
	public String toString() {
		return "Extent: (" + _minX + ", " + _minY + ", " + _maxX + ", " + _maxY + ") " + _projection;
	}
}
