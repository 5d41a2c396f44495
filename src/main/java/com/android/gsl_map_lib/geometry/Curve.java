/*
 * Represents a polyline held as an ordered list of Point components, and supplies its drawing,
 * length, middle point, containment and nearest-point queries. Drawing follows one of two routes.
 * Normally one Path runs through all vertices; when _drawSegments is set, a separate line joins
 * each pair of consecutive vertices, and _drawSegmentStyle picks which vertices are also drawn as
 * points. Both routes turn each vertex into a screen pixel, store it on the Point with setPixel
 * and clear it after drawing, and a null Canvas makes them only compute and store pixels.
 * Containment first rejects coordinates outside the bounds grown by the tolerance, then compares
 * the distance to the curve with that tolerance.
 */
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
import java.util.Collections;
import java.util.Comparator;

/**
 * Implementation of a basic object for dealing with lines(a.k.a. "Curves")
 */
public class Curve extends MultiPoint {

    /**
     * Lazily built cache of the curve's segments. Each entry holds two points with the smaller x
     * first, and the list is sorted by that first x; getSortedSegments fills it, clearBounds
     * empties it and destroy sets it to null.
     */
    ArrayList<ArrayList<Point>> _sortedSegments;

    public Curve() {
        super();
        init();
    }

    public Curve(String projection) {
        super(projection);
        init();
    }

    /**
     * The segment flag is set before init runs; init sets only resizable and _lineType, so it
     * leaves this choice in place.
     */
    public Curve(String projection, boolean drawSegments) {
        super(projection);
        _drawSegments = drawSegments;
        init();
    }

    public Curve(ArrayList<Geometry> components) {
        super(components);
        init();
    }

    public Curve(ArrayList<Geometry> components, String projection) {
        super(components, projection);
        init();
    }

    public Curve(ArrayList<Geometry> components, String projection, boolean drawSegments) {
        super(components, projection);
        _drawSegments = drawSegments;
        init();
    }

    /**
     * Full constructor, also used by clone so that a copy keeps the same projection, segment mode
     * and segment style.
     */
    public Curve(ArrayList<Geometry> components, String projection, boolean drawSegments, GeometrySegmentStyle drawSegmentStyle) {
        super(components, projection);
        _drawSegments = drawSegments;
        _drawSegmentStyle = drawSegmentStyle;
        init();
    }

    public Curve(ArrayList<Geometry> components, boolean drawSegments) {
        super(components);
        _drawSegments = drawSegments;
        init();
    }

    public Curve(boolean drawSegments) {
        super();
        _drawSegments = drawSegments;
        init();
    }

    /**
     * Uses the map's current extent as the reference extent, then delegates to the full offset
     * overload.
     */
    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, int screenOffsetX, int screenOffsetY, boolean force) {
        _drawLine(dc, component1, component2, pp, map, map.getExtent(), screenOffsetX, screenOffsetY, force);
    }

    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, Matrix matrix, boolean force) {
        _drawLine(dc, component1, component2, pp, map, map.getExtent(), matrix, force);
    }

    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, Extent ee, int screenOffsetX, int screenOffsetY) {
        _drawLine(dc, component1, component2, pp, map, ee, screenOffsetX, screenOffsetY, false);
    }

    /**
     * Draws one straight line between two vertices in pixel space, shifted by the screen offset;
     * with a null Canvas it only computes and stores the two pixels.
     */
    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, Extent ee, int screenOffsetX, int screenOffsetY, boolean force) {

        // Forcing drops both the computed and the stored pixel of each endpoint, so the pixels are
        // worked out again from map and extent rather than reused.
        if (force) {
            component1.clearComputedPixel();
            component2.clearComputedPixel();
            component1.clearPixel();
            component2.clearPixel();
        }

        int[] pixel_i = component1.getPixel();
        int[] pixel_ii = component2.getPixel();

        // Recomputes both endpoints when either stored pixel is missing, and always recomputes
        // when there is no Canvas; the null-Canvas case is a pass that fills the pixel cache
        // without drawing.
        if (pixel_i == null || pixel_ii == null || dc == null) {
            _computing = true;
            pixel_i = component1.getPixelArray(map, ee);
            // The offset is added only when the pixel is computed, so a pixel already stored by an
            // earlier pass is used as is and gets no second offset.
            pixel_i[0] = pixel_i[0] + screenOffsetX;
            pixel_i[1] = pixel_i[1] + screenOffsetY;
            component1.setPixel(pixel_i[0], pixel_i[1]);
            pixel_ii = component2.getPixelArray(map, ee);

            pixel_ii[0] = pixel_ii[0] + screenOffsetX;
            pixel_ii[1] = pixel_ii[1] + screenOffsetY;
            component2.setPixel(pixel_ii[0], pixel_ii[1]);
            _computing = false;
        }
        if (dc != null) {
            if (!_computing) {
                dc.drawLine(pixel_i[0], pixel_i[1], pixel_ii[0], pixel_ii[1], pp);
                // Stored pixels are cleared once the line is drawn, so the next draw computes them
                // again.
                component1.clearPixel();
                component2.clearPixel();
            }
        }
    }

    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, Extent ee, Matrix matrix) {
        _drawLine(dc, component1, component2, pp, map, ee, matrix, false);
    }

    /**
     * Same as the offset overload, except that the two map pixels pass through the Android Matrix
     * instead of being shifted. The boolean is the force flag.
     */
    protected void _drawLine(Canvas dc, Point component1, Point component2, Paint pp, Map map, Extent ee, Matrix matrix, boolean force) {

        if (force) {
            component1.clearComputedPixel();
            component2.clearComputedPixel();
            component1.clearPixel();
            component2.clearPixel();
        }

        int[] pixel_i = component1.getPixel();
        int[] pixel_ii = component2.getPixel();

        if (pixel_i == null || pixel_ii == null || dc == null) {
            _computing = true;
            pixel_i = component1.getPixelArray(map, ee);
            pixel_ii = component2.getPixelArray(map, ee);
            float[] ff = new float[4];
            // Both endpoints are mapped in one mapPoints call, packed as x1,y1,x2,y2. For example,
            // a translate of (5,-5) turns pixel (10,20) into (15,15); the results are rounded back
            // to ints.
            matrix.mapPoints(ff, new float[]{pixel_i[0], pixel_i[1], pixel_ii[0], pixel_ii[1]});
            pixel_i[0] = Math.round(ff[0]);
            pixel_i[1] = Math.round(ff[1]);
            component1.setPixel(pixel_i[0], pixel_i[1]);
            pixel_ii[0] = Math.round(ff[2]);
            pixel_ii[1] = Math.round(ff[3]);
            component2.setPixel(pixel_ii[0], pixel_ii[1]);
            _computing = false;
        }
        if (dc != null) {
            if (!_computing) {
                dc.drawLine(pixel_i[0], pixel_i[1], pixel_ii[0], pixel_ii[1], pp);
                component1.clearPixel();
                component2.clearPixel();
            }
        }
    }

    protected void _drawPath(Canvas dc, Map map, Paint pp, int screenOffsetX, int screenOffsetY, boolean force) {
        _drawPath(dc, map, map.getExtent(), pp, screenOffsetX, screenOffsetY, force);
    }

    protected void _drawPath(Canvas dc, Map map, Paint pp, Matrix matrix, boolean force) {
        _drawPath(dc, map, map.getExtent(), pp, matrix, force);
    }

    protected void _drawPath(Canvas dc, Map map, Extent ee, Paint pp, int screenOffsetX, int screenOffsetY) {
        _drawPath(dc, map, ee, pp, screenOffsetX, screenOffsetY, false);
    }

    /**
     * Draws all vertices as one Path: it moves to the first pixel and adds a line to each
     * following one. With a null Canvas no Path is created, and the loop only computes and stores
     * each vertex pixel.
     */
    protected void _drawPath(Canvas dc, Map map, Extent ee, Paint pp, int screenOffsetX, int screenOffsetY, boolean force) {
        Path path = null;
        if (dc != null) {
            path = new Path();
        }

        _computing = true;
        int size = _components.size();

        for (int i = 0; i < size; ++i) {
            Point pp_i = (Point) _components.get(i);
            if (force) {
                pp_i.clearComputedPixel();
                pp_i.clearPixel();
            }
            // The stored pixel is reused when present; the offset is applied only to the Path
            // coordinates, never to the stored value.
            int[] pixel = pp_i.getPixel();

            if (pixel == null || dc == null) {
                pixel = pp_i.getPixelArray(map, ee);
                pp_i.setPixel(pixel[0], pixel[1]);
            }
            if (path != null) {
                // The first vertex starts the Path with moveTo. Each later vertex extends it with
                // lineTo, so a curve with one component gives a Path with no line segment.
                if (i == 0) {
                    path.moveTo(pixel[0] + screenOffsetX, pixel[1] + screenOffsetY);
                } else {
                    path.lineTo(pixel[0] + screenOffsetX, pixel[1] + screenOffsetY);
                }
            }
            if (dc != null) {
                pp_i.clearPixel();
            }
        }
        _computing = false;
        if (dc != null) {
            dc.drawPath(path, pp);
        }
    }

    protected void _drawPath(Canvas dc, Map map, Extent ee, Paint pp, Matrix matrix) {
        _drawPath(dc, map, ee, pp, matrix, false);
    }

    /**
     * Builds the Path in untransformed map pixels and applies the matrix to the whole Path once,
     * just before drawing.
     */
    protected void _drawPath(Canvas dc, Map map, Extent ee, Paint pp, Matrix matrix, boolean force) {
        Path path = null;
        if (dc != null) {
            path = new Path();
        }

        _computing = false;
        int size = _components.size();
        for (int i = 0; i < size; ++i) {
            Point pp_i = (Point) _components.get(i);
            if (force) {
                pp_i.clearComputedPixel();
                pp_i.clearPixel();
            }
            int[] pixel = pp_i.getPixel();

            if (pixel == null || dc == null) {
                pixel = pp_i.getPixelArray(map, ee);
                pp_i.setPixel(pixel[0], pixel[1]);
            }
            if (path != null) {
                if (i == 0) {
                    path.moveTo(pixel[0], pixel[1]);
                } else {
                    path.lineTo(pixel[0], pixel[1]);
                }
            }
            if (dc != null) {
                pp_i.clearPixel();
            }
        }
        _computing = false;
        if (dc != null) {
            // The transform is applied here rather than per vertex, so the stored pixels stay in
            // untransformed map-pixel space.
            path.transform(matrix);
            dc.drawPath(path, pp);
        }
    }

    /*
     * This is to force the recalculation of everything related to the geometry.
     */
    @Override
    public void clearBounds() {
        // Emptying the segment cache makes the next getSortedSegments call rebuild it from the
        // current components.
        if (_sortedSegments != null) {
            if (!_sortedSegments.isEmpty()) {
                _sortedSegments.clear();
            }
        }
        super.clearBounds();
    }

    @Override
    public Curve clone() {
        // Copies the components and keeps the segment flag and style. A null projection is
        // replaced by "EPSG:4326" in the copy.
        return new Curve(this.cloneComponents(_components), _projection != null ? new String(_projection) : "EPSG:4326", _drawSegments, _drawSegmentStyle);
    }

    @Override
    public boolean contains(double tX, double tY, String pProjection, double tolerance) {
        return containsPoint(tX, tY, pProjection, tolerance);
    }

    /**
     * Tests if the supplied geometry is contained in this geometry. In all cases the "geom"
     * object must be equivalent to a Point object, in order to be considered contained
     * @param geom
     * @return
     */
    @Override
    public boolean contains(Geometry geom) {
        // Only an object whose runtime class is named exactly "Point" qualifies; any other
        // geometry, including a class that extends Point under a different name, returns false.
        if (geom.getClass().getSimpleName().compareTo("Point") == 0) {
            Point tP = (Point) geom;
            if (geom.getProjection() != null && this.getProjection() != null) {
                if (!geom.getProjection().equals(this.getProjection())) {
                    // When both projections are known and differ, a clone is reprojected and
                    // tested, not the argument itself.
                    tP = (Point) geom.clone();
                    tP.changeProjection(this.getProjection());
                }
            }
            // Tolerance zero means the point must lie within distance 0 of the curve.
            return containsPoint(tP, 0);
        }
        return false;
    }

    @Override
    public boolean contains(Geometry geom, double tolerance) {
        // Same test as the single-argument overload, with the caller's tolerance passed to
        // containsPoint.
        if (geom.getClass().getSimpleName().compareTo("Point") == 0) {
            Point tP = (Point) geom;
            if (geom.getProjection() != null && this.getProjection() != null) {
                if (!geom.getProjection().equals(this.getProjection())) {
                    tP = (Point) geom.clone();
                    tP.changeProjection(this.getProjection());
                }
            }
            return containsPoint(tP, tolerance);
        }
        return false;
    }

    /**
     * Tests if a geometry made of a coordinate pair (x, y) is contained in this geometry
     * @param tX
     * @param tY
     * @return
     */
    public boolean containsPoint(double tX, double tY) {
        return containsPoint(tX, tY, getProjection(), 0);
    }

    public boolean containsPoint(double tX, double tY, String pProjection) {
        return containsPoint(tX, tY, pProjection, 0);
    }

    /**
     * The bounds are widened by the tolerance on every side. For bounds 0..10 in x and y with
     * tolerance 1, the test box is -1..11. This lets points far from the curve be rejected before
     * the distance is computed.
     */
    public boolean containsPoint(double tX, double tY, String pProjection, double tolerance) {

        Extent extent = getBounds().clone();
        extent.setMinX(extent.getMinX() - tolerance);
        extent.setMinY(extent.getMinY() - tolerance);
        extent.setMaxX(extent.getMaxX() + tolerance);
        extent.setMaxY(extent.getMaxY() + tolerance);
        double[] coords;
        // The coordinates are converted into this curve's projection only when both projections
        // are non-null and differ. Otherwise they are taken to be in this projection already.
        if (pProjection != null && getProjection() != null) {
            if (!pProjection.equals(getProjection())) {
                coords = Coordinates.changeProjection(tX, tY, pProjection, getProjection());
                tX = coords[0];
                tY = coords[1];
                if (!extent.contains(tX, tY)) {
                    return false;
                } else {
                    if (distanceTo(tX, tY, getProjection()) <= tolerance) {
                        return true;
                    }
                }
            } else {
                if (!extent.contains(tX, tY)) {
                    return false;
                } else {
                    if (distanceTo(tX, tY, pProjection) <= tolerance) {
                        return true;
                    }
                }
            }
        } else {
            // With either projection null, the distance is computed using the projection string as
            // passed in, which may be null.
            if (!extent.contains(tX, tY)) {
                return false;
            } else {
                if (distanceTo(tX, tY, pProjection) <= tolerance) {
                    return true;
                }
            }
        }
        // Reached when the point lies inside the widened box but farther from the curve than the
        // tolerance.
        return false;
    }

    /**
     * Tests if the supplied Point is contained in this this geometry. In all cases the "point"
     * object must be equivalent to a Point object, in order to be considered contained
     * @return
     */
    public boolean containsPoint(Point tP) {
        // Reprojects a clone when the projections differ, then runs the zero-tolerance test; both
        // branches end in the same call, with or without the converted copy.
        Point pp = tP;

        if (tP.getProjection() != null && this.getProjection() != null) {
            if (!tP.getProjection().equals(this.getProjection())) {
                pp = tP.clone();
                pp.changeProjection(getProjection());
                return containsPoint(pp, 0);
            }
        }
        return containsPoint(pp, 0);
    }

    /**
     * Tests if the supplied Point is contained in this this geometry. In all cases the "point"
     * object must be equivalent to a Point object, in order to be considered contained
     * @return
     */
    public boolean containsPoint(Point tP, double tolerance) {
        // Same two-stage test as the coordinate overload: a box check against the bounds grown by
        // the tolerance, then the distance to the curve compared with the tolerance. A null point
        // gives false.
        boolean result = false;
        if (tP != null) {
            Extent extent = getBounds().clone();
            extent.setMinX(extent.getMinX() - tolerance);
            extent.setMinY(extent.getMinY() - tolerance);
            extent.setMaxX(extent.getMaxX() + tolerance);
            extent.setMaxY(extent.getMaxY() + tolerance);
            if (tP.getProjection() != null && this.getProjection() != null) {
                if (!tP.getProjection().equals(getProjection())) {
                    Point pp = tP.clone();
                    pp.changeProjection(getProjection());
                    // The reprojected copy, not tP, is checked against the box and the distance.
                    if (!extent.contains(pp)) {
                        result = false;
                    } else {
                        if (distanceTo(pp) <= tolerance) {
                            result = true;
                        }
                    }
                } else {
                    if (!extent.contains(tP)) {
                        result = false;
                    } else {
                        if (distanceTo(tP) <= tolerance) {
                            result = true;
                        }
                    }
                }
            } else {
                if (!extent.contains(tP)) {
                    result = false;
                } else {
                    if (distanceTo(tP) <= tolerance) {
                        result = true;
                    }
                }
            }
        } else {
            return false;
        }
        return result;
    }

    /*
     * Releases the cached sorted segments and destroys the geometry.
     * After destroy has been called on a geometry, it must never be used again.
     */
    @Override
    public void destroy() {
        // The cache is emptied and then set to null before the inherited teardown runs.
        if (_sortedSegments != null) {
            _sortedSegments.clear();
        }
        _sortedSegments = null;
        super.destroy();
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                // The style chooses which vertices are drawn: ALL draws every vertex, JOINTS_ONLY
                // the inner ones (indices 1 and 2 of four), BEGIN the first, END the last, and
                // BEGIN_END_ONLY both ends. With a single vertex, index 0 counts as both first and
                // last.
                if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
                        (i != 0 && i != size - 1 && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
                        (i == 0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
                        (i == size - 1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
                        ) {
                    _components.get(i).draw(dc, map, ee, pp);
                }
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);
                    Point p2 = (Point) _components.get(i + 1);
                    _drawLine(dc, p1, p2, pp, map, ee, 0, 0);
                }
            }
        } else {
            // In this overload, path mode draws only the Path and no vertex points.
            _drawPath(dc, map, ee, pp, 0, 0);
        }
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp, int screenOffsetX, int screenOffsetY, boolean force) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
                        (i != 0 && i != size - 1 && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
                        (i == 0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
                        (i == size - 1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
                        ) {
                    _components.get(i).draw(dc, map, ee, pp, screenOffsetX, screenOffsetY, force);
                }
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);
                    Point p2 = (Point) _components.get(i + 1);
                    _drawLine(dc, p1, p2, pp, map, ee, screenOffsetX, screenOffsetY, force);
                }
            }
        } else {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                // Same vertex selection as the segment branch, applied before the single Path is
                // drawn.
                if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
                        (i != 0 && i != size - 1 && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
                        (i == 0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
                        (i == size - 1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
                        ) {
                    _components.get(i).draw(dc, map, ee, pp, screenOffsetX, screenOffsetY, force);
                }
            }
            _drawPath(dc, map, ee, pp, screenOffsetX, screenOffsetY, force);
        }
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp, Matrix matrix, boolean ctm) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
                        (i != 0 && i != size - 1 && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
                        (i == 0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
                        (i == size - 1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
                        ) {
                    _components.get(i).draw(dc, map, ee, pp, matrix, ctm);
                }
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);
                    Point p2 = (Point) _components.get(i + 1);
                    _drawLine(dc, p1, p2, pp, map, ee, matrix, ctm);
                }
            }
        } else {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                if (_drawSegmentStyle == GeometrySegmentStyle.ALL ||
                        (i != 0 && i != size - 1 && _drawSegmentStyle == GeometrySegmentStyle.JOINTS_ONLY) ||
                        (i == 0 && (_drawSegmentStyle == GeometrySegmentStyle.BEGIN || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)) ||
                        (i == size - 1 && (_drawSegmentStyle == GeometrySegmentStyle.END || _drawSegmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
                        ) {
                    _components.get(i).draw(dc, map, ee, pp, matrix, ctm);
                }
            }
            _drawPath(dc, map, ee, pp, matrix, ctm);
        }
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp, Marker marker) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker);
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);
                    Point p2 = (Point) _components.get(i + 1);
                    Paint ppDraw = pp;
                    _drawLine(dc, p1, p2, ppDraw, map, ee, 0, 0);
                }
            }
        } else {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker);
            }
            _drawPath(dc, map, ee, pp, 0, 0);
        }
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp, Marker marker, int screenOffsetX, int screenOffsetY, boolean force) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker, screenOffsetX, screenOffsetY, force);
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);
                    Point p2 = (Point) _components.get(i + 1);
                    Paint ppDraw = pp;
                    _drawLine(dc, p1, p2, ppDraw, map, ee, screenOffsetX, screenOffsetY, force);
                }
            }
        } else {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker, screenOffsetX, screenOffsetY, force);
            }
            _drawPath(dc, map, ee, pp, screenOffsetX, screenOffsetY, force);
        }
    }

    @Override
    public void draw(Canvas dc, Map map, Extent ee, Paint pp, Marker marker, Matrix matrix, boolean ctm) {
        if (_drawSegments) {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker, matrix, ctm);
                if (i + 1 < size) {
                    Point p1 = (Point) _components.get(i);

                    Point p2 = (Point) _components.get(i + 1);
                    Paint ppDraw = pp;
                    _drawLine(dc, p1, p2, ppDraw, map, ee, matrix, ctm);
                }
            }
        } else {
            int size = _components.size();
            for (int i = 0; i < size; ++i) {
                _components.get(i).draw(dc, map, ee, pp, marker, matrix, ctm);
            }
            _drawPath(dc, map, ee, pp, matrix, ctm);
        }
    }

    /**
     * Return the lenght of the segment of this geometry.
     * @return The current length of this geometry, adding the subsequent distances of every line
     * that composes this curve.
     */
    @Override
    public double getLength() {
        // Adds the distance between each consecutive pair of components: three points give d(0,1)
        // + d(1,2). Zero or one component gives 0.
        double length = 0;
        if (this._components != null) {
            if (_components.size() > 1) {
                int size = _components.size();
                for (int i = 1; i < size; ++i) {
                    length += _components.get(i - 1).distanceTo(_components.get(i));
                }
            }
        }
        return length;
    }

    /**
     * @return The middle point of this geometry. It will return null if the current geometry is
     * not correct for calculating this point
     */
    @Override
    public Point getMiddlePoint() {
        // Returns the centre of the axis-aligned box around all vertices. For (0,0), (4,2) and
        // (2,6) the box is x 0..4, y 0..6, giving (2,3). Fewer than two components gives null.
        if (_components != null && _components.size() > 1) {
            int size = _components.size();
            Double minX = null, minY = null, maxX = null, maxY = null;
            for (int i = 0; i < size; ++i) {
                Point pT = (Point) _components.get(i);
                if (minX == null || minX > pT.getX()) {
                    minX = pT.getX();
                }
                if (minY == null || minY > pT.getY()) {
                    minY = pT.getY();
                }
                if (maxX == null || maxX < pT.getX()) {
                    maxX = pT.getX();
                }
                if (maxY == null || maxY < pT.getY()) {
                    maxY = pT.getY();
                }
            }
            double deltaX = (maxX - minX) / 2;
            double deltaY = (maxY - minY) / 2;
            // The point is built from coordinates only; no projection is passed to the constructor
            // here.
            return new Point(deltaX + minX, deltaY + minY);
        }
        return null;
    }

    @Override
    public double[] getMiddlePointArray() {
        // Same bounding-box centre as getMiddlePoint, returned as an {x, y} array instead of a
        // Point.
        if (_components != null && _components.size() > 1) {
            int size = _components.size();
            Double minX = null, minY = null, maxX = null, maxY = null;
            for (int i = 0; i < size; ++i) {
                Point pT = (Point) _components.get(i);
                if (minX == null || minX > pT.getX()) {
                    minX = pT.getX();
                }
                if (minY == null || minY > pT.getY()) {
                    minY = pT.getY();
                }
                if (maxX == null || maxX < pT.getX()) {
                    maxX = pT.getX();
                }
                if (maxY == null || maxY < pT.getY()) {
                    maxY = pT.getY();
                }
            }
            if (maxX != null) {
                double deltaX = (maxX - minX) / 2;
                double deltaY = (maxY - minY) / 2;
                return new double[]{deltaX + minX, deltaY + minY};
            }
        }
        return null;
    }

    /**
     * Returns the cached list when it is non-empty. Otherwise it builds one entry per consecutive
     * vertex pair, left point first, and sorts the entries by that left x. With fewer than two
     * components nothing is built, and the field is returned as it stands.
     */
    protected ArrayList<ArrayList<Point>> getSortedSegments() {
        if (_sortedSegments != null && !_sortedSegments.isEmpty()) {
            return _sortedSegments;
        }

        int size = _components.size() - 1,
                i;
        if (size > 0) {
            if (_sortedSegments == null) {
                _sortedSegments = new ArrayList<ArrayList<Point>>(size);
            }
            for (i = 0; i < size; ++i) {
                Point p1 = (Point) _components.get(i), p2 = (Point) _components.get(i + 1);
                ArrayList<Point> segment = new ArrayList<Point>();
                // Points with equal x take the else branch, so p2 comes first. For p1 (5,0) and p2
                // (2,1) the segment is stored as [p2, p1].
                if (p1.getX() < p2.getX()) {
                    segment.add(p1);
                    segment.add(p2);
                } else {
                    segment.add(p2);
                    segment.add(p1);
                }
                _sortedSegments.add(segment);
            }

            Collections.sort(_sortedSegments, new Comparator<ArrayList<Point>>() {
                // This is a comparator that will compare its X0 members, in order to sort the results
                @Override
                public int compare(ArrayList<Point> arg0, ArrayList<Point> arg1) {
                    // Orders segments by the x of their left point. Equal left x values return 1,
                    // never 0.
                    if (arg0.get(0).getX() < arg1.get(0).getX()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return _sortedSegments;
    }

    /*
     * Marks this geometry as resizable and of line type.
     */
    @Override
    protected void init() {
        resizable = true;
        _lineType = true;
    }

    /**
     * This function will determine which point over this curve is the nearest to the reference
     * point
     *
     * @param reference The reference point
     * @return Will return the nearest point to this curve, given the reference point, even
     * if the returned point is outside of the boundaries
     */
    @Override
    public Point pointGeometryProjection(Point reference) {
        if (reference == null) {
            return null;
        }

        Point tP = null;

        // curN is the number of segments, one less than the number of components.
        int i, segmentIndex = -1, curN = getNumComponents() - 1;
        Double distance = null,
                tDistance = null;
        ArrayList<Point> tCurveC = new ArrayList<Point>(); // Temporary curve points array

        for (i = 0; i < curN; ++i) {
            tCurveC.clear();
            tCurveC.add((Point) getComponents().get(i));
            tCurveC.add((Point) getComponents().get(i + 1));
            tDistance = distanceToSegment(reference, tCurveC);
            // Keeps the first segment with the smallest distance; a later segment at an equal
            // distance does not replace it.
            if (distance == null || distance > tDistance) {
                distance = tDistance;
                segmentIndex = i;
            }
        }

        // When the nearest segment is the last one, tCurveC still holds that segment from the
        // final loop pass, so it is reloaded only for any other index.
        if (segmentIndex != getNumComponents() - 2) {
            tCurveC.clear();
            tCurveC.add((Point) getComponents().get(segmentIndex));
            tCurveC.add((Point) getComponents().get(segmentIndex + 1));
        }
        // Projects the reference onto the chosen two-point segment and returns the resulting
        // point.
        tP = pointSegmentProjection(tCurveC, reference);
        tCurveC.clear();

        return tP;
    }

    /**
     * This function will determine which point over this curve is the nearest to the reference
     * point
     *
     * @param tX The reference point
     * @return Will return the nearest point to this curve, given the reference point, even
     * if the returned point is outside of the boundaries
     */
    @Override
    public double[] pointGeometryProjectionArray(double tX, double tY, String pProjection) {
        int i, segmentIndex = -1, curN = getNumComponents() - 1;
        Double distance = null,
                tDistance = null;
        ArrayList<Point> tCurveC = new ArrayList<Point>(); // Temporary curve points array

        // The coordinates are converted only when a projection is given and it differs from this
        // curve's projection. A null projection means the values are already in this curve's
        // projection.
        if (pProjection != null && !pProjection.equals(getProjection())) {
            double coords[];

            coords = Coordinates.changeProjection(tX, tY, pProjection, getProjection());
            tX = coords[0];
            tY = coords[1];
        }

        for (i = 0; i < curN; ++i) {
            tCurveC.clear();
            tCurveC.add((Point) getComponents().get(i));
            tCurveC.add((Point) getComponents().get(i + 1));
            // Every distance is measured in the curve's projection, after any conversion above.
            tDistance = distanceToSegment(tX, tY, getProjection(), tCurveC);
            if (distance == null || distance > tDistance) {
                distance = tDistance;
                segmentIndex = i;
            }
        }

        // As in pointGeometryProjection, the temporary list already holds the last segment when
        // that one is nearest, so only other indices reload it.
        if (segmentIndex != getNumComponents() - 2) {
            tCurveC.clear();
            tCurveC.add((Point) getComponents().get(segmentIndex));
            tCurveC.add((Point) getComponents().get(segmentIndex + 1));
        }
        // The projected point is returned as an {x, y} array in this curve's projection.
        double[] lP = pointSegmentProjectionArray(tCurveC, tX, tY, getProjection());
        tCurveC.clear();

        return lP;
    }
}
