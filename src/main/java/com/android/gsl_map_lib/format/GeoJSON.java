/*
 * Turns GeoJSON text or JSONObject input into the library's geometry and feature objects. A read
 * call defaults the requested shape to "FeatureCollection" and turns a string into a JSONObject
 * through the parent JSON format. It then hands the object to _read, which checks it with
 * isValidType and dispatches on the requested shape. Features go through parseFeature, which
 * builds the geometry with parseGeometry, and the recursive parseCoords turns coordinate arrays
 * into points, lines, rings and polygons. When a feature collection names a CRS, the overloads
 * that take a crsCode tag each built geometry with it; otherwise coordinates are tagged with the
 * inherited external projection, and geometries are moved to the inherited internal projection
 * when one is set.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: com.android.gsl_map_lib.format.GeoJSON
 * Reads GeoJSON into geometries and features.
 *
 * _Extends:_
 * <code>
 * {@link com.android.gsl_map_lib.format.JSON}
 * </code>
 */
public class GeoJSON extends JSON {

    /*
	 * Constructor: GeoJSON
	 * GeoJSON parser.
	 *
	 * Parameters:
	 * properties - {<NameValueList>} Hashtable of additional
	 *     properties for this format.
	 */
    public GeoJSON() {
        super();
    }

    /**
     * Passes the property table straight to the parent format; no code in this class reads a
     * property from it.
     */
    public GeoJSON(NameValueList properties) {
        super(properties);
    }

    /*
	 * APIMethod: _read
	 * Parses a GeoJSON object into a geometry, a feature or a list of features.
	 *
	 * Parameters:
	 * json - {JSONObject} A GeoJSON object
	 * type - {String} Determines the structure of the output.
	 *     Supported values are "Geometry", "Feature", and "FeatureCollection".
	 *
	 * Returns:
	 * {Object} The parsed geometry, feature or list of features, or null.
	 */
    protected Object _read(JSONObject json, String type) throws JSONException {
        // errorMsg stays null on the early-return paths, and every branch that falls through to
        // the shared log at the end sets it first.
        String errorMsg = null;
        if (json == null) {
            // json is known to be null here, so the message reads "Bad JSON: null". Strings the
            // parent format could not parse in read(String, String) are reported this way.
            errorMsg = "Bad JSON: " + json;
        } else if (!isValidType(json, type)) {
            // isValidType has already logged why the object was refused, so null is returned
            // without a second log.
            return null;
        } else {
            if (type.compareTo("Geometry") == 0) {
                try {
                    Geometry geom = parseGeometry(json);
                    return geom;
                } catch (Exception e) {
                    errorMsg = e.toString();
                }
            } else if (type.compareTo("Feature") == 0) {
                try {
                    Feature feature = parseFeature(json);
                    return feature;
                } catch (Exception e) {
                    errorMsg = e.toString();
                }
            } else if (type.compareTo("FeatureCollection") == 0) {
                // A FeatureCollection request yields a list on success even when the input is a
                // single Feature or a bare geometry, so callers get one result shape.
                ArrayList<Feature> results = new ArrayList<Feature>();
                // A lone Feature object is accepted here and comes back as a one-element list.
                if (json.getString("type") != null && json.getString("type").compareTo("Feature") == 0) {
                    try {
                        Feature feature = parseFeature(json);
                        results.add(feature);
                        return results;
                    } catch (Exception e) {
                        errorMsg = e.toString();
                    }
                } else if (json.getString("type") != null && json.getString("type").compareTo("FeatureCollection") == 0) {

                    String crsCode = null;

                    try {
                        // Any missing level of crs.properties.name throws, is caught, and leaves
                        // crsCode null, so the features are read with the default projection
                        // handling.
                        crsCode = json.getJSONObject("crs").getJSONObject("properties").getString("name");
                    } catch (Exception e) {
                        Log.e("[GeoJSON]", "Using default crs");
                    }

                    // This lookup is outside any try, so a missing features array throws
                    // JSONException out of _read.
                    int numFeatures = json.getJSONArray("features").length();

                    for (int i = 0; i < numFeatures; i++) {
                        // Each feature is parsed on its own, and one that fails is logged and left
                        // out. For example, three features with a bad second one give a list of
                        // two.
                        try {
                            // With a CRS name, each feature geometry is tagged with it instead of
                            // the external projection.
                            if (crsCode == null) {
                                Feature feature = parseFeature(json.getJSONArray("features").getJSONObject(i));
                                results.add(feature);
                            } else {
                                Feature feature = parseFeature(json.getJSONArray("features").getJSONObject(i), crsCode);
                                results.add(feature);
                            }
                        } catch (Exception jsonException) {
                            Log.e("[GeoJSON]", jsonException.toString());
                        }

                    }
                    return results;
                } else {
                    // Any other object type, meaning a geometry, is wrapped in a touchable Feature
                    // so the caller still receives a feature list.
                    try {
                        Geometry geom = parseGeometry(json);
                        Feature fGeom = new Feature(geom);
                        fGeom.setTouchable(true);
                        results.add(fGeom);
                        return results;
                    } catch (Exception e) {
                        errorMsg = e.toString();
                    }
                }
            } else {
                // A requested shape other than the three supported ones reaches this point only
                // when json's own type equals the requested string, and it gives null without a
                // log.
                return null;
            }
        }

        // Only the failure paths arrive here; each of them has set errorMsg.
        Log.e("[GeoJSON]", errorMsg);
        return null;
    }

    /*
	 * APIMethod: isValidType
	 * Returns true if the given GeoJSON object can be read as the given type.
	 *     Returns false otherwise.
	 *
	 * Parameters:
	 * json - {JSONObject} A GeoJSON object
	 * type - {String} Structure of the input GeoJSON.
	 *     Supported values are "Geometry", "Feature", and "FeatureCollection".
	 *
	 * Returns:
	 * {boolean} Is the GeoJSON a valid object?
	 */
    public boolean isValidType(JSONObject json, String type) throws JSONException {
        // valid starts false. The first block can raise it only for a Geometry request, and the
        // second block raises it for a FeatureCollection request or an exact type match.
        // getString("type") throws JSONException when the key is absent, and that exception
        // reaches the caller.
        boolean valid = false;

        // A Geometry request accepts the eight listed names, Box and GeometryCollection included;
        // any other name is logged and leaves valid false.
        if (type.compareTo("Geometry") == 0) {
            if (json.getString("type").compareTo("Point") == 0 || json.getString("type").compareTo("MultiPoint") == 0
                    || json.getString("type").compareTo("LineString") == 0
                    || json.getString("type").compareTo("MultiLineString") == 0
                    || json.getString("type").compareTo("Polygon") == 0
                    || json.getString("type").compareTo("MultiPolygon") == 0
                    || json.getString("type").compareTo("Box") == 0
                    || json.getString("type").compareTo("GeometryCollection") == 0) {
                valid = true;
            } else {
                Log.e("[GeoJSON]", "Unsupported geometry type: " + json.getString("type"));
            }
        }

        // On a type mismatch only a supported geometry type stays valid
        if (type.compareTo("FeatureCollection") != 0 && json.getString("type").compareTo(type) != 0) {
            // For example, a "Point" object read as "Feature" logs here and returns false. The
            // same object read as "Geometry" also logs here but keeps the true set above, and any
            // object read as "FeatureCollection" is valid.
            Log.e("[GeoJSON]", "Cannot convert types from " + json.getString("type") + " to " + type);
        } else {
            valid = true;
        }

        return valid;
    }

    /*
	 * APIMethod: parseCoords
	 * Convert a coordinate array from GeoJSON into a geometry of the given type.
	 */
    public Geometry parseCoords(String type, JSONArray coordinates) {
        // type must already be lower-case, as parseGeometry passes it. A name that matches no
        // branch returns null.
        Geometry geometry = null;
        int i, len = 0;
        // Only the first two entries are read. A longer array is logged and its extra values are
        // ignored, while a shorter one fails on get(1), is logged, and leaves geometry null.
        if (type.compareTo("point") == 0) {
            if (coordinates.length() != 2) {
                Log.e("[GeoJSON]", "Only 2D points are supported: " + coordinates.toString());
            }
            try {
                if (_externalProjection != null) {
                    // Each value goes through toString before Double parsing, so both numbers and
                    // numeric strings are accepted; for example, [1.5, "2"] gives the point (1.5,
                    // 2.0).
                    geometry = new Point(new Double(coordinates.get(0).toString()).doubleValue(),
                            new Double(coordinates.get(1).toString()).doubleValue(), _externalProjection);
                } else {
                    geometry = new Point(new Double(coordinates.get(0).toString()).doubleValue(), new Double(
                            coordinates.get(1).toString()).doubleValue());
                }
            } catch (Exception e) {
                Log.e("[GeoJSON]", "Exception: " + e.getMessage());
            }

        } else if (type.compareTo("multipoint") == 0) {
            // Each entry is a position array parsed through the point branch, and the MultiPoint
            // is tagged with the external projection in the same way as its points.
            ArrayList<Geometry> multipoint = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multipoint.add(p);
            }

            if (_externalProjection != null) {
                geometry = new MultiPoint(multipoint, _externalProjection);
            } else {
                geometry = new MultiPoint(multipoint);
            }

        } else if (type.compareTo("linestring") == 0) {
            // Positions become points in input order, so [[0,0],[1,1]] gives a line from (0,0) to
            // (1,1).
            ArrayList<Geometry> lineGeom = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                lineGeom.add(p);
            }

            if (_externalProjection != null) {
                geometry = new LineString(lineGeom, _externalProjection);
            } else {
                geometry = new LineString(lineGeom);
            }
        } else if (type.compareTo("linearring") == 0) {
            // Built like a linestring; no closing point is added here, so whether the ring closes
            // depends on the input.
            ArrayList<Geometry> lineGeom = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                lineGeom.add(p);
            }

            if (_externalProjection != null) {
                geometry = new LinearRing(lineGeom, _externalProjection);
            } else {
                geometry = new LinearRing(lineGeom);
            }
        } else if (type.compareTo("multilinestring") == 0) {
            // Each member is itself an array of positions and is parsed through the linestring
            // branch.
            ArrayList<Geometry> multiLine = new ArrayList<Geometry>();
            LineString l = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    l = (LineString) parseCoords("linestring", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multiLine.add(l);
            }

            if (_externalProjection != null) {
                geometry = new MultiLineString(multiLine, _externalProjection);
            } else {
                geometry = new MultiLineString(multiLine);
            }
        } else if (type.compareTo("polygon") == 0) {

            // Each ring array is parsed as a linestring, and its component points are then
            // rewrapped as a LinearRing. Rings keep input order, so the first array becomes the
            // polygon's first ring.
            ArrayList<Geometry> multiPoly = new ArrayList<Geometry>();
            LineString l = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    l = (LineString) parseCoords("linestring", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                // A null ring result is left out rather than added, so the polygon can hold fewer
                // rings than the input has.
                if (l != null)
                    multiPoly.add(_externalProjection != null ? new LinearRing(l.getComponents(),
                            _externalProjection) : new LinearRing(l.getComponents()));
            }

            if (_externalProjection != null) {
                geometry = new Polygon(multiPoly, _externalProjection);
            } else {
                geometry = new Polygon(multiPoly);
            }

        } else if (type.compareTo("multipolygon") == 0) {
            // Each member is a polygon coordinate array, meaning an array of rings, and is parsed
            // through the polygon branch.
            ArrayList<Geometry> multiPolygon = new ArrayList<Geometry>();
            Polygon p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Polygon) parseCoords("polygon", coordinates.getJSONArray(i));
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multiPolygon.add(p);
            }

            if (_externalProjection != null) {
                geometry = new MultiPolygon(multiPolygon, _externalProjection);
            } else {
                geometry = new MultiPolygon(multiPolygon);
            }

        } else if (type.compareTo("box") == 0) {

            // A box is two corners, [[x0,y0],[x1,y1]]. A wrong count is only logged, and reading
            // carries on.
            if (coordinates.length() != 2) {
                Log.e("[GeoJSON]", "GeoJSON box coordinates must have 2 elements");
            }

            ArrayList<Geometry> linearRingPoints = new ArrayList<Geometry>();
            ArrayList<Geometry> rings = new ArrayList<Geometry>();

            try {
                // The five points walk the rectangle and close on the start: (x0,y0), (x1,y0),
                // (x1,y1), (x0,y1), (x0,y0). For example, [[0,0],[2,1]] gives (0,0), (2,0), (2,1),
                // (0,1), (0,0).
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue()));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue()));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(1).get(1).toString()).doubleValue()));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(1).get(1).toString()).doubleValue()));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue()));

            } catch (Exception e) {
                // Points added before a failure stay in the list, so a bad second corner leaves a
                // ring holding only the first point.
                Log.e("[GeoJSON]", "Exception: " + e.getMessage());
            }

            // The corner points are built without a projection argument; only the ring and the
            // polygon receive the external projection.
            if (_externalProjection != null) {
                rings.add(new LinearRing(linearRingPoints, _externalProjection));
                geometry = new Polygon(rings, _externalProjection);
            } else {
                rings.add(new LinearRing(linearRingPoints));
                geometry = new Polygon(rings);
            }

        }

        return geometry;
    }

    /*
	 * APIMethod: parseCoords
	 * Convert a coordinate array from GeoJSON into a geometry of the given type
	 * in the given CRS.
	 */
    public Geometry parseCoords(String type, JSONArray coordinates, String crsCode) {
        // Mirrors the two-argument version branch for branch, but each geometry is built with
        // crsCode and the external projection is not consulted.
        Geometry geometry = null;
        int i, len = 0;
        if (type.compareTo("point") == 0) {
            if (coordinates.length() != 2) {
                Log.e("[GeoJSON]", "Only 2D points are supported: " + coordinates.toString());
            }
            try {
                geometry = new Point(new Double(coordinates.get(0).toString()).doubleValue(), new Double(coordinates
                        .get(1).toString()).doubleValue(), crsCode);
            } catch (Exception e) {
                Log.e("[GeoJSON]", "Exception: " + e.getMessage());
            }
        } else if (type.compareTo("multipoint") == 0) {
            ArrayList<Geometry> multipoint = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multipoint.add(p);
            }

            geometry = new MultiPoint(multipoint, crsCode);

        } else if (type.compareTo("linestring") == 0) {
            ArrayList<Geometry> lineGeom = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                lineGeom.add(p);
            }

            geometry = new LineString(lineGeom, crsCode);

        } else if (type.compareTo("linearring") == 0) {
            ArrayList<Geometry> lineGeom = new ArrayList<Geometry>();
            Point p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Point) parseCoords("point", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                lineGeom.add(p);
            }

            geometry = new LinearRing(lineGeom, crsCode);

        } else if (type.compareTo("multilinestring") == 0) {
            ArrayList<Geometry> multiLine = new ArrayList<Geometry>();
            LineString l = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    l = (LineString) parseCoords("linestring", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multiLine.add(l);
            }

            geometry = new MultiLineString(multiLine, crsCode);

        } else if (type.compareTo("polygon") == 0) {

            ArrayList<Geometry> multiPoly = new ArrayList<Geometry>();
            LineString l = null;

            len = coordinates.length();
            for (i = 0; i < len; ++i) {
                try {
                    l = (LineString) parseCoords("linestring", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                // As in the two-argument version, a null ring result is skipped instead of added.
                if (l != null)
                    multiPoly.add(new LinearRing(l.getComponents(), crsCode));
            }
            geometry = new Polygon(multiPoly, crsCode);

        } else if (type.compareTo("multipolygon") == 0) {
            ArrayList<Geometry> multiPolygon = new ArrayList<Geometry>();
            Polygon p = null;

            len = coordinates.length();

            for (i = 0; i < len; ++i) {
                try {
                    p = (Polygon) parseCoords("polygon", coordinates.getJSONArray(i), crsCode);
                } catch (Exception e) {
                    Log.e("[GeoJSON]", e.toString());
                }
                multiPolygon.add(p);
            }

            geometry = new MultiPolygon(multiPolygon, crsCode);

        } else if (type.compareTo("box") == 0) {

            if (coordinates.length() != 2) {
                Log.e("[GeoJSON]", "GeoJSON box coordinates must have 2 elements");
            }

            ArrayList<Geometry> linearRingPoints = new ArrayList<Geometry>();
            ArrayList<Geometry> rings = new ArrayList<Geometry>();

            try {
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue(), crsCode));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue(), crsCode));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(1).get(1).toString()).doubleValue(), crsCode));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(1).get(1).toString()).doubleValue(), crsCode));
                linearRingPoints.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()).doubleValue(),
                        new Double(coordinates.getJSONArray(0).get(1).toString()).doubleValue(), crsCode));

            } catch (Exception e) {
                Log.e("[GeoJSON]", "Exception: " + e.getMessage());
            }

            // Unlike the two-argument box, the corner points above carry crsCode as well as the
            // ring and the polygon.
            rings.add(new LinearRing(linearRingPoints, crsCode));
            geometry = new Polygon(rings, crsCode);

        }

        return geometry;
    }

    /*
	 * APIMethod: parseFeature
	 * Convert a GeoJSON feature object into a Feature.
	 */
    public Feature parseFeature(JSONObject json) throws JSONException {
        // Steps run in order: properties, geometry, bounds, then id. The geometry, bounds and id
        // steps are each guarded on their own, so a feature is returned even when those parts
        // cannot be read.
        Feature feature = null;
        Geometry geom = null;

        // optJSONObject gives null for a missing or non-object properties value, and
        // parseProperties turns that into an empty list.
        NameValueList properties = parseProperties(json.optJSONObject("properties"));
        Float[] bbox = null;
        try {
            // A missing geometry key throws inside this try and leaves geom null; the feature is
            // still built with it and made touchable.
            geom = parseGeometry(json.getJSONObject("geometry"));
        } catch (Exception e) {
            Log.w("[GeoJSON]", e.toString());
        }
        feature = new Feature(geom, properties);
        feature.setTouchable(true);

        // Bounds
        try {
            // The bounding box is looked up on the geometry object. Any thrown lookup, such as a
            // missing geometry or bbox key or a value that is not a Float array, is swallowed and
            // leaves bounds unset.
            if (json.getJSONObject("geometry") != null && json.getJSONObject("geometry").get("bbox") != null) {
                bbox = (Float[]) json.getJSONObject("geometry").get("bbox");
            } else {
                bbox = (Float[]) json.get("bbox");
            }
        } catch (Exception e) {
        }

        if (bbox != null) {
            // The four values become the Extent's constructor arguments in order, so [0, 0, 10, 5]
            // gives Extent(0, 0, 10, 5).
            Extent bounds = new Extent(bbox[0].floatValue(), bbox[1].floatValue(), bbox[2].floatValue(), bbox[3]
                    .floatValue());
            feature.setBounds(bounds);
        }

        // Id
        try {
            // A missing id makes getString throw; the exception is logged as a warning and no id
            // is set by this method.
            if (json.getString("id") != null) {
                feature.setId(json.getString("id"));
            }
        } catch (Exception e) {
            Log.w("[GeoJSON]", e.toString());
        }

        return feature;
    }

    /*
	 * APIMethod: parseFeature
	 * Convert a GeoJSON feature object into a Feature, reading its geometry
	 * in the given CRS.
	 */
    public Feature parseFeature(JSONObject json, String crsCode) throws JSONException {
        // Same steps as parseFeature(JSONObject), except that the geometry is read through the
        // crsCode overload, so its coordinates are tagged with that CRS.
        Feature feature = null;
        Geometry geom = null;

        NameValueList properties = parseProperties(json.optJSONObject("properties"));
        Float[] bbox = null;
        try {
            geom = parseGeometry(json.getJSONObject("geometry"), crsCode);
        } catch (Exception e) {
            Log.w("[GeoJSON]", e.toString());
        }
        feature = new Feature(geom, properties);
        feature.setTouchable(true);

        // Bounds
        try {
            if (json.getJSONObject("geometry") != null && json.getJSONObject("geometry").get("bbox") != null) {
                bbox = (Float[]) json.getJSONObject("geometry").get("bbox");
            } else {
                bbox = (Float[]) json.get("bbox");
            }
        } catch (Exception e) {
        }

        if (bbox != null) {
            Extent bounds = new Extent(bbox[0].floatValue(), bbox[1].floatValue(), bbox[2].floatValue(), bbox[3]
                    .floatValue());
            feature.setBounds(bounds);
        }

        // Id
        try {
            if (json.getString("id") != null) {
                feature.setId(json.getString("id"));
            }
        } catch (Exception e) {
            Log.w("[GeoJSON]", e.toString());
        }

        return feature;
    }

    /*
	 * APIMethod: parseGeometry
	 * Convert a GeoJSON geometry object into a Geometry, changed to the
	 * internal projection when one is set.
	 */
    public Geometry parseGeometry(JSONObject json) throws JSONException {
        // Null input returns null before any key lookup.
        if (json == null) {
            return null;
        }

        Geometry geometry = null;
        String errorMsg = null;
        // Collection components are already changed to the internal projection
        boolean isCollection = false;

		/* if GeometryCollection */if (json.getString("type").compareTo("GeometryCollection") == 0) {

            // A missing geometries key makes getJSONArray throw, and that JSONException leaves
            // this method.
            JSONArray geometries = json.getJSONArray("geometries");

            if (geometries != null) {

                int len = geometries.length();
                ArrayList<Geometry> components = new ArrayList<Geometry>();

                for (int i = 0; i < len; i++) {
                    // Members are parsed recursively, so each is moved to the internal projection
                    // on its own and nested collections are allowed. The Collection itself is
                    // built without a projection argument.
                    components.add(parseGeometry(geometries.getJSONObject(i)));
                }
                geometry = new Collection(components);
                isCollection = true;
            } else {
                errorMsg = "GeometryCollection must have geometries array: " + json.toString();
                Log.e("[GeoJSON]", errorMsg);
            }

        } else {

            JSONArray coordinates = null;
            try {
                // A missing or non-array coordinates value is logged at info level and leaves
                // coordinates null.
                coordinates = json.getJSONArray("coordinates");
            } catch (Exception e) {
                Log.i("[GeoJSON]", "Exception: " + e.getMessage());
            }

            if (coordinates == null) {
                errorMsg = "Geometry must have coordinates array: " + json.toString();
                Log.e("[GeoJSON]", errorMsg);

            }

            try {
                // The GeoJSON type is lower-cased to match parseCoords, so "MultiPolygon" selects
                // the "multipolygon" branch. For any supported name, a null coordinates array
                // makes parseCoords throw, which is logged here and leaves geometry null.
                geometry = parseCoords(json.getString("type").toLowerCase(), coordinates);
            } catch (Exception e) {
                errorMsg = e.toString();
                Log.e("[GeoJSON]", errorMsg);
            }

        }

        // The projections are compared by object identity, so an equal but distinct projection
        // object still triggers changeProjection.
        if (_internalProjection != null && _internalProjection != geometry.getProjection() && !isCollection) {
            geometry.changeProjection(_internalProjection);
        }

        return geometry;
    }

    /*
	 * APIMethod: parseGeometry
	 * Convert a GeoJSON geometry object in the given CRS into a Geometry,
	 * changed to the internal projection when one is set.
	 */
    public Geometry parseGeometry(JSONObject json, String crsCode) throws JSONException {
        // Same flow as parseGeometry(JSONObject), with crsCode passed to each nested member and to
        // parseCoords; the final move to the internal projection works the same way.
        if (json == null)
            return null;

        Geometry geometry = null;
        String errorMsg = null;
        // Collection components are already changed to the internal projection
        boolean isCollection = false;

		/* if GeometryCollection */if (json.getString("type").compareTo("GeometryCollection") == 0) {

            JSONArray geometries = json.getJSONArray("geometries");

            if (geometries != null) {

                int len = geometries.length();
                ArrayList<Geometry> components = new ArrayList<Geometry>();

                for (int i = 0; i < len; i++) {
                    components.add(parseGeometry(geometries.getJSONObject(i), crsCode));
                }
                geometry = new Collection(components);
                isCollection = true;
            } else {
                errorMsg = "GeometryCollection must have geometries array: " + json.toString();
                Log.e("[GeoJSON]", errorMsg);
            }

        } else {

            JSONArray coordinates = null;
            try {
                coordinates = json.getJSONArray("coordinates");
            } catch (Exception e) {
                Log.i("[GeoJSON]", "Exception: " + e.getMessage());
            }

            if (coordinates == null) {
                errorMsg = "Geometry must have coordinates array: " + json.toString();
                Log.e("[GeoJSON]", errorMsg);

            }

            try {
                geometry = parseCoords(json.getString("type").toLowerCase(), coordinates, crsCode);
            } catch (Exception e) {
                errorMsg = e.toString();
                Log.e("[GeoJSON]", errorMsg);
            }

        }

        if (_internalProjection != null && _internalProjection != geometry.getProjection() && !isCollection) {
            geometry.changeProjection(_internalProjection);
        }
        return geometry;
    }

    /*
	 * APIMethod: parseProperties
	 * Convert the properties object from GeoJSON into a NameValueList.
	 */
    public NameValueList parseProperties(JSONObject json) {
        // Each key is copied with its raw value, so nested objects and arrays stay JSONObject and
        // JSONArray values. names() gives null for an empty object, and the loop treats that as
        // zero keys.
        NameValueList p = new NameValueList();

        JSONArray keys = (json != null) ? json.names() : null;

        for (int i = 0, len = (keys != null) ? keys.length() : 0; i < len; ++i) {
            String key;
            try {
                key = keys.getString(i);
                p.addValue(key, json.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return p;
    }

    @Override
    public Object read(Object data) {
        // data must be a JSONObject, and it is read as a FeatureCollection; any other type throws
        // ClassCastException, which is logged and gives null.
        Object features = null;
        try {
            features = read((JSONObject) data, null);
        } catch (Exception e) {
            Log.e("[GeoJSON]", "Exception: " + e.getMessage());
        }
        return features;
    }

    @Override
    public Object read(String json) {
        // A null type selects the FeatureCollection default in read(String, String).
        return read(json, null);
    }

    /**
     * APIMethod: read
     * Deserialize a GeoJSON string.
     * 
     * Parameters:
     * json - {String} A GeoJSON string
     * type - {String} Optional string that determines the structure of the
     * output.
     * Supported values are "Geometry", "Feature", and "FeatureCollection". The default is
     * "FeatureCollection".
     * 
     * Returns:
     * {Object} A geometry, a feature or a list of features.
     */
    public Object read(String json, String type) {
        type = (type != null) ? type : "FeatureCollection";
        JSONObject results = null;
        if (json != null) {
            // super.read is needed here because this class overrides read(String) to call back
            // into this method, so a plain read(json) would recurse without end. The parent
            // returns null for text it cannot parse into a JSONObject, and _read then logs that as
            // bad JSON.
            results = (JSONObject) super.read(json);
        }
        Object obj = null;
        // Every exception, including a JSONException from _read, is swallowed here, so the string
        // overloads return null instead of throwing.
        try {
            obj = _read(results, type);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * APIMethod: read
     * Deserialize a JSONObject object as a "FeatureCollection".
     * 
     * Parameters:
     * obj - {JSONObject} JSONObject object
     * 
     * Returns:
     * {Object} A list of features.
     */
    public Object read(JSONObject obj) throws JSONException {
        return read(obj, null);
    }

    /**
     * APIMethod: read
     * Deserialize a JSONObject object.
     * 
     * Parameters:
     * obj - {JSONObject} JSONObject object
     * type - {String} Optional string that determines the structure of the
     * output.
     * Supported values are "Geometry", "Feature", and "FeatureCollection". The default is
     * "FeatureCollection".
     * 
     * Returns:
     * {Object} A geometry, a feature or a list of features.
     */
    public Object read(JSONObject obj, String type) throws JSONException {
        type = (type != null) ? type : "FeatureCollection";
        // Unlike the string overloads, this one lets a JSONException from _read reach the caller.
        return _read(obj, type);
    }

    /**
     * APIMethod: write
     * Serialize a JSONObject into a string.
     * 
     * Parameters:
     * obj - {Object} Object to be serialized.
     * 
     * Returns:
     * {String} The string form of the object, or null if it is not a JSONObject.
     */
    @Override
    public String write(Object obj) {
        // Only a JSONObject is written, through its toString; any other object gives null.
        return super.write(obj);
    }

}
