package com.android.gsl_map_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.model.LatLng;

/**
 * Class:      GooglePanel (Extends from: RelativeLayout)
 * Description:
 *   The GooglePanel class is responsible for include a Google map layer in the Map object and
 * at the same time include a transparent and uniformize view panel structure. The view panel
 * structure allow the application to deal with the Google layer in the same way as with other
 * layers types.
 *
 */
public class GooglePanel extends RelativeLayout {
    private VectorOverlayPanel _overlayPanel = null;
    private Google _googleLayer = null;
    private Map _map = null;
    private GSLMapView _googleMapObject;
    private ImageViewPanel _screenCaptureView = null;

    public GooglePanel(Context context) {
        this(context, null);
    }

    public GooglePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GooglePanel(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * These constructors never call init, so _map and _overlayPanel stay null until init(Map)
     * runs. destroy, setGoogleLayer, setVisibility and a forced notifyRedraw all rely on init
     * having run first.
     */
    public GooglePanel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Constructor (public)
     * Description:
     *   In this constructor, it creates a standard GooglePanel
     *
     * Params:
     *   -- Input:
     *         ==> (Map) map: Map attribute of the Context
     */
    public GooglePanel(Map map) {
        super(map.getContext());
        init(map);
    }

    /**
     * Constructor (public)
     * Description:
     *   In this constructor, it creates a GooglePanel for the specific GoogleLayer
     *
     * Params:
     *   -- Input:
     *         ==> (Map) map: Map attribute of the Context
     *         ==> (Google) googleLayer: An specific googleLayer
     */
    public GooglePanel(Map map, Google googleLayer) {
        super(map.getContext());
        // The layer is stored before init, but its map view is not added to the layout here. Only
        // setGoogleLayer adds the map view and sets _googleMapObject.
        this._googleLayer = googleLayer;
        init(map);
    }

    /**
     * Method: destroy (public)
     * Description:
     *   This method is responsible for removing the data allocated by the attributes
     * of class.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: void
     *
     */
    public void destroy() {
        // _overlayPanel is dereferenced without a check, so destroy needs init to have run and
        // must not be called a second time.
        _overlayPanel.destroy();
        _overlayPanel = null;

        _googleLayer = null;
        _map = null;

        if(_screenCaptureView != null) {
            _screenCaptureView.destroy();
        }
        _screenCaptureView = null;
    }

    /**
     * Method: disableDrawing (public)
     * Description:
     *   This method disable the drawing attribute.
     *
     * Params:
     *   -- Input:
     *         ==> n/a
     *   -- Output:
     *         <== n/a
     *
     * Returns: void
     *
     */

    public void disableDrawing() {
        // The overlay is invalidated so that it repaints under its new drawing state.
        if(_overlayPanel != null) {
            _overlayPanel.disableDrawing();
            _overlayPanel.invalidate();
        }
    }

    /**
     * Method: enableDrawing (public)
     * Description:
     *   This method enable the drawing attribute.
     *
     * Params:
     *   -- Input:
     *         ==> n/a
     *   -- Output:
     *         <== n/a
     *
     * Returns: void
     *
     */

    public void enableDrawing() {
        if(_overlayPanel != null) {
            _overlayPanel.enableDrawing();
            _overlayPanel.invalidate();
        }
    }

    /**
     * Method: getCenter (public)
     * Description:
     *   This method is responsible for returning the coordinate of the center
     * of the produced GooglePanel.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: LatLng
     *
     */
    public LatLng getCenter() {
        // Returns null when no Google layer has been set.
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getCenter();
        }
        return null;
    }

    /**
     * Method: getGoogleLayer (public)
     * Description:
     *   This method allows the access to _googleLayer attribute.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: Google
     *
     */
    public Google getGoogleLayer() {
        return _googleLayer;
    }

    /**
     * Method: getGoogleLayerProjection (public)
     * Description:
     *   Returns the layer projection which is displayed in Google Map layer.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns String: projection description
     *
     */
    public String getGoogleLayerProjection() {
        // There is no null check, so a Google layer must be set before calling this.
        return getGoogleLayer().getProjection();
    }

    /**
     * Method: getGoogleMapObject (public)
     * Description:
     *   This method returns the Google Map Object associated with GooglePanel.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: GSLMapView
     *
     */
    public GSLMapView getGoogleMapObject() {
        // The view cached by setGoogleLayer takes priority. When the layer came only through the
        // constructor, the layer's own view is returned instead.
        if(_googleMapObject != null) {
            return _googleMapObject;
        }
        else if(_googleLayer != null) {
            return _googleLayer.getGoogleMapObject();
        }
        return null;
    }

    /**
     * Method: getGoogleZoomForResolution (public)
     * Description:
     *   This specific method for Google layer calls the method getGoogleZoomForResolution
     * of googleLayer object for returning the Google ZoomLevel associate with a resolution.
     *
     * Params:
     *   -- Input:
     *         ==> (double) resolution
     *   -- Output:
     *         <== n/a
     *
     * Returns: ZoomLevel: int (-1 is ERROR)
     */
    public int getGoogleZoomForResolution(double resolution) {
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getGoogleZoomForResolution(resolution);
        }
        // -1 is the sentinel for "no Google layer".
        return -1;
    }

    /**
     * Method: getMaxZoomLevelAvailable (public)
     * Description:
     *   This method returns the max Google Zoom level from Google Map Object
     * attribute.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: ZoomLevel: int (-1 is ERROR)
     *
     */
    public int getMaxZoomLevelAvailable() {
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getMaxZoomLevelAvailable();
        }
        return -1;
    }

    /**
     * Method: getOverlayPanel (public)
     * Description:
     *   This method turn available the access to _overlayPanel attribute.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: VectorOverlayPanel
     *
     */
    public VectorOverlayPanel getOverlayPanel() {
        return _overlayPanel;
    }

    /**
     * Method: getResolutionIndexForGoogleZoom (public)
     * Description:
     *   This method returns a resolution index associated to a specific ZoomLevel on
     * supported by the Map object.
     *
     * Params:
     *   -- Input:
     *         ==> (int) zoom
     *   -- Output:
     *      n/a
     *
     * Returns: ResolutionIndex: int (-1 is ERROR)
     *
     */
    public int getResolutionIndexForGoogleZoom(int zoom) {
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getResolutionIndexForGoogleZoom(zoom);
        }
        return -1;
    }

    /**
     * Method: getScreenCaptureView (public)
     * Description:
     *   This method returns the screen capture view.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: ImageViewPanel
     *
     */
    public ImageViewPanel getScreenCaptureView() {
        return _screenCaptureView;
    }

    /**
     * Method: getZoom (public)
     * Description:
     *   This method returns the zoom level of Google layer.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: ZoomLevel: int (-1 is ERROR)
     *
     */
    public int getZoom() {
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getZoom();
        }
        return -1;
    }

    /**
     * Method: getZoomForResolution (public)
     * Description:
     *   This method returns the zoom level of Google layer for the given resolution.
     *
     * Params:
     *   -- Input:
     *         ==> (double) resolution
     *   -- Output:
     *         <== n/a
     *
     * Returns: ZoomLevel: int (-1 is ERROR)
     *
     */
    public int getZoomForResolution(double resolution) {
        if(getGoogleLayer() != null) {
            return getGoogleLayer().getZoomForResolution(resolution);
        }
        return -1;
    }

    /**
     * Method: init (public)
     * Description:
     *   This method is responsible for start the GooglePanel instance
     *
     * Params:
     *   -- Input:
     *         ==> (Map) map: map context
     *
     * Returns: void
     *
     */
    public void init(Map map) {
        // The fixed id lets other code find this panel by R.id.map_google_maps_view.
        setId(R.id.map_google_maps_view);

        this._map = map;

        _overlayPanel = new VectorOverlayPanel(map.getContext());
        // The overlay consumes touch events and raises map clicks. setGoogleLayer keeps it above
        // the Google view, so touches reach the overlay first.
        _overlayPanel.setConsumeTouchEvent(true);
        _overlayPanel.setTriggerMapClick(true);


        // Full size with zero margins, so the overlay covers the panel exactly.
        LayoutParams parameters = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        parameters.leftMargin = 0;
        parameters.topMargin = 0;
        _overlayPanel.setLayoutParams(parameters);
        _overlayPanel.setMap(map);
        addView(_overlayPanel);

        ActionListener mapViewResized = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if(event.getType().compareTo("mapviewresized") == 0) {
                    // The event object is cast to RelativeLayout.LayoutParams, so a
                    // "mapviewresized" event must carry that type.
                    _map.getGoogleView().setLayoutParams((LayoutParams)event.getObject());
                }
                return false;
            }
        };
        // The listener is registered again on every init call.
        _map.getEvents().register(mapViewResized, "mapviewresized");


        // When the map disables hardware acceleration, the panel falls back to a software layer.
        if(_map.getDisableHardwareAcceleration()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * Method: isDrawingDisabled (public)
     * Description:
     *   This method verify if drawing disable attribute is set to true.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: true is the drawing is disable; otherwise, false.
     *
     */
    public boolean isDrawingDisabled() {
        if(_overlayPanel != null) {
            return _overlayPanel.isDrawingDisabled();
        }
        return false;
    }


    /**
     * Method: notifyRedraw (public)
     * Description:
     *  This method execute the google layer redraw.
     *
     * Params:
     *   -- Input:
     *      ==> (boolean) force
     *   -- Output:
     *      n/a
     *
     * Returns: void
     *
     */
    public void notifyRedraw(boolean force) {
        // Does nothing while there is no map view. A forced redraw also fires "viewpanelredrawn"
        // on the map, which needs _map to be set.
        if(getGoogleMapObject() != null) {
            getGoogleMapObject().notifyRedraw(force);
            if(force == true) {
                _map.getEvents().trigger(new Event("viewpanelredrawn"));
            }
        }
    }

    /**
     * Method: redraw (public)
     * Description:
     *   This method responsible for redraw the Google layer.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: void
     *
     */
    public void redraw() {
        // Unlike notifyRedraw, this refreshes the layer itself rather than its map view.
        if(_googleLayer != null) {
            _googleLayer.refresh();
        }
    }

    /**
     * Method: redrawOverlay (public)
     * Description:
     *   This method refreshes the overlay panel.
     *
     * Params:
     *   -- Input:
     *      n/a
     *   -- Output:
     *      n/a
     *
     * Returns: void
     *
     */
    public void redrawOverlay() {
        if(_overlayPanel != null) {
            _overlayPanel.refreshPanel();
        }
    }

    /**
     * Method: redrawOverlay (public)
     * Description:
     *   This method does nothing.
     *
     * Params:
     *   -- Input:
     *         ==> (double) width: overlay width
     *         ==> (double) height: overlay height
     *   -- Output:
     *         <== n/a
     *
     * Returns: void
     *
     */
    public void redrawOverlay(double width, double height) {


    }

    /**
     * Method: redrawOverlay (public)
     * Description:
     *   This method does nothing.
     *
     * Params:
     *   -- Input:
     *         ==> (int) x: x axis
     *         ==> (int) y: y axis
     *         ==> (float) scale: scale size
     *   -- Output:
     *         <== n/a
     *
     * Returns: void
     *
     */
    public void redrawOverlay(int x, int y, float scale) {


    }

    /**
     * Does nothing while no Google layer is set.
     */
    public void setCenter(LatLng latLng) {
        if(getGoogleLayer() != null) {
            getGoogleLayer().setCenter(latLng);
        }
    }

    /**
     * Method: setGoogleLayer (public)
     * Description:
     *    This method sets the Google Layer to be used. This layer should be provided
     * by the application.
     *
     * Params:
     *      -- Input:
     *            ==> (Google) googleLayer
     *      -- Output:
     *            <== n/a
     *
     * Returns: void
     */
    public void setGoogleLayer(Google googleLayer) {
        // A view is added when there is no previous layer or cached view. It is also added when
        // the new layer brings a different view object, in which case the old one is removed
        // first. Reusing the same view skips addView, because adding a child that already has a
        // parent throws IllegalStateException.
        boolean includeNewGoogleMapView = ( _googleLayer == null || _googleMapObject == null ) ? true : false;
        if(!includeNewGoogleMapView) {
            // googleLayer must not be null; it is dereferenced here and below.
            if(getGoogleMapObject() != googleLayer.getGoogleMapObject()) {
                includeNewGoogleMapView = true;
                removeView(getGoogleMapObject());
            }
        }
        _googleLayer = googleLayer;
        // The cache is updated before addView, so getGoogleMapObject already returns the new view.
        setGoogleMapObject(googleLayer.getGoogleMapObject());

        if(includeNewGoogleMapView) {
            addView(_googleLayer.getGoogleMapObject());
        }

        // Put the overlay panel above
        _overlayPanel.bringToFront();
        // Fired after the z-order change, so listeners see the overlay above the new Google view.
        _map.getEvents().trigger(new Event("addoverlayedelement"));


        // The capture view is created only once. Later calls raise it, so the stacking order is
        // Google view, then overlay, then capture view.
        if(_screenCaptureView == null) {
            _screenCaptureView = new ImageViewPanel(getContext());

            LayoutParams parameters = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Casts this panel's own params, so the panel must already have
            // RelativeLayout.LayoutParams (for example, from being added to a RelativeLayout).
            parameters.leftMargin = ((LayoutParams)this.getLayoutParams()).leftMargin;
            parameters.topMargin = ((LayoutParams)this.getLayoutParams()).topMargin;
            _screenCaptureView.setLayoutParams(parameters);
            // Horizontal displacement equals the panel's left margin, vertical is always 0. For
            // example, leftMargin 40 shifts the capture by 40 px horizontally only.
            _screenCaptureView.setViewDisplacement(parameters.leftMargin, 0);
            _screenCaptureView.setIgnoreMapSizeChanges(true);
            _screenCaptureView.setMap(_map);
            addView(_screenCaptureView);
            // INVISIBLE rather than GONE, so the view keeps its full-size layout while hidden.
            _screenCaptureView.setVisibility(GooglePanel.INVISIBLE);
            _screenCaptureView.setFocusable(true);
        }
        else {
            _screenCaptureView.bringToFront();
        }
        _screenCaptureView.invalidate();
    }

    /**
     * Method: setGoogleLayerProjection (public)
     * Description:
     *   This method configure the current Google layer projection.
     *
     * Params:
     *   -- Input:
     *      ==> (String) projection
     *   -- Output:
     *      <== n/a
     *
     * Returns: void
     */
    public void setGoogleLayerProjection(String projection) {
        // A Google layer must already be set; there is no null check.
        getGoogleLayer().changeProjection(projection);
    }

    /**
     * Method: setGoogleMapObject (public)
     * Description:
     *    This method sets the google defined in the GooglePanel.
     *
     * Params:
     *      -- Input:
     *            ==> (GSLMapView) value
     *      -- Output:
     *            <== n/a
     *
     * Returns: void
     */
    public void setGoogleMapObject(GSLMapView value) {
        _googleMapObject = value;
    }

    /**
     * Method: setVisibility (public)
     * Description:
     *    The setVisible method is responsible for set the visible attribute of the
     * GooglePanel.
     *
     * Params:
     *      -- Input:
     *            ==> (int) visibility
     *      <== n/a
     *
     * Returns: void
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Remembers whether the map was already loading. The loading flag is set and cleared here
        // only when it was not, so a caller's own loading state is left intact.
        boolean changeMapLoading = _map.isMapLoading();
        if(visibility == View.VISIBLE) {
            if(!changeMapLoading) _map.setMapLoading(true);
            // The regular map panel is hidden while the Google view is shown.
            _map.getPanel().setVisibility(View.INVISIBLE);

            // Hide the visible WMS and WMSC base layers
            int mapNumLayers = _map.getNumLayers();
            // The layer count is read once, so the layer list must not change size during the
            // loop. A failure on one layer is logged and the loop continues with the next.
            for(int pos=0 ; pos<mapNumLayers ; pos++) {
                try {
                    if(!_map.getLayers().get(pos).getVisibility()) continue;
                    // Only visible WMS and WMSC base layers are hidden. The cast treats a WMSC
                    // layer as a WMS; if that fails, the exception is caught and the layer stays
                    // visible.
                    if( (_map.getLayers().get(pos).getType().compareTo( "WMS" ) == 0
                            || _map.getLayers().get(pos).getType().compareTo( "WMSC" ) == 0)
                            && _map.getLayers().get(pos).getIsBaseLayer() ) {
                        ((WMS)_map.getLayers().get(pos)).stopRequests();
                        // "layerloaded" is fired after the requests stop, so the layer reports
                        // loaded even though its pending requests were dropped.
                        _map.getLayers().get(pos).getEvents().trigger(new Event("layerloaded"));
                        _map.getLayers().get(pos).setVisibility(false, false);
                    }
                }
                catch(Exception e) {
                    Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());
                }
            }

            // On the visible path _googleLayer must be set; it is dereferenced without a check.
            _googleLayer.setVisibility(true);
            // Pairs with restoreMapPropertiesFromGoogle in the hiding branch.
            _map.changeMapPropertiesForGoogle();
            if(_overlayPanel != null) {
                _overlayPanel.setVisibility(visibility);
            }

            enableDrawing();
            if(!changeMapLoading) _map.setMapLoading(false);
            this.requestLayout();
        }
        else {
            if(!changeMapLoading) _map.setMapLoading(true);


            disableDrawing();


            int mapNumLayers = _map.getNumLayers();
            for(int pos=0 ; pos<mapNumLayers ; pos++) {
                try {
                    // Every hidden WMS or WMSC base layer is shown again, not only those hidden by
                    // the visible branch.
                    if(_map.getLayers().get(pos).getVisibility()) continue;
                    if( (_map.getLayers().get(pos).getType().compareTo( "WMS" ) == 0
                            || _map.getLayers().get(pos).getType().compareTo( "WMSC" ) == 0)
                            && _map.getLayers().get(pos).getIsBaseLayer() ) {
                        _map.getLayers().get(pos).setVisibility(true, false);
                    }
                }
                catch(Exception e) {
                    Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());
                }
            }
            _map.getPanel().setVisibility(View.VISIBLE);

            if(_overlayPanel != null) {
                _overlayPanel.setVisibility(visibility);
            }

            // Properties are restored only if the Google layer was visible, so a repeated hide
            // does not restore them twice.
            if(_googleLayer != null && _googleLayer.getVisibility()) {
                _googleLayer.setVisibility(false);
                _map.restoreMapPropertiesFromGoogle();
            }

            if(!changeMapLoading) _map.setMapLoading(false);
        }
    }

    /**
     * Method: setZoom (public)
     * Description:
     *   This Google specific method sets the specific zoom level desired in the Google
     * base layer received.
     *
     * Params:
     *      -- Input:
     *            ==> (int) zoom
     *      -- Output:
     *            <== n/a
     *
     * Returns: void
     */
    public void setZoom(int zoom) {
        if(getGoogleLayer() != null) {
            getGoogleLayer().setZoom(zoom);
        }
    }
}
