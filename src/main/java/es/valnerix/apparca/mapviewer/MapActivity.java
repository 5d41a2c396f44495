package es.valnerix.apparca.mapviewer;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.os.Bundle;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;

import es.valnerix.apparca.R;
import es.valnerix.apparca.StyleableAttrIds;

/**
* Base activity for managing the map: layers, view selectors, feature types and the overlay manager.
* 
* This activity extends the GenericMapActivity.
*
*/
public abstract class MapActivity extends GenericMapActivity {

	private Facade facade;
	
	// Overlay manager, used for managing map interaction
	public MapOverlayManager mapFacade;

	/**
	 * GSL-MapViewer facade
	 */
	protected Facade getRawFacade() {
		return facade;
	}

	/**
	 * Override to specify map OverlayManager configuration
	 */
	protected abstract MapOverlayManager.MapAppInterface createFacadeConfig();
	
	
	////////////
	////////////
	////////////  MapListener
	////////////
	////////////
	
    @Override  
    protected void onMapConfigured(final Map map) {
    	// Add facade 
    	facade = new Facade(map);
    	
    	//Add the second google layer as a base layer (optional)
    	if (this.getGoogleLayer()!=null){
	        // runOnUiThread runs at once on the UI thread and posts otherwise, so the base layer
	        // may be added after the rest of this method has run.
	        this.runOnUiThread(new Runnable(){
	        	public void run(){	     	
	        		map.addLayer(MapActivity.this.getGoogleLayer());
	        	}
	        });  	
    	}
        // Both projections are registered before any feature or park location arrives in them.
        map.addProjection("EPSG:900913");//Google
    	map.addProjection("EPSG:25830");//UTM30
        //Add view selectors
        ViewSelector vsNormal = new ViewSelector("NORMAL");
        ViewSelector vsGeo = new ViewSelector("GOOGLE");
        map.addControl(vsNormal);
        map.addControl(vsGeo);
        
        NameValueList options = new NameValueList();
        
        options.clear();
        // NOT DRAW FEATURES NOT VISIBLES IN SCREEN
        options.addValue("discriminateFeaturesByGeometryOnDraw", this.getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_draw));
        // NOT SHOW MAPTIP NOT VISIBLES IN SCREEN
        options.addValue("discriminateFeaturesByGeometryOnTouch", this.getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_touch));
        // Hardware acceleration is switched off on API 19 and above and left on below it.
        options.addValue("disableHardwareAcceleration", (android.os.Build.VERSION.SDK_INT >= 19));
        
        map.setOptions(options);
            
        // Create overlay interface
        mapFacade = new MapOverlayManager(this.facade, vsNormal, vsGeo);
        // mapFacade must be set before the listeners are registered, because the before-draw
        // branch reads it. After onDestroy it is null, so those events must not arrive then.
        mapFacade.setAppInterface(this.createFacadeConfig());
        
        // Feature visualization
        this.facade.setOverrideFeatureStyles(false);
        this.facade.setFeatureSelectablePropertyName(this.getString(R.string.constant_wmsclient_geoJSONStringSelectable));
        this.facade.setFeatureLabelPropertyName(this.getString(R.string.constant_wmsclient_geoJSONStringLabel));
        this.facade.setFeatureTypePropertyName(this.getString(R.string.constant_wmsclient_geoJSONStringType));
    
        // The TypedArray is read by index: 0 is the stroke colour, 1 is its alpha. It must be
        // recycled once both are read.
        final TypedArray a = this.obtainStyledAttributes(StyleableAttrIds.mapGeometryAttrs);
        int mainPaintColor = a.getColor(0, Color.BLACK);
        // With the attribute missing the alpha is 0, so geometry is drawn fully transparent.
        int mainPoiPaintAlpha = a.getInteger(1, 0);
        a.recycle();

        Paint geometryPaint = new Paint();
        geometryPaint.setColor(mainPaintColor);
        geometryPaint.setAntiAlias(true);
        geometryPaint.setStrokeCap(Cap.BUTT);
        geometryPaint.setStyle(Style.STROKE);
        // This must follow setColor, because setColor also replaces the alpha.
        geometryPaint.setAlpha(mainPoiPaintAlpha);

        //Feature type draw configurations
        String thisType = MapActivity.this.getString(R.string.constant_wmsclient_geoJSONStringTypeGeometry);
        // Only features whose type property equals this string get the stroke style and segment
        // drawing.
        FeatureTypeGraphicConf featTypeConfig = new FeatureTypeGraphicConf(thisType);
        //Configure how to draw geometry of the thisType
        featTypeConfig.setStyle(geometryPaint);
        //Draw the geometry segments
        featTypeConfig.setDrawGeometrySegments(true);
        //Assign the configuration to the FeatureType
        this.facade.addFeatureType(featTypeConfig);

        // Zoom and before-draw event registration
        final String zoomOutEvent = MapActivity.this.getString(R.string.constant_wmsclient_eventZoomChangedOut);
        final String zoomInEvent = MapActivity.this.getString(R.string.constant_wmsclient_eventZoomChangedIn);
        final String beforeDrawEvent = MapActivity.this.getString(R.string.constant_wmsclient_eventBeforeDrawFeature);

        ActionListener zoomListener = new ActionListener(){
			public boolean actionPerformed(Event e) {
				// compareTo == 0 is plain string equality on the event type.
				if (e.getType().compareTo(zoomOutEvent) == 0 || e.getType().compareTo(zoomInEvent) == 0) {
					onZoomChanged();
				} else if (e.getType().compareTo(beforeDrawEvent) == 0) {
					// The park location is taken from a before-draw event only while no valid one
					// exists, so the first such event sets it.
					if (!MapActivity.this.mapFacade.isParkLocationValid()) {
						Coordinates coord = (Coordinates) e.getObject();
		                MapActivity.this.mapFacade.setParkLocationInProjection(MapActivity.this.getApplicationContext(), coord.getX(), coord.getY(), coord.getProjection());
					}
				}
				return false;
			}
        };

        // Attach listeners
		this.facade.getMap().getEvents().register(zoomListener, zoomOutEvent);
		this.facade.getMap().getEvents().register(zoomListener, zoomInEvent);
		this.facade.getMap().getEvents().register(zoomListener, beforeDrawEvent);
    
        //Route start image TypeGraphic
        String thisTypeStart = MapActivity.this.getString(R.string.constant_wmsclient_geoJSONStringTypeRouteStart);
        // The same drawable is used for normal and selected states, and both anchor at TOP.
        FeatureTypeGraphicConf featTypeConfigStart = new FeatureTypeGraphicConf(thisTypeStart,
        																		R.drawable.ic_route_start,
        																		R.drawable.ic_route_start,
        																		"TOP",
        																		"TOP");
        this.facade.addFeatureType(featTypeConfigStart);
        
        //Route end image TypeGraphic
        String thisTypeEnd = MapActivity.this.getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd);
        FeatureTypeGraphicConf featTypeConfigEnd = new FeatureTypeGraphicConf(thisTypeEnd,
        																	  R.drawable.ic_route_end,
        																	  R.drawable.ic_route_end,
        																	  "TOP",
        																	  "TOP");
        this.facade.addFeatureType(featTypeConfigEnd);
        
        
        // Set map as loaded
		map.setMapLoading(false);		
	}
	
	/**
	 * Callback on zoom change
	 */
    protected void onZoomChanged() {}

    /**
     * Callback on feature selected
     */
	public void onFeatureSelected(Feature feature) {	
	}

	
	////////////
	////////////
	////////////  Overlay manager
	////////////
	////////////
	
	/**
	 * @return services and data manager for Maps. 
	 */
	public MapOverlayManager getFacade() {
		return mapFacade;
	}

	
	////////////
	////////////
	////////////  Life Cycle
	////////////
	////////////
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do nothing
    }
    
	/** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Release the overlay manager
        if (mapFacade != null) {
        	mapFacade.destroy();
        }
        
        // After destroy, getFacade returns null.
        mapFacade = null;
        facade = null;
    }
}
