/*
 * Keeps the app's map overlays in step with the base map. It creates the user-location,
 * confirmed-parking and unconfirmed-parking maptip overlays on first use, draws a route as GeoJSON
 * into a "route" vector layer, and moves or zooms the map to show them. One Vector.StyleHandler is
 * shared by those layers: the map library calls its check methods to learn whether the resolution
 * index changed, then calls changeStyleForNewResolution to rescale point icons and line strokes
 * from size and resolution arrays in resources. The base layer type, icon factories and bitmap
 * cache all come from the MapAppInterface, so setAppInterface must run before any resize work.
 * destroy() nulls every reference and sets the flag that the route load listener and zoomToExtent
 * check.
 */
package es.valnerix.apparca.mapviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.control.DrawFeatures;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mapquest.android.maps.GeoPoint;

import es.valnerix.apparca.MapRouteLauncher;
import es.valnerix.apparca.R;

import geo.util.GeoUtils;

import geojson.FeatureCollection;
import geojson.GeoJsonException;
import geojson.GeoJsonFeature;

import geometry.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import simplify.LineSimplifier;

/**
 * Depending on the map type and zoom level, the size of markers/icons should change so that they
 * look big enough and don't lose details. This class is responsible for maintaining the correct
 * size for markers/icons, as well as for drawing the markers on the map, centering the map on the
 * markers, etc
 */
public class MapOverlayManager {

    /**
     * The three maptip overlays stay null until their first show or create call.
     * removeParkUnconfirmedLocation and destroy set them back to null, so every reader here checks
     * for null first.
     */
    private MapTipOverlay userLocationMarker, parkLocationMarker, parkUnconfirmedMarker;

    /**
     * Source of the map object that every move, zoom, layer and extent call goes through; null
     * after destroy.
     */
    private Facade facade;

    // Draw control for creating a single point
    private DrawFeatures drawControl = null;

    /**
     * Set only by destroy(); the route load listener and zoomToExtent read it to ignore calls that
     * arrive after teardown.
     */
    private boolean destroyed = false;

    /**
     * Fallback anchor positions used when the icon factory returns null: the first for normal
     * icons, the second for selected icons. destroy() resets both to "TOP".
     */
    String defaultMarkerPosition = "TOP", defaultSelectedMarkerPosition = "TOP";

    /**
     * Resolution for each zoom level, built once by getCurrentResolution through
     * computeResolutions and read only on the IDEZAR base layer. It is null before the first build
     * and after destroy.
     */
    private ArrayList<Double> resolutions = null;

    /**
     * Supplies the base layer type, the POI icon factory, the shared bitmap cache and the activity
     * that is notified of selections. It is null until setAppInterface is called.
     */
    private MapAppInterface appInterface;

    /**
     * activateViewSelector chooses one of these two by base layer type.
     */
    private ViewSelector idezarViewSelector, googleViewSelector;

    // extent of the last route drawn, zoomed to once its layer has loaded
    private Extent routeExtent;

    /**
     * Shared by the user-location and confirmed-park overlays. The clicked view's tag is read as
     * the Feature to unselect, and a view without a tag is ignored.
     */
    private View.OnClickListener unselectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Feature feature = (Feature) v.getTag();
            if (feature != null) {
                feature.unselect();
            }
        }
    };

    // we need a style handler to be able to edit the features (to apply stroke width, ...)
    Vector.StyleHandler styleHandler = new Vector.StyleHandler() {
        // The two indexes come from checkPointStyleChangeForNewResolution and
        // checkLineStyleChangeForNewResolution. A negative index means that kind of geometry needs
        // no change, and if both are negative the method returns before touching any feature.
        @Override
        public void changeStyleForNewResolution(Vector layer, int point_resolution_index,
                int route_resolution_index) {

            if (layer == null)
                return;

            // Returns {primary size, secondary size} in pixels for the point index, or null when
            // the index is negative or past the size array. Either case leaves resize false.
            int[] secondaryPointSizesArray = getSecondaryPointSizes(layer,
                    point_resolution_index);
            boolean resize = secondaryPointSizesArray != null
                    && secondaryPointSizesArray.length >= 2;
            boolean resize_lines = route_resolution_index >= 0;
            if (!resize && !resize_lines)
                return;

            // Per-call cache keyed by icon resource id. Every point feature with the same icon
            // gets the same Marker instance, so each icon is decoded and scaled at most once per
            // resolution change.
            HashMap<Integer, Marker> markers = new HashMap<Integer, Marker>();

            Context context = layer.getMap().getContext();

            // source attribute
            String sourceAttributeName;
            // The resource names the GeoJSON property that holds a feature's type.
            // createGeoJsonFeature writes the type under the same property, and it is read back
            // below to choose an icon and a size.
            int source_attribute_res = getTypeAttributeName(layer.getName());
            if (source_attribute_res != -1) {
                sourceAttributeName = context.getString(source_attribute_res);
            } else {
                sourceAttributeName = null;
            }

            String layer_name = layer.getName();

            // whether the selected icon is resized as well
            final boolean resizeSecondary = shouldResizeSecondary(layer_name);

            // These stay null when only lines are resized. The point branch below skips on !resize
            // before either value is unboxed into an int.
            Integer sizePrimary = null, sizeSecondary = null;
            if (resize) {
                sizePrimary = secondaryPointSizesArray[0];
                sizeSecondary = secondaryPointSizesArray[1];
            }

            // The three marker layers take their factory from their own overlay; every other layer
            // uses the app's POI factory.
            FeatureIconFactory poiIconFactory = getIconFactory(layer_name);

            // loop and change the style
            int numFeatures = layer.getNumFeatures();
            for (int i = 0; i < numFeatures; i++) {
                try {
                    Feature feature = layer.getFeature(i);
                    // Lines and polygons get stroke widths. Every other geometry, and a feature
                    // with no geometry, goes down the point path.
                    if (feature.getGeometry() != null
                            && (feature.getGeometry().isLineType() || feature.getGeometry()
                                    .getType().compareTo("Polygon") == 0)) {
                        if (resize_lines) {
                            // The same width array is passed as both the normal and the selected
                            // widths, so both styles end up equal. The array is the route list for
                            // the "route" layer and the street list for any other name.
                            applyStrokeWidths(feature,
                                    route_resolution_index,
                                    GeoUtils.dipsToPixels(
                                            context.getResources().getIntArray(
                                                    getResizeSizeArray(layer_name)),
                                            context.getApplicationContext()),
                                    GeoUtils.dipsToPixels(
                                            context.getResources().getIntArray(
                                                    getResizeSizeArray(layer_name)),
                                            context.getApplicationContext()));
                        }
                    } else {
                        // Points are left alone when no point size index was found or the layer
                        // has no icon factory.
                        if (!resize || poiIconFactory == null)
                            continue;
                        String type = null;
                        if (sourceAttributeName != null) {
                            Object typeObject = feature.getAttributeValue(sourceAttributeName);
                            if (typeObject != null) {
                                type = typeObject.toString();
                            }
                        }

                        // the size (depending on the resolution) to use for
                        // this feature
                        // It's different depending on the type of point
                        // It's a constant given the point type (secondary
                        // / not secondary)
                        int size;
                        String secondary_point_feature_type = context
                                .getString(R.string.constant_secondary_point_feature_type);
                        // Only features whose type equals the secondary-point constant get the
                        // secondary size. A feature with a null type, for example from a layer
                        // without the type property, gets the primary size.
                        if (type != null
                                && type.compareTo(secondary_point_feature_type) == 0) {
                            size = sizeSecondary;
                        } else {
                            size = sizePrimary;
                        }

                        // false asks for the normal (unselected) icon. The selected icon is
                        // requested with true further down.
                        int icon_res = poiIconFactory.getIconResource(type, false);

                        Marker current_marker;
                        if (markers.containsKey(icon_res)) {
                            current_marker = markers.get(icon_res);
                        } else {

                            // The app-level cache outlives this call. A decoded resource bitmap is
                            // stored once, and scaling below uses createScaledBitmap, which
                            // produces a new bitmap for the Marker instead of changing the cached
                            // one.
                            Bitmap bitmap = getAppInterface().getCachedBitmap(icon_res);
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeResource(context.getResources(),
                                        icon_res);
                                getAppInterface().cacheBitmap(icon_res, bitmap);
                            }

                            current_marker = new Marker(bitmap);
                            // Icons within 1 px of the target width are kept as they are, to avoid
                            // rescaling on rounding differences.
                            if (Math.abs(size - current_marker.getGraphic().getWidth()) > 1) { // we don't
                                                                                               // get
                                                                                               // exact
                                                                                               // size
                                                                                               // but
                                                                                               // values
                                                                                               // should
                                                                                               // be
                                                                                               // close
                                // Scale the icon using the points size.

                                int w = current_marker.getGraphic().getWidth();
                                int h = current_marker.getGraphic().getHeight();

                                // Square icons become size × size. Otherwise the height keeps the
                                // aspect ratio: a 48×64 icon with size 36 gets h = 64 × 36 / 48 =
                                // 48, so it becomes 36×48.
                                if (h == w)
                                    h = size;
                                else {
                                    h = (int) (h * ((float) size / w));
                                }
                                current_marker.setBitmap(Bitmap.createScaledBitmap(
                                        current_marker.getGraphic(), size, h, true), true);
                            }
                            String markerPosition = poiIconFactory.getMarkerPosition(type, false);
                            if (markerPosition == null) {
                                markerPosition = defaultMarkerPosition;
                            }
                            current_marker.setMarkerPosition(markerPosition);
                            markers.put(icon_res, current_marker);
                        }

                        // Every feature that shares this icon resource points to this same Marker.
                        feature.setIconImage(current_marker);

                        // The selected icon is built for each feature and is not put in the
                        // markers map, so features with the same type each get their own selected
                        // Marker.
                        if (resizeSecondary) {

                            // load the selected icon as well (cannot reuse cached current_marker)
                            int icon_res_secondary = poiIconFactory.getIconResource(type, true);
                            Bitmap bitmap_secondary = getAppInterface().getCachedBitmap(
                                    icon_res_secondary);
                            if (bitmap_secondary == null) {
                                bitmap_secondary = BitmapFactory.decodeResource(
                                        context.getResources(), icon_res_secondary);
                                getAppInterface().cacheBitmap(icon_res_secondary, bitmap_secondary);
                            }
                            Marker current_marker_secondary = new Marker(bitmap_secondary);
                            // Same 1 px tolerance and the same aspect-ratio rule as the normal
                            // icon, using the same target size.
                            if (Math.abs(size - current_marker_secondary.getGraphic().getWidth()) > 1) {

                                // Scale the icon using the points size.
                                int w = current_marker_secondary.getGraphic().getWidth();
                                int h = current_marker_secondary.getGraphic().getHeight();

                                if (h == w)
                                    h = size;
                                else {
                                    h = (int) (h * ((float) size / w));
                                }
                                current_marker_secondary.setBitmap(
                                        Bitmap.createScaledBitmap(
                                                current_marker_secondary.getGraphic(), size, h,
                                                true), true);
                            }
                            String markerPosition = poiIconFactory.getMarkerPosition(type, true);
                            if (markerPosition == null) {
                                markerPosition = defaultSelectedMarkerPosition;
                            }
                            current_marker_secondary.setMarkerPosition(markerPosition);
                            feature.setSelectedIconImage(current_marker_secondary);
                        }

                        // TOUCHABLE TOLERANCE
                        int touch_tolerance_resource = getRouteSizeResourceOrNone(layer_name);
                        if (touch_tolerance_resource > -1) {
                            applyTouchTolerance(feature, point_resolution_index,
                                    GeoUtils.dipsToPixels(
                                            context.getResources().getIntArray(
                                                    getRouteSizeResourceOrNone(layer_name)),
                                            context));
                        }

                        // SELECTED
                        if (feature.isSelected()) { // Changing resolution.
                                                    // Selected Feature
                            if (feature.getMapTip() != null) {
                                // A selected feature's maptip is refreshed, and the activity gets
                                // onFeatureSelected again after each resize, so anything placed
                                // against the old icon size can be redrawn.
                                feature.updateMaptip();
                            }

                            // notify the map activity
                            (getAppInterface()).getMapActivityReference().onFeatureSelected(feature);
                        }
                    }
                } catch (Exception e) {
                    // Each feature is wrapped separately, so an error on one feature is printed
                    // and the loop continues with the next one.
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // After an OutOfMemoryError the trace is printed and a collection is
                    // requested, and the loop then moves on to the remaining features.
                    System.gc();
                }
            }
        }

        /**
         * Returns -1 if there is no change from LINE, or the new size resolution value if there is
         */
        @Override
        public int checkLineStyleChangeForNewResolution(Vector line_layer) {
            // Check if size should be changed
            // We use the resize_resolution property to check if with the new
            // resolution the size should change
            int new_resolution = -1;
            // checkLineStyleChangeForNewResolution returns -1 when there is no context, when the
            // layer is a marker layer or not a line layer, when no resolution index is found, when
            // the index is past the size array, or when the stroke width already matches.
            // Otherwise it returns the index passed on as route_resolution_index.
            Context context = line_layer.getMap().getContext();
            if (context == null)
                return -1;

            // CHECK LINE RESOLUTION CHANGE
            // If its a location, do not do resize
            // If its not a line layer, do not do resize
            if (isMarkerLayer(line_layer) || !isLineLayer(line_layer)) {
                // isLineLayer accepts only the names "Street" and "route", so every other vector
                // layer gets no stroke resizing.
                return -1;
            }
            String layer_name = line_layer.getName();
            String[] vresize_resolution = context.getResources().getStringArray(
                    getResolutionArray(layer_name));
            // findResolutionIndex gives -2 for a null array and -1 for an empty one, and both fail
            // the check below.
            int resize_resolution_index = findResolutionIndex(vresize_resolution);
            if (resize_resolution_index >= 0) {
                int[] resize_size = GeoUtils.dipsToPixels(context.getResources().getIntArray(
                        getResizeSizeArray(layer_name)), context.getApplicationContext());
                if (resize_resolution_index < resize_size.length) {
                    int new_stroke_width = resize_size[resize_resolution_index];

                    // get a feature to compare current stroke width
                    Feature f = null;
                    float fstroke_width = 0;
                    int num_features = line_layer.getNumFeatures();
                    // The first line or polygon feature stands for the whole layer. Its
                    // selected-style width is compared because applyStrokeWidths sets the selected
                    // width from the same array as the normal width.
                    for (int i = 0; i < num_features; i++) {
                        if (line_layer.getFeature(i).getGeometry() != null
                                && (line_layer.getFeature(i).getGeometry().isLineType() || line_layer
                                        .getFeature(i).getGeometry().getType().compareTo("Polygon") == 0)) {
                            f = line_layer.getFeature(i);
                            fstroke_width = f.getSelectedStyle().getStrokeWidth();
                            break;
                        }
                    }
                    // When the layer has no line or polygon feature, f stays null, the index is
                    // still returned, and changeStyleForNewResolution then finds nothing to
                    // stroke.
                    if (f != null && new_stroke_width == fstroke_width) { // don't
                                                                          // do
                                                                          // style
                                                                          // change
                                                                          // if
                                                                          // have
                                                                          // not
                                                                          // changed
                        return -1;
                    }

                    // The index is returned, and changeStyleForNewResolution uses it to read the
                    // stroke width array.
                    new_resolution = resize_resolution_index;
                }
            }
            return new_resolution;
        }

        /**
         * Returns -1 if there is no change from POINT, or the new size resolution value if there is
         */
        @Override
        public int checkPointStyleChangeForNewResolution(Vector point_layer) {

            // Check if size should be changed
            // We use the resize_resolution property to check if with the new
            // resolution the size should change
            int new_resolution = -1;
            // checkPointStyleChangeForNewResolution works like the line check, but compares icon
            // widths. The marker layers are included, and only "Street" and "route" are excluded.
            if (point_layer == null)
                return -1;

            Context context = point_layer.getMap().getContext();
            if (context == null)
                return -1;

            // Street and route layers are not resized as points
            // If its not a line layer, do not do resize
            if (isStreetOrRoute(point_layer)) {
                return -1;
            }

            // The resolution array depends only on the base layer type; the layer name argument is
            // not used by getPointResolutionArray.
            String[] vresize_resolution = context.getResources().getStringArray(
                    getPointResolutionArray(point_layer.getName()));
            int resize_resolution_index = findResolutionIndex(vresize_resolution);
            if (resize_resolution_index >= 0) {
                // The user-location layer reads its own width list; every other layer reads the
                // shared point size list.
                int[] resize_size = GeoUtils.dipsToPixels(context.getResources().getIntArray(
                        getPointSizeArray(point_layer.getName())), context);
                if (resize_resolution_index < resize_size.length) {
                    int size = resize_size[resize_resolution_index];

                    // retrieve the first point feature of the layer
                    // and compare its icon size

                    Feature f = null;
                    int num_features = point_layer.getNumFeatures();
                    // The first feature with a non-line geometry stands for the layer, and its
                    // unselected icon width is compared with the target size.
                    for (int i = 0; i < num_features; i++) {
                        if (point_layer.getFeature(i).getGeometry() != null
                                && (!point_layer.getFeature(i).getGeometry().isLineType())) {
                            f = point_layer.getFeature(i);
                            break;
                        }
                    }
                    // compare with icon size
                    if (f != null
                            && f.getUnselectedMarker() != null
                            && (f.getUnselectedMarker() == null || f.getUnselectedMarker()
                                    .getGraphic() != null)
                            && (f.getUnselectedMarker() == null
                                    || f.getUnselectedMarker().getGraphic() == null || size == f
                                    .getUnselectedMarker().getGraphic().getWidth())) { // don't
                                                                                       // do
                                                                                       // style
                                                                                       // change
                                                                                       // if
                                                                                       // have
                                                                                       // not
                                                                                       // changed
                        return -1;
                    }
                    // The condition above comes down to this: it returns -1 only when that feature
                    // has an unselected marker with a graphic whose width equals the target size.
                    // A missing feature, marker or graphic, or a different width, falls through to
                    // here.
                    new_resolution = resize_resolution_index;
                }
            }
            return new_resolution;
        }

    };

    /**
     * Stores the map facade and both view selectors. The addlayer listener is registered only when
     * the facade already has a map.
     */
    MapOverlayManager(Facade facade, ViewSelector idezarViewSelector,
            ViewSelector googleViewSelector) {
        this.facade = facade;
        this.idezarViewSelector = idezarViewSelector;
        this.googleViewSelector = googleViewSelector;
        if (facade.getMap() != null) {
            // keep the user location on top whenever a layer is added
            ActionListener addLayerListener = new ActionListener() {
                @Override
                public boolean actionPerformed(Event event) {
                    // Any newly added layer would otherwise be drawn over the user marker, so the
                    // user-location layer is moved back to the top after each addition.
                    if (event.getType().compareTo("addlayer") == 0) {
                        moveUserLocationToTop();
                    }
                    return false;
                }
            };
            facade.getMap().getEvents().register(addLayerListener, "addlayer");
        }
    }

    /**
     * Removes all features from the given layer
     * 
     * @param layerName
     */
    private void clearLayer(String layerName) {
        // A missing layer does nothing. Otherwise features are removed from index 0 until the
        // count reaches zero, and the map is refreshed once at the end.
        Vector layer = (Vector) facade.getMap().getLayerByName(layerName);
        if (layer != null) {
            while (layer.getNumFeatures() > 0) {
                layer.removeFeature(layer.getFeature(0));
            }
            facade.getMap().refreshMap();
        }
    }

    /**
     * Creates a maptip with user marker image (user location)
     * 
     * @param context
     * @return
     */
    private MapTipOverlay createUserLocationMarker(Context context) {
        // The layer name "userLocation" must match the names tested in getIconFactory,
        // isMarkerLayer and getPointSizeArray, or the special icon factory and size list are not
        // used.
        return new MapTipOverlay(context, this, "userLocation",
                R.drawable.ic_user_normal, R.layout.user_location_maptip,
                unselectClickListener, styleHandler);
    }

    /**
     * Creates a maptip with parking location image
     * 
     * @param context
     * @return
     */
    private MapTipOverlay createParkLocationMarker(Context context) {
        // The layer name "parkLocationConfirmed" is what getIconFactory and isMarkerLayer test
        // for.
        return new MapTipOverlay(context, this, "parkLocationConfirmed",
                R.drawable.ic_park_normal, R.layout.park_location_maptip,
                unselectClickListener, styleHandler);
    }

    /**
     * Creates a maptip with parking location UNCONFIRMED image
     * 
     * @param context
     * @param geoSpatialOrKnownAddressPosition
     *            True to use the GPS maptip layout
     * @return
     */
    private MapTipOverlay createParkUnconfirmedMarker(Context context,
            boolean geoSpatialOrKnownAddressPosition, View.OnClickListener clickListener) {
        MapTipOverlay mapTipOverlay = null;
        // The flag only chooses the maptip layout (GPS or free place). The caller's click listener
        // replaces the shared unselect listener for this overlay.
        mapTipOverlay = new MapTipOverlay(context, this,
                "parkLocationUnconfirmed",
                R.drawable.ic_park_stale,
                geoSpatialOrKnownAddressPosition ? R.layout.park_unconfirmed_location_gps_maptip
                        : R.layout.park_unconfirmed_location_free_place_maptip, clickListener,
                styleHandler);
        return mapTipOverlay;
    }

    /**
     * sets the stroke width for all fill and stroke styles of the feature.
     * 
     * @param f
     * @param resolution_resolution_index
     * @param stroke_width_array
     */
    private void applyStrokeWidths(Feature f, int resolution_resolution_index,
            int[] stroke_width_array, int[] stroke_width_selected_array) {
        // A null width array leaves the feature unchanged. An index past the array length also
        // changes nothing, for example index 3 with widths [2, 4, 6].
        if (stroke_width_array == null) {
            return;
        }

        if (resolution_resolution_index < stroke_width_array.length) {

            int numStyles = f.getNumStyles();
            for (int i = 0; i < numStyles; i++) {
                // Each style of the feature gets the same width: with widths [2, 4, 6] and index
                // 1, every style gets 4.
                f.getStyle(i).setStrokeWidth(stroke_width_array[resolution_resolution_index]);
            }
            if (stroke_width_selected_array != null
                    && resolution_resolution_index < stroke_width_selected_array.length) {
                f.getSelectedStyle().setStrokeWidth(
                        stroke_width_selected_array[resolution_resolution_index]);
            }
        }
    }

    /**
     * Creates a maptip with user marker image (user location)
     * 
     * @param context
     * @return
     */
    private MapTipOverlay createUserLocationMarkerWithStrategy(Context context,
            SelectExcludingFeatures strategy) {
        // Same overlay as createUserLocationMarker, plus a SelectExcludingFeatures strategy handed
        // to the overlay's constructor.
        return new MapTipOverlay(context, this, "userLocation",
                R.drawable.ic_user_normal, R.layout.user_location_maptip,
                unselectClickListener, strategy, styleHandler);
    }

    /**
     * get the resolution used by the current zoom level
     * 
     * @return
     */
    private double getCurrentResolution() {

        // The list is built only on the first call, from the extent at that moment; later zoom
        // changes read from the same list. The extent is cloned because reprojecting it in place
        // would change the map's own extent.
        if (resolutions == null) { // compute only first time
            Extent bounds = facade.getMap().getExtent().clone(); // DO CLONE.
                                                                 // Changing
                                                                 // original
                                                                 // is bad
            if (bounds.getProjection() != null
                    && bounds.getProjection().compareTo("EPSG:4326") != 0) {
                // Reprojected to EPSG:4326, so the list built from it is in degrees per pixel.
                bounds.changeProjection("EPSG:4326");
            }
            // When the zoom level is out of range, computeResolutions returns without building the
            // list, resolutions stays null, and the build is tried again on the next call.
            computeResolutions(bounds, facade.getMap().getZoomLvl());
        }

        // from the resolutions list
        if (resolutions != null && resolutions.size() > 0) {
            int zoom_level = facade.getMap().getZoomLvl();
            // Zoom levels beyond the list are clamped to its last, finest entry.
            if (zoom_level >= resolutions.size()) {
                zoom_level = resolutions.size() - 1;
            }
            // Reached only when the list exists and has entries; otherwise the map's own
            // resolution is returned below.
            return resolutions.get(zoom_level).doubleValue();
        }

        // from the map
        return facade.getMap().getResolution();
    }

    /**
     * @param layer_name
     *            layer name
     * @return constant resource defining the name of the attribute containing the type
     */
    private int getTypeAttributeName(String layer_name) {
        // Returns the same type-property resource for every layer name, so it never returns -1.
        return R.string.constant_wmsclient_geoJSONStringType;
    }

    /**
     * Each layer type may have a special factory to get its markers
     * 
     * @param layer_name
     * @return
     */
    private FeatureIconFactory getIconFactory(String layer_name) {
        if (layer_name != null && layer_name.equals("userLocation")) {
            // These three names read the overlay fields, so the matching overlay must already
            // exist when its layer is restyled.
            return userLocationMarker.getIconFactory();
        } else if (layer_name != null
                && layer_name.equals("parkLocationConfirmed")) {
            return parkLocationMarker.getIconFactory();
        } else if (layer_name != null
                && layer_name.equals("parkLocationUnconfirmed")) {
            return parkUnconfirmedMarker.getIconFactory();
        }
        return getAppInterface().getPoiIconFactory(); // no custom factory
    }

    /**
     * Returns the route resize size array resource
     * 
     * @param layer_name
     * @return
     */
    private int getResizeSizeArray(String layer_name) {
        // Only the exact name "route" gets the route list; "Street" and any other name get the
        // street list. A null name throws NullPointerException here.
        if (layer_name.equals("route")) {
            return R.array.map_route_resize_size_list;
        }
        return R.array.map_street_resize_size_list;
    }

    /**
     * 
     * @param layer_name
     * @return resolution array resource (to be used with resize sizes)
     */
    private int getResolutionArray(String layer_name) {
        // Same name rule as getResizeSizeArray, for the matching resolution thresholds.
        if (layer_name.equals("route")) {
            return R.array.map_route_resize_resolution_list;
        }
        return R.array.map_street_resize_resolution_list;
    }

    private int[] getSecondaryPointSizes(Vector layer, int point_resolution_index) {
        Context context = layer.getMap().getContext();

        // A negative point index means no resize, and null is returned.
        if (point_resolution_index >= 0) {
            int[] resize_size = GeoUtils.dipsToPixels(context.getResources().getIntArray(
                    getPointSizeArray(layer.getName())), context);
            int[] resize_size_secondary = GeoUtils.dipsToPixels(context.getResources()
                    .getIntArray(R.array.map_secondary_point_resize_size_list), context);

            // The returned pair is {primary, secondary} in pixels; null is returned when the index
            // is not less than the primary array length.
            if (point_resolution_index < resize_size.length) {
                return new int[] { resize_size[point_resolution_index],
                        resize_size_secondary[point_resolution_index] };
            }
        }
        return null;
    }

    /**
     * Returns the point size array resource for the layer
     * 
     * @param layer_name
     * @return
     */
    private int getPointSizeArray(String layer_name) {
        // The user-location layer has its own width list; all other names, including null, use the
        // general point list.
        if (layer_name != null && layer_name.equals("userLocation"))
            return R.array.map_user_location_resize_width_list;
        return R.array.map_point_resize_size_list;
    }

    private int getPointResolutionArray(String layer_name) {

        // The IDEZAR and Google tilesets have different resolution values, so each has its own
        // threshold list.
        if (getAppInterface().getBaseLayer().equals(BaseLayerType.IDEZAR)) // array
                                                                           // of
                                                                           // resource
                                                                           // stored
                                                                           // differently
                                                                           // depending
                                                                           // on
                                                                           // tileset
        {
            return R.array.map_point_resize_resolution_list;
        }
        return R.array.map_point_resize_resolution_google_list;
    }

    /**
     * Returns the index of the resolution to use for the current map resolution, or -2 if there
     * are no resolutions
     * 
     * @param resizeSizeResolutions
     * @return
     */
    private int findResolutionIndex(String[] resizeSizeResolutions) {
        double current_resolution;

        // On IDEZAR the resolution comes from the list built by computeResolutions, in degrees per
        // pixel. On other base layers it comes straight from the map.
        if (getAppInterface().getBaseLayer().equals(BaseLayerType.IDEZAR)) {
            current_resolution = getCurrentResolution();
        } else {
            current_resolution = facade.getMap().getResolution();
        }

        // The entries are walked from the first: with thresholds {"100", "50", "25"}, a resolution
        // of 200 or 60 gives index 0, exactly 50 gives 1, and 10 gives 2, the last index.
        if (resizeSizeResolutions != null) {
            int i;
            int length = resizeSizeResolutions.length;
            for (i = 0; i < length; i++) {
                // A non-numeric entry makes parseDouble throw NumberFormatException out of this
                // method.
                double r = Double.parseDouble(resizeSizeResolutions[i]);
                if (current_resolution > r) {
                    // the previous resolution, or the first one
                    return i == 0 ? 0 : i - 1;
                } else if (current_resolution == r) {
                    return i;
                }
            }
            // smaller than all resolutions: the last one
            return length - 1;
        }
        // -2 marks a null array; an empty array returns length - 1, which is -1. Callers only
        // accept indexes of 0 or more.
        return -2;
    }

    /**
     * Creates a GEOJSON Feature, adding properties needed by the map
     * 
     * @param context
     * @param type
     * @param geometry_type
     * @param geometry_coordinates
     * @param id
     * @return
     * @throws GeoJsonException
     * @throws JSONException
     */
    private GeoJsonFeature createGeoJsonFeature(Context context, String type,
            String geometry_type, JSONArray geometry_coordinates, String id)
            throws GeoJsonException, JSONException {
        // Builds the property map that the map layer reads: a type under the same attribute name
        // the style handler uses, plus selectable, touchable and navigable flags. A non-null id is
        // also set as the feature id.
        GeoJsonFeature feature = new GeoJsonFeature();
        feature.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringSelectable),
                id != null);
        if (id != null) {
            feature.setId(id);
        }

        feature.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringType), type);
        feature.setProperty(
                context.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.FALSE);
        feature.setProperty(
                context.getString(R.string.constant_wmsclient_geoJSONStringTouchable), Boolean.FALSE);

        feature.setProperty(
                context.getString(R.string.constant_wmsclient_geoJSONStringNavigable), Boolean.FALSE);

        // A Point takes [lon, lat] coordinates and a LineString takes an array of such pairs, as
        // drawRoute builds them.
        JSONObject jsonGeometry = new JSONObject();
        jsonGeometry.put("type", geometry_type);
        jsonGeometry.put("coordinates", geometry_coordinates);
        feature.setGeometry(jsonGeometry);
        return feature;
    }

    /**
     * Returns the touch tolerance array resource for the layer, or -1 if there is none
     * 
     * @param layer_name
     * @return
     */
    private int getRouteSizeResourceOrNone(String layer_name) {
        if (layer_name != null && layer_name.equals("userLocation")) {
            // no touch tolerance array is defined for the user location
        }
        return -1;
    }

    /**
     * Whether the selected icon is resized as well
     * 
     * @param layer_name
     * @return
     */
    private boolean shouldResizeSecondary(String layer_name) {
        return true;
    }

    /**
     * A switch on a null layer name throws NullPointerException. Only "Street" and "route" count
     * as street or route.
     */
    private boolean isStreetOrRoute(Layer layer) {
        String name = layer.getName();
        switch (name) {
            case "Street":
            case "route":
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the three overlay layer names count as marker layers; the line check uses this to skip
     * them.
     */
    private boolean isMarkerLayer(Layer layer) {
        String name = layer.getName();
        switch (name) {
            case "userLocation":
            case "parkLocationConfirmed":
            case "parkLocationUnconfirmed":
                return true;
        }
        return false;
    }

    /**
     * The resolution in this set of values is increased by two at each zoom level
     */
    private void computeResolutions(Extent mapBounds, int zoomLevel) {
        // Out-of-range zoom levels return before the list is touched, so an existing list keeps
        // its values and a null list stays null.
        if (zoomLevel < 0 || zoomLevel >= facade.getMap().getNumZoomLevels())
            return;
        // An existing list is cleared so that a rebuild does not append to old values.
        if (resolutions == null) {
            resolutions = new ArrayList<Double>();
        } else if (resolutions.size() > 0) {
            resolutions.clear();
        }
        // the last resolution corresponds to the real zoom level defined on the
        // map
        List<Double> zoomlevelResolutions = facade.getMap().getResolutions();
        int mapNumZoomLevels = zoomlevelResolutions.size();
        double width = Double.valueOf(mapBounds.getWidth());
        double height = Double.valueOf(mapBounds.getHeight());
        // Degrees per pixel at the given zoom, taking the larger of the width and height ratios so
        // that the whole extent fits the view.
        double r = Math.max(width / facade.getMap().getWidth(),
                height / facade.getMap().getHeight());
        // the first resolutions correspond to the increased resolutions
        for (int i = 0, j = 0; i < zoomLevel; i++, j++) {
            // Coarser levels double at each step up: with zoomLevel 2 and r = 10 this adds 40 and
            // then 20.
            resolutions.add(r * Math.pow(2, zoomLevel - (j)));
        }
        // the last resolutions correspond to the real zoom level defined on the
        // map
        int i = zoomLevel;
        do {
            // The entry at zoomLevel is r itself, and each later entry halves the previous one.
            // With 5 map levels, r = 10 and zoomLevel 2, the list becomes [40, 20, 10, 5, 2.5].
            r = i == zoomLevel ? r : resolutions.get(i - 1).doubleValue() / 2;
            resolutions.add(r);
            i++;
        } while (i < mapNumZoomLevels);
    }

    /**
     * True for street and route layers
     * 
     * @param layer
     *            Layer to check
     */
    private boolean isLineLayer(Layer layer) {
        // Uses the same names as isStreetOrRoute; a null name throws NullPointerException.
        String name = layer.getName();
        switch (name) {
            case "Street":
            case "route":
                return true;
        }
        return false;
    }

    public void centerOnParkLocation() {

        // center the map on the location marker if it exists
        Point loc = parkLocationMarker != null ? parkLocationMarker.getLocation() : null;
        // Uses the marker's stored location even when the overlay is hidden or outside the max
        // extent; nothing happens only when the overlay or its location is missing.
        if (loc != null) {
            centerMapOn(loc.getX(), loc.getY(), loc.getProjection());
        }
    }

    /**
     * True only for a visible overlay with a location inside the map's max extent (see
     * isMarkerValid).
     */
    public boolean hasUserLocation() {
        return isMarkerValid(userLocationMarker);
    }

    public void fitBoundsToParkAndUser() {
        Point pPark = parkLocationMarker != null ? parkLocationMarker.getLocation() : null;
        Point pUser = userLocationMarker != null ? userLocationMarker.getLocation() : null;
        // Nothing happens unless both overlays exist and have locations.
        if (pPark != null && pUser != null) {

            // The user point is reprojected into the park point's projection so that the min/max
            // comparisons below use the same units.
            if (!pPark.getProjection().equals(pUser.getProjection())) {
                pUser.changeProjection(pPark.getProjection());
            }

            double minX = Math.min(pPark.getX(), pUser.getX());
            double maxX = Math.max(pPark.getX(), pUser.getX());

            double minY = Math.min(pPark.getY(), pUser.getY());
            double maxY = Math.max(pPark.getY(), pUser.getY());

            Extent bounds = new Extent(minX, minY, maxX, maxY, pPark.getProjection());
            Coordinates center = bounds.getCenter();
            // Starts from the library's zoom for the box and, in the loop, steps out one level at
            // a time until the computed view contains both points. It stops at zoom 0 even if they
            // still do not fit.
            int zoom = facade.getMap().getZoomForExtent(bounds);
            Extent zoomBounds = facade.getMap().calculateExtent(center, zoom);

            // wms client not using zoom levels, but resolutions. Must find the correct
            // resolution (zoom level) so that it centers and contains all markers.
            while (zoom > 0 && !zoomBounds.contains(bounds)) {
                zoom--;
                zoomBounds = facade.getMap().calculateExtent(center, zoom);
            }
            // The map is centered on the midpoint of the two locations at the last zoom tried.
            facade.getMap().moveTo(center, zoom);
        }
    }

    public void moveLayerToBottom(Layer layer) {
        // Position 0 is the bottom of the layer order and numLayers - 1 is the top, as
        // moveLayerToTop uses.
        getMapFacade().getMap().changeLayerPosition(layer, 0);
    }

    public void centerOnUserLocation() {
        // center the map on the location marker if it exists
        Point loc = userLocationMarker != null ? userLocationMarker.getLocation() : null;
        // As with the park location, a hidden overlay still centers the map if it has a location.
        if (loc != null) {
            centerMapOn(loc.getX(), loc.getY(), loc.getProjection());
        }
    }

    /**
     * Remove route from map
     */
    public void clearRoute() {
        // Empties the "route" layer. drawRoute itself does not remove earlier route features.
        clearLayer("route");
    }

    /**
     * Zoom to the given extent (no markers should exist outside it)
     * 
     * @param extent
     */
    public void zoomToExtent(Extent extent) {
        // After destroy, facade is null, so the call returns before using it.
        if (destroyed)
            return;

        // fit to bounds
        boolean isMapGoogle = getMapFacade().getMap().getBaseLayer() instanceof Google;
        // Working on a clone leaves the caller's extent, such as routeExtent, in its original
        // projection.
        Extent extentClone = extent.clone();

        if (!isMapGoogle) {

            // An extent with no projection is treated as EPSG:4326.
            String mapProjection = extentClone.getProjection();
            if (mapProjection == null) {
                mapProjection = "EPSG:4326";
            }
            String mapCrsUrn = getMapFacade().getMap().getProjection();

            // Change extent to the same epsg code as the map
            if (!mapCrsUrn.equals(mapProjection)) {
                extentClone.changeProjection(mapCrsUrn);
            }

            double[] center = extentClone.getCenterArray();
            // The starting zoom comes from the library, and the view at that zoom is recomputed as
            // a bounds array from the center, that level's resolution and the view size.
            int zoom = getMapFacade().getMap().getZoomForExtent(extentClone);
            double[] bboxArray = getMapFacade()
                    .getMap()
                    .calculateBoundsArray(center[0], center[1],
                            getMapFacade().getMap().getResolutions().get(zoom).doubleValue(),
                            getMapFacade().getMap().getHeight(),
                            getMapFacade().getMap().getWidth());

            // wms client not using zoom levels, but resolutions. Must find the correct
            // resolution (zoom level) so that it centers and
            // contains all markers.
            // DO NOT CHANGE ZOOM less than 0
            while (zoom > 0 && !Extent.contains(bboxArray[0], bboxArray[1], bboxArray[2],
                    bboxArray[3], mapCrsUrn, extentClone.getMinX(), extentClone.getMinY(),
                    extentClone.getMaxX(), extentClone.getMaxY(), mapCrsUrn)) {
                // Zooms out one level at a time until the view contains the whole extent, and
                // never goes below zoom 0.
                zoom--;
                bboxArray = getMapFacade().getMap().calculateBoundsArray(center[0], center[1],
                        getMapFacade().getMap().getResolutions().get(zoom).doubleValue(),
                        getMapFacade().getMap().getHeight(),
                        getMapFacade().getMap().getWidth());
            }
            getMapFacade().getMap().moveTo(center[0], center[1], zoom);
        } else {
            // In the Google branch the extent is not reprojected: Y is used as latitude and X as
            // longitude, so the extent must already be in degrees. The camera is fitted with no
            // padding.
            double[] center = extentClone.getCenterArray();
            getMapFacade()
                    .getMap()
                    .getGoogleView()
                    .getGoogleMapObject()
                    .getGoogleMap()
                    .moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    new LatLngBounds(new LatLng(extentClone.getMinY(), extentClone
                                            .getMinX()), new LatLng(extentClone.getMaxY(),
                                            extentClone.getMaxX())), 0));
            // The zoom Google picked is converted to the library's resolution index, and moveTo
            // keeps the library map at the same center and level.
            int zoom = getMapFacade()
                    .getMap()
                    .getGoogleView()
                    .getResolutionIndexForGoogleZoom(
                            getMapFacade().getMap().getGoogleView().getGoogleMapObject().getZoom());
            getMapFacade().getMap().moveTo(center[0], center[1], zoom);
        }
    }

    /**
     * Activate the view selector corresponding to the map tileset being used
     */
    public void activateViewSelector(BaseLayerType mapServer) {
        ViewSelector viewSelector;
        // Only the two enum values pick a selector; any other case returns without activating
        // anything.
        switch (mapServer) {
            case IDEZAR:
                viewSelector = idezarViewSelector;
                break;
            case GOOGLE:
                viewSelector = googleViewSelector;
                break;
            default:
                return;
        }
        viewSelector.activate();
    }

    /**
     * DrawFeatures control must exist to activate
     * 
     * @param enabled
     */
    public void setDrawEnabled(boolean enabled) {
        if (drawControl != null) {
            // The first enable activates the control; after that, enabling and disabling only
            // toggle setEnabled. Nothing happens before initDrawControl has created the control.
            if (enabled) {
                if (!drawControl.isActivated()) {
                    drawControl.activate();
                } else {
                    drawControl.setEnabled(true);
                }
            } else {
                drawControl.setEnabled(false);
            }
        }
    }

    /**
     * Must be set before any resize, icon or resolution call, since those read the base layer and
     * icon factory through getAppInterface.
     */
    public void setAppInterface(MapAppInterface appInterface) {
        this.appInterface = appInterface;
    }

    /**
     * Sets the style handler on the layer, so that line and point sizes change with the
     * resolution
     */
    public void applyStyleHandler(Vector layer) {
        // Layers given this handler are resized by the resolution checks above; a null layer is
        // ignored.
        if (layer != null) {
            layer.setStyleHandler(styleHandler);
        }
    }

    /**
     * Sets the touch tolerance from an array of touch tolerance, based on the resolution index.
     * 
     * @param f
     * @param resolution_index
     * @param touch_tolerance_array
     */
    public void applyTouchTolerance(Feature f, int resolution_index, int[] touch_tolerance_array) {

        // The tolerance is taken from the array at the resolution index; a null array or an index
        // past its end leaves the feature unchanged.
        if (touch_tolerance_array != null && resolution_index < touch_tolerance_array.length) {
            f.setTouchingTolerance(touch_tolerance_array[resolution_index]);
        }
    }

    public void hideParkLocation() {
        // Hiding keeps the overlay and its location. isMarkerValid then reports false because the
        // overlay is not visible.
        if (parkLocationMarker != null) {
            parkLocationMarker.setVisible(false);
        }
    }

    public void hideParkUnconfirmedLocation() {
        if (parkUnconfirmedMarker != null) {
            parkUnconfirmedMarker.setVisible(false);
        }
    }

    public void removeParkUnconfirmedLocation() {
        if (parkUnconfirmedMarker == null) {
            return;
        }
        // The overlay is removed from the map and the field is cleared, so the next
        // showParkUnconfirmedLocation builds it again with new layout and listener arguments.
        parkUnconfirmedMarker.remove();
        // a later show creates the marker again
        parkUnconfirmedMarker = null;
    }

    public void hideUserLocation() {
        if (userLocationMarker != null) {
            userLocationMarker.setVisible(false);
        }
    }

    public void destroy() {

        // Set first, so listeners that fire during or after teardown see it before the fields they
        // need are nulled.
        destroyed = true;

        if (resolutions != null) {
            resolutions.clear();
        }
        resolutions = null;
        facade = null;
        appInterface = null;
        userLocationMarker = null;
        parkLocationMarker = null;
        parkUnconfirmedMarker = null;
        idezarViewSelector = null;
        googleViewSelector = null;
        drawControl = null;
        defaultMarkerPosition = "TOP";
        defaultSelectedMarkerPosition = "TOP";
        // Layers already given the handler through setStyleHandler are not changed here.
        styleHandler = null;
    }

    public void setParkLocation(Context context, double x, double y) {
        // The coordinates are taken as EPSG:4326 longitude (x) and latitude (y), and the map is
        // not moved.
        showParkLocation(context, x, y, false);
    }

    public void setParkLocationInProjection(Context context, double x, double y, String projection) {
        setParkLocationWithOptions(context, x, y, projection, false);
    }

    public void setParkLocationWithOptions(Context context, double x, double y, String projection,
            boolean moveToLocation) {
        // Point must be in 4326
        double _x = x;
        double _y = y;
        // A single point is reprojected by building a zero-size extent at that point, changing its
        // projection and reading the min corner back.
        if (projection != null && projection.compareTo("EPSG:4326") != 0) {
            Extent ex_ = new Extent(_x, _y, _x, _y, projection);
            ex_.changeProjection("EPSG:4326");
            _x = ex_.getMinX();
            _y = ex_.getMinY();
        }
        // A null projection or EPSG:4326 passes the coordinates through unchanged.
        showParkLocation(context, _x, _y, moveToLocation);
    }

    /**
     * Places a marker which should be used on map to show that the user has parked
     * 
     * @param context
     * @param x
     * @param y
     */
    public void showParkLocation(Context context, double x, double y, boolean moveToLocation) {
        // The overlay is created on first use and reused afterwards; each call makes it visible
        // again, resets the normal icon and moves it.
        if (parkLocationMarker == null) {
            parkLocationMarker = createParkLocationMarker(context);
        }
        parkLocationMarker.setVisible(true);
        parkLocationMarker.setIcon(R.drawable.ic_park_normal);
        parkLocationMarker.setLocation(x, y, "EPSG:4326");
        // Either the marker layer is only refreshed, or the map is centered on the new location
        // instead.
        if (!moveToLocation) {
            parkLocationMarker.refreshLayer();
        } else {
            centerMapOn(x, y, "EPSG:4326");
        }
    }

    public void setParkLocationFromLocation(Context context, Location loc) {
        // Location longitude becomes x and latitude becomes y.
        setParkLocation(context, loc.getLongitude(), loc.getLatitude());
    }

    /**
     * Places a marker which should be used on map to show that the user needs to confirm the
     * parking
     * 
     * @param context
     * @param x
     * @param y
     * @param geoSpatialPosition
     *            True to use the GPS maptip layout
     */
    public void showParkUnconfirmedLocation(Context context, double x, double y,
            boolean geoSpatialPosition, View.OnClickListener clickListener) {
        // The layout flag and click listener only apply when the overlay is created; later calls
        // keep the first ones until removeParkUnconfirmedLocation clears the field.
        if (parkUnconfirmedMarker == null) {
            parkUnconfirmedMarker = createParkUnconfirmedMarker(context, geoSpatialPosition,
                    clickListener);
        }
        parkUnconfirmedMarker.setVisible(true);
        parkUnconfirmedMarker.setIcon(R.drawable.ic_park_stale);
        parkUnconfirmedMarker.setLocation(x, y, "EPSG:4326");
        parkUnconfirmedMarker.refreshLayer();
        // After refreshing the layer, the maptip is shown and updated at the new position each
        // time.
        parkUnconfirmedMarker.showMapTip();
        parkUnconfirmedMarker.updateMapTip();
    }

    public void showParkUnconfirmedLocationFromLocation(Context context, Location loc,
            boolean geoSpatialPosition, View.OnClickListener clickListener) {
        showParkUnconfirmedLocation(context, loc.getLongitude(), loc.getLatitude(),
                geoSpatialPosition, clickListener);
    }

    /**
     * Draws the route on the map and zooms to it once it has been loaded
     */
    public void drawRoute(Context context, List<GeoPoint> geopoints, boolean resizeSecondary,
            SelectExcludingFeatures strategy) throws GeoJsonException, JSONException {

        // geopoints must hold at least one point, because the first and last entries are read
        // without a check. With a single point, the start and end features coincide.
        FeatureCollection geojson = new FeatureCollection();

        // START FEATURE (always point!)
        JSONArray startCoordinatesArray = new JSONArray();
        // GeoJSON order: longitude first, then latitude.
        startCoordinatesArray.put(geopoints.get(0).getLongitude());
        startCoordinatesArray.put(geopoints.get(0).getLatitude());

        String startfeatureType = context
                .getString(R.string.constant_wmsclient_geoJSONStringTypeRouteStart);
        GeoJsonFeature startFeature = createGeoJsonFeature(context, startfeatureType, "Point",
                startCoordinatesArray, null);
        geojson.addFeature(startFeature);

        // END FEATURE (always point!)
        JSONArray endCoordinatesArray = new JSONArray();

        endCoordinatesArray.put(geopoints.get(geopoints.size() - 1).getLongitude());
        endCoordinatesArray.put(geopoints.get(geopoints.size() - 1).getLatitude());

        String endfeatureType = context
                .getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd);

        GeoJsonFeature endFeature = createGeoJsonFeature(context, endfeatureType, "Point",
                endCoordinatesArray, null);
        geojson.addFeature(endFeature);

        // LINE FEATURE
        JSONArray lineCoordinates = new JSONArray();
        Extent ex = null;
        Double d_x = null, d_y = null, d_x_ma = null, d_y_ma = null;

        // create a line feature from the points
        int max_points = Integer.parseInt(context.getString(R.string.config_wmsclient_route_max_points));
        if (geopoints.size() > max_points) {
            Vertex[] points = new Vertex[geopoints.size()];
            for (int i = 0, j = geopoints.size(); i < j; i++) {
                GeoPoint geopoint = geopoints.get(i);
                points[i] = new Vertex(geopoint.getLongitude(), geopoint.getLatitude());
            }

            // simplify the line until it has few enough points
            Vertex[] vdp = points;
            double minDistance = 0.00001;
            // Each pass simplifies the full original array with a larger tolerance, starting at
            // 0.00002 and growing by 0.00001, until the result has no more than max_points
            // vertices. The tolerance is in degrees, since the vertices are longitude/latitude.
            while (vdp.length > max_points) {
                minDistance = minDistance + 0.00001;
                vdp = LineSimplifier.simplify(points, minDistance);
            }
            int numVdp = vdp.length;
            for (int i = 0; i < numVdp; i++) {
                Vertex geopoint = vdp[i];
                JSONArray array = new JSONArray();
                double lon = geopoint.x;
                double lat = geopoint.y;
                array.put(lon);
                array.put(lat);
                lineCoordinates.put(array);
                // The bounding box is taken from the coordinates actually written, so after
                // simplification it covers the simplified line.
                d_x = d_x == null ? lon : Math.min(d_x, lon);
                d_y = d_y == null ? lat : Math.min(d_y, lat);
                d_x_ma = d_x_ma == null ? lon : Math.max(d_x_ma, lon);
                d_y_ma = d_y_ma == null ? lat : Math.max(d_y_ma, lat);
            }
        } else {
            // Routes within the limit are written point by point, unsimplified.
            for (GeoPoint geopoint : geopoints) {
                JSONArray array = new JSONArray();
                double lon = geopoint.getLongitude();
                double lat = geopoint.getLatitude();
                array.put(lon);
                array.put(lat);
                lineCoordinates.put(array);

                d_x = d_x == null ? lon : Math.min(d_x, lon);
                d_y = d_y == null ? lat : Math.min(d_y, lat);
                d_x_ma = d_x_ma == null ? lon : Math.max(d_x_ma, lon);
                d_y_ma = d_y_ma == null ? lat : Math.max(d_y_ma, lat);
            }
        }
        // d_x stays null only when no coordinate was written, and then routeExtent becomes null
        // and no zoom follows.
        if (d_x != null) {
            ex = new Extent(d_x, d_y, d_x_ma, d_y_ma, MapRouteLauncher.PROJECTION);
        }

        // route has been put in layer as valid geojson
        GeoJsonFeature routeFeature = createGeoJsonFeature(context, context
                .getString(R.string.constant_wmsclient_geoJSONStringTypeGeometry), "LineString",
                lineCoordinates, null);
        geojson.addFeature(routeFeature);

        // Kept in a field because the load listener is registered only once; each later load then
        // zooms to the most recently drawn route.
        routeExtent = ex;

        geojson.setProjection(MapRouteLauncher.PROJECTION);

        Vector routeLayer = (Vector) this.facade.getMap().getLayerByName("route");

        // The layer, its style handler, load listener, strategy and click behaviour are set up
        // only on the first call. The strategy argument is ignored on later calls.
        if (routeLayer == null) {
            // Create the route layer
            routeLayer = new Vector("route");
            routeLayer.setStyleHandler(styleHandler);
            this.facade.getMap().addLayer(routeLayer);

            final String eventName = context.getString(R.string.constant_wmsclient_eventDataLoaded);
            ActionListener loadEventListener = new ActionListener() {

                @Override
                public boolean actionPerformed(Event e) {
                    // The event object carries the source layer name; only loads of "route" are
                    // handled.
                    if (e.getType().equals(eventName) && e.getObject() != null) {
                        if (destroyed) {
                            return false;
                        }
                        String source = (String) e.getObject();
                        if (source.compareTo("route") == 0) {
                            Vector route = (Vector) facade.getMap().getLayerByName(
                                    "route");
                            int feature_count = route.getNumFeatures();
                            for (int i = 0; i < feature_count; i++) {
                                Feature feature = route.getFeature(i);
                                if (feature == null) {
                                    continue;
                                }

                                // make it not selectable
                                feature.setSelectable(false);
                                // Every loaded route feature, including start and end points, is
                                // made not selectable, navigable or touchable on the Feature
                                // objects themselves.
                                feature.setNavigable(false);
                                feature.setTouchable(false);

                                feature.getGeometry().getType();
                            }

                            // zoom to the route
                            if (routeExtent != null) {
                                // Zooms once the features exist in the layer; zooming before the
                                // load event would work on an empty layer.
                                zoomToExtent(routeExtent);
                            }
                        }
                    }
                    return false;
                }
            };
            routeLayer.getEvents().register(loadEventListener, eventName);

            if (strategy != null) {
                routeLayer.addStrategy(strategy);
            }

            // unselect features when clicking on the map
            routeLayer.setUnselectFeaturesOnMapClick(true);
        }

        // New features are added to the existing "route" layer without removing earlier ones; call
        // clearRoute first to replace a route.
        facade.addGeoJSON(geojson.getJSONObject(), "route", false);

        // Park then user, so the user marker ends up above both the park marker and the route.
        moveParkLocationToTop();
        moveUserLocationToTop();
    }

    public void showUserLocationWithStrategy(Context context, double x, double y, int icon_res,
            SelectExcludingFeatures strategy, boolean moveToLocation) {

        // The strategy is used only when the overlay is first created; an existing overlay keeps
        // the strategy it was built with.
        if (userLocationMarker == null) {
            userLocationMarker = createUserLocationMarkerWithStrategy(context, strategy);
        } else {
            userLocationMarker.setVisible(true);
        }

        // The icon resource is applied on every call, so the caller can switch the user icon each
        // time.
        userLocationMarker.setIcon(icon_res);
        userLocationMarker.setLocation(x, y, "EPSG:4326");

        if (!moveToLocation) {
            userLocationMarker.refreshLayer();
        } else {
            centerMapOn(x, y, "EPSG:4326");
        }

    }

    public void showUserLocation(Context context, double x, double y, int icon_res,
            boolean moveToLocation) {

        // Same flow as showUserLocationWithStrategy, but the overlay is created without a
        // strategy.
        if (userLocationMarker == null) {
            userLocationMarker = createUserLocationMarker(context);
        } else {
            userLocationMarker.setVisible(true);
        }

        userLocationMarker.setIcon(icon_res);
        userLocationMarker.setLocation(x, y, "EPSG:4326");

        if (!moveToLocation) {
            userLocationMarker.refreshLayer();
        } else {
            centerMapOn(x, y, "EPSG:4326");
        }

    }

    public void showUserLocationFromLocationWithStrategy(Context context, Location loc, int icon_res,
            SelectExcludingFeatures strategy, boolean moveToLocation) {
        showUserLocationWithStrategy(context, loc.getLongitude(), loc.getLatitude(), icon_res,
                strategy, moveToLocation);
    }

    public void showUserLocationFromLocation(Context context, Location loc, int icon_res,
            boolean moveToLocation) {
        showUserLocation(context, loc.getLongitude(), loc.getLatitude(), icon_res, moveToLocation);
    }

    /**
     * Returns map center in the given projection, or in the map projection if it is null
     * 
     * @return
     */
    public double[] getMapCenterInProjection(String projection) {
        double[] as400_center_vector = null;
        Coordinates geopoint = getMapFacade().getMap().getCenter();
        // A null projection returns the center in the map's own projection; otherwise it is
        // converted from the center's projection.
        if (projection == null) {
            as400_center_vector = new double[] { geopoint.getX(), geopoint.getY() };
        } else {
            as400_center_vector = Coordinates.changeProjection(geopoint.getX(), geopoint.getY(),
                    geopoint.getProjection(), projection);
        }
        return as400_center_vector;
    }

    public Point getParkLocationInProjection(String projection) {
        // null unless the park overlay is visible, located and inside the max extent.
        return isParkLocationValid() ? parkLocationMarker.getGeometryPoint(projection) : null;
    }

    public MapAppInterface getAppInterface() {
        return appInterface;
    }

    /**
     * 
     * @return map center
     */
    public Coordinates getMapCenter() {
        return facade.getMap().getCenter();
    }

    /**
     * Returns map center in the map projection
     * 
     * @return
     */
    public double[] getMapCenterArray() {
        return getMapCenterInProjection(null);
    }

    public Facade getMapFacade() {
        return facade;
    }

    public int getMapZoomLevel() {
        return facade.getMap().getZoomLvl();
    }

    /**
     * Gets location in 4326
     * 
     * @return
     */
    public Point getParkLocation() {
        // The location is returned in EPSG:4326 whatever projection the overlay stores it in.
        return isParkLocationValid() ? parkLocationMarker.getGeometryPoint("EPSG:4326")
                : null;
    }

    /**
     * Gets location in 4326
     * 
     * @return
     */
    public Point getParkUnconfirmedLocation() {
        return isParkUnconfirmedValid() ? parkUnconfirmedMarker.getGeometryPoint("EPSG:4326")
                : null;
    }

    public Point getUserLocation() {
        // Unlike the park getters, the stored location is returned in its own projection, and only
        // when hasUserLocation is true.
        return hasUserLocation() ? userLocationMarker.getLocation() : null;
    }

    public Point getParkUnconfirmedLocationInProjection(String projection) {
        return isParkUnconfirmedValid() ? parkUnconfirmedMarker.getGeometryPoint(projection) : null;
    }

    public boolean isParkLocationInExtent() {
        return isMarkerInExtent(parkLocationMarker);
    }

    /**
     * Park location marker must exist. This creates a draw control for park location, so that when you drag the
     * marker, you may update the location marker easily
     * 
     * @param context
     */
    public void initDrawControl(Context context) {
        // marker must exist so that it can be dragged
        if (parkLocationMarker == null) {
            // A hidden placeholder at 0,0 is created so that its layer exists for the draw control
            // to attach to; a later showParkLocation makes it visible and moves it.
            parkLocationMarker = createParkLocationMarker(context);
            parkLocationMarker.setVisible(false);
            parkLocationMarker.setLocation(0, 0, "EPSG:4326");
        }

        Vector layer = (Vector) facade.getMap().getLayerByName(parkLocationMarker.getLayerName());
        // The control edits the park marker's layer, so dragging the marker changes that layer's
        // feature.
        drawControl = new DrawFeatures(layer, true);
        facade.getMap().addControl(drawControl);
        drawControl.activate();
    }

    /**
     * Is marker in extent
     * 
     * @return
     */
    public boolean isMarkerInExtent(MapTipOverlay marker) {
        // The extent test is already part of isMarkerValid, so a missing, hidden or unlocated
        // overlay gives false before the check below is repeated.
        if (marker == null || (marker != null && !isMarkerValid(marker))) {
            return false;
        }
        Point loc = marker.getLocation();
        return isInExtent(loc.getX(), loc.getY(), loc.getProjection());
    }

    public void moveLayerToTop(Layer layer) {
        // numLayers - 1 is the top position, drawn over every other layer.
        getMapFacade()
                .getMap()
                .changeLayerPosition(layer, getMapFacade().getMap().getNumLayers() - 1);
    }

    public void moveParkLocationToTop() {
        moveMarkerToTop(parkLocationMarker);
    }

    /**
     * Moves the marker layer to the top of the map
     * 
     * @param marker
     */
    public void moveMarkerToTop(MapTipOverlay marker) {
        // A null overlay or an overlay without a layer leaves the layer order unchanged.
        Layer layer = marker != null ? marker.getLayer() : null;
        if (layer != null) {
            facade.getMap().changeLayerPosition(layer, facade.getMap().getNumLayers() - 1);
        }
    }

    public boolean isInExtent(double x, double y, String projection) {
        Coordinates coords = new Coordinates(x, y, projection);
        // A map with no max extent accepts every location; otherwise the facade tests the point
        // against that extent.
        return facade.getMap().getMaxExtent() == null || facade.isLocationInExtent(coords, facade.getMap().getMaxExtent());
    }

    public void moveUserLocationToTop() {
        moveMarkerToTop(userLocationMarker);
    }

    public boolean isLocationInExtent(Location loc) {
        return isInExtent(loc.getLongitude(), loc.getLatitude(), "EPSG:4326");
    }

    public boolean isParkLocationValid() {
        return isMarkerValid(parkLocationMarker);
    }

    public void centerMapOn(double x, double y, String coordsSystem) {
        // -1 calls moveTo without a zoom level argument.
        moveMap(x, y, coordsSystem, -1);
    }

    public boolean isParkUnconfirmedValid() {
        return isMarkerValid(parkUnconfirmedMarker);
    }

    // ****************
    // MAP MOVEMENT
    // ****************

    public void moveMap(double x, double y, String coordsSystem, int level) {
        // Any level above -1 is passed to moveTo; -1 or lower uses the overload without a level.
        if (level > -1) {
            facade.getMap().moveTo(new Coordinates(x, y, coordsSystem), level);
        } else {
            facade.getMap().moveTo(new Coordinates(x, y, coordsSystem));
        }
    }

    /**
     * Is marker visible and in extent
     * 
     * @param marker
     * @return
     */
    public boolean isMarkerValid(MapTipOverlay marker) {
        // Requires a non-null overlay that is visible, has a location, and lies inside the max
        // extent. The has/get/valid helpers above all build on this.
        return marker != null
                && marker.isVisible()
                && marker.getLocation() != null
                && isInExtent(marker.getLocation().getX(), marker.getLocation().getY(), marker
                        .getLocation().getProjection());
    }

    public void centerMapOnLocation(Location lo) {
        moveMapToLocation(lo, -1);
    }

    public void moveMapToLocation(Location lo, int level) {
        // Location longitude and latitude are passed as EPSG:4326 x and y.
        moveMap(lo.getLongitude(), lo.getLatitude(), "EPSG:4326", level);
    }

    public boolean isParkUnconfirmedInExtent() {
        return isMarkerInExtent(parkUnconfirmedMarker);
    }

    /**
     * Chooses the point resolution thresholds and where findResolutionIndex reads the current
     * resolution from.
     */
    public enum BaseLayerType {
        IDEZAR, GOOGLE
    }

    public interface FeatureIconFactory {
        /**
         * isSecondary true asks for the icon used when a feature is selected, as
         * changeStyleForNewResolution calls it.
         */
        int getIconResource(String type, boolean isSecondary);

        /**
         * Returns the marker position of the icon, or null for the default one
         */
        String getMarkerPosition(String type, boolean isSecondary);
    }

    public interface MapAppInterface {
        BaseLayerType getBaseLayer();

        /**
         * Bitmaps are cached by drawable resource id, so a decoded icon is shared by every later
         * lookup of the same resource.
         */
        Bitmap getCachedBitmap(int iconResource);

        void cacheBitmap(int iconResource, Bitmap bitmap);

        FeatureIconFactory getPoiIconFactory();

        MapActivity getMapActivityReference();
    }

}
