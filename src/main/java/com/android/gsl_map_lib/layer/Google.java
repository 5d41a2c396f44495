/*
 * Embeds a Google Maps view as a base layer of the library's Map and converts between the layer's
 * resolution table (degrees per pixel in EPSG:4326, 22 entries, each half the one before) and
 * Google zoom levels. Each constructor sets defaults and then calls init, which fills the table
 * and, when spherical Mercator is on, a matching metre-based table. setMap attaches the layer: it
 * creates the view once, links it to the Map's overlay panel, and registers a listener that
 * refreshes that panel when layers are added or removed. The map-type setters forward to the view
 * and then call updateZoomLevel. Once the Google map is ready, updateZoomLevel pulls the Map's
 * zoom back inside the configured range.
 */
package com.android.gsl_map_lib.layer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.tile.WMSTile;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * <p>
 * Google Layer is used to provide access to the Google Maps API.  This layer shows
 * Google maps inside a Map control.
 * </p>
 */
public class Google extends Grid implements ActionListener {
	/**
	 * Forced as the layer projection by changeProjection, whatever projection is passed in.
	 */
	public static final String GOOGLE_PROJECTION = "EPSG:4326";
	/**
	 * Public and not final, so a change affects every instance. It caps getBoundsZoomLevel and
	 * sizes the Mercator table when the resolution table is empty.
	 */
	public static int MAX_ZOOM_LEVEL = 21;
	
	/**
	 * Null until createGoogleMapObject or setGoogleMapObject runs, and null again after destroy;
	 * most methods check it before use.
	 */
	private GSLMapView _googleGroupView;
	
	/** Máximum Zoom Level */
	private Integer _maxZoomLevel;
	
	/** Mínimum Zoom Level */
	private Integer _minZoomLevel;
	
	public boolean _closestResolution;
	
	/** Sistema de coordenadas utilizado */
	private boolean sphericalMercator;
	
	/** Resolutions per zoom level in spherical mercator */
	private ArrayList<Double> _mercatorResolutionList;
	
	private String _apiKey;
	
	/**
	 * Index is the zoom level: index 0 holds 1.40625 (360 degrees over a 256-pixel tile), and each
	 * later entry halves it.
	 */
	private ArrayList<Double> _resolutionList;
	
	/**
	 * Starts at -1 and is rewritten by getGoogleZoomLevel as the table index minus the computed
	 * Google zoom.
	 */
	private int _zoomLevelCorrection;
	
	//Callback interface for when a map is ready to be used.
	private OnMapReadyCallback mOnMapReadyCallback;
	
	/**
	 * A non-null callback is used by createGoogleMapObject in place of the default one. The
	 * default one is where setGoogleMap and setMapReady(true) are called on the view.
	 */
	public Google(String name, OnMapReadyCallback callback) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		setOnMapReadyCallback(callback);
		init();
	}
	
	public Google(String name, String apiKey) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		this._apiKey = apiKey;
		init();
	}
	
	/**
	 * The bounds go through the setters, which clamp them to 0..21. The setters run after init
	 * because the clamping reads the table size.
	 */
	public Google(String name, String apiKey, int minZoomLevel, int maxZoomLevel) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		this._apiKey = apiKey;
		init();
		setMinZoomLevel(minZoomLevel);
		setMaxZoomLevel(maxZoomLevel);
	}
	
	/**
	 * The bounds are checked against 0 to the table size (22) inclusive and must satisfy max >=
	 * min. Otherwise both stay null; for example, (5, 3) leaves the layer unbounded.
	 */
	public Google(String name, String apiKey, int minZoomLevel, int maxZoomLevel, boolean sphericalMercator) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		this._apiKey = apiKey;
		// Set before init so that init builds the Mercator table.
		this.sphericalMercator = sphericalMercator;
		init();
		if (minZoomLevel >= 0 && minZoomLevel <= this._resolutionList.size() 
				&& maxZoomLevel >= 0 && maxZoomLevel <= this._resolutionList.size()
				&& maxZoomLevel >= minZoomLevel) {
			this._minZoomLevel = minZoomLevel;
			this._maxZoomLevel = maxZoomLevel;
		} else {
			this._minZoomLevel = null;
			this._maxZoomLevel = null;
		}
	}
	
	/**
	 * The callback is replaced only when the argument is non-null.
	 */
	public Google(String name, String apiKey, int minZoomLevel, int maxZoomLevel, boolean sphericalMercator, OnMapReadyCallback callback) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		this._apiKey = apiKey;
		this.sphericalMercator = sphericalMercator;
		init();
		setMinZoomLevel(minZoomLevel);
		setMaxZoomLevel(maxZoomLevel);
		if (callback != null) {
			setOnMapReadyCallback(callback);
		}
	}
	
	public Google(String name, String apiKey, boolean sphericalMercator) {
		super(name);
		this._googleGroupView = null;
		this._apiKey = "";
		this._resolutionList = new ArrayList<Double>();
		this._closestResolution = true;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		this.sphericalMercator = false;
		this._mercatorResolutionList = null;
		this._zoomLevelCorrection = -1;
		this._apiKey = apiKey;
		this.sphericalMercator = sphericalMercator;
		init();
	}
	
    /**
     * Takes the Mercator y of a latitude, ln((1+sin)/(1-sin))/2, clamps it to ±π and halves it. A
     * latitude of 0 gives 0.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double latRadians = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(latRadians, Math.PI), -Math.PI) / 2;
    }

    /**
     * Measures the fraction of world height and width the extent covers, finds the zoom at which
     * each fits on a 256-pixel world tile, and returns the smaller zoom capped at MAX_ZOOM_LEVEL.
     * Note that the height argument comes before the width.
     */
    public static double getBoundsZoomLevel(Extent extent, int mapHeight, int mapWidth) {
    	//Elegir punto mayor
        double max_x = extent.getMaxX();
        double max_y = extent.getMaxY();
        //Elegir punto menor
        double min_x = extent.getMinX();
        double min_y = extent.getMinY();
        
        double latFraction = (latRad(max_y) - latRad(min_y)) / Math.PI;
        
        double lngDiff = max_x - min_x;
        // Handles spans that cross the antimeridian. With min 170 and max -170, the difference is
        // -340; adding 360 gives 20, so the fraction is 20/360.
        double lngFraction =  ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
        
        double latZoom = zoom(mapHeight, 256, latFraction);
        double lngZoom = zoom(mapWidth, 256, lngFraction);
        
        // A zero-width and zero-height extent gives fractions of 0 and an infinite zoom, which the
        // cap turns into 21.
        return Math.min(Math.min(latZoom, lngZoom), MAX_ZOOM_LEVEL);
	}
    
    /**
     * Computes floor(log2((mapPx/worldPx)/fraction)). For example, 512 px at a fraction of 0.5
     * gives (2/0.5) = 4, and log2 of 4 is 2.
     */
    private static double zoom(int mapPx, int worldPx, double fraction) {
        return Math.floor(Math.log(((double) mapPx / worldPx) / fraction) / Math.log(2));
    }

    /**
     * The upper bound is the smaller of the configured maximum and the view's available maximum;
     * the lower bound defaults to 0. An out-of-range zoom is moved to the Map zoom for the table
     * resolution at that bound.
     */
    private void updateZoomLevel() {
    	if (getGoogleMapObject().isMapReady() && getGoogleMapObject().getGoogleMap() != null) {
    		int zoomLevel = getZoomForResolution(_map.getResolution());
	    	int googleMaxZoomLevel = getMaxZoomLevelAvailable();
	    	Integer maxZoomLevel = getMaxZoomLevel();
	    	if (maxZoomLevel == null || maxZoomLevel > googleMaxZoomLevel) {
	    		maxZoomLevel = googleMaxZoomLevel;
	    	}
	    	Integer minZoomLevel = _minZoomLevel != null ? _minZoomLevel : 0;
	    	
	    	if (zoomLevel > maxZoomLevel) {
	    		getMap().zoomTo(getMap().getZoomForResolution(_resolutionList.get(maxZoomLevel)));
	    	} else if(zoomLevel < minZoomLevel) {
	    		getMap().zoomTo(getMap().getZoomForResolution(_resolutionList.get(minZoomLevel)));	    		
	    	}
    	}
    }
    
    /**
     * Ignores every event and reports it as not handled.
     */
    @Override
	 public boolean actionPerformed(com.android.gsl_map_lib.Event evt) {
		return false;
	 }
	
	@Override
	public void changeProjection(String srs) {
		this._projection = GOOGLE_PROJECTION;
		// The extent is converted to the srs argument only when its projection differs from
		// EPSG:4326.
		if (_extent != null && _extent.getProjection().compareTo(_projection) != 0) {
			_extent.changeProjection(srs);
		}
	}

	/**
	 * Builds a view that fills its parent, runs onCreate without saved state and requests the
	 * GoogleMap asynchronously. The default callback reads _googleGroupView, which is assigned on
	 * the last line here.
	 */
	protected void createGoogleMapObject(Map gslMap) {
		GSLMapView mapView = new GSLMapView(gslMap.getContext());
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.onCreate(null);
		mapView.getMapAsync(mOnMapReadyCallback != null ? mOnMapReadyCallback : new OnMapReadyCallback() {
			//Called to set the GoogleMap
			@Override
			public void onMapReady(GoogleMap googleMap) {
				_googleGroupView.setGoogleMap(googleMap);
				_googleGroupView.setMapReady(true);
			}});
		setGoogleMapObject(mapView);
	}
	
	/**
	 * The layer draws through the Google view, not WMS tiles, so no tile is built; initTileMatrix
	 * is empty for the same reason.
	 */
	@Override
	public WMSTile createTile(int i, int j, Pixel position) {
		return null;
	}
	
	/**
	 * Empties and releases both resolution tables and the view reference before Grid's own
	 * cleanup.
	 */
	@Override
	public void destroy() {
		this._googleGroupView = null;
		this._apiKey = null;
		if(_resolutionList != null) {
			_resolutionList.clear();
		}
		this._resolutionList = null;
		this._minZoomLevel = null;
		this._maxZoomLevel = null;
		if(_mercatorResolutionList != null) {
			_mercatorResolutionList.clear();
		}
		this._mercatorResolutionList = null;		
		super.destroy();
	}

	/**
	 * Returns null when there is no view.
	 */
	public LatLng getCenter() {
		LatLng googleLatLgn = null;
		if (getGoogleMapObject() != null) {
			googleLatLgn = getGoogleMapObject().getMapCenter();
		}
		return googleLatLgn;
	}
	
	public GSLMapView getGoogleMapObject() {
		return this._googleGroupView;
	}	
	
	/**
	 * Returns -1 when the table is empty.
	 */
	public int getGoogleZoomForResolution(double resolution) {
		return _resolutionList.size() == 0 ? -1 : getGoogleZoomLevel(resolution);
	}
	
	/**
	 * Calcula el nivel de zoom de Google equivalente a la resolución dada,
	 * usando los límites del mapa para el tamaño actual (o candidato) de la vista.
	 */
	public int getGoogleZoomLevel(double resolucion) { 
		// When the Map is not laid out yet, the candidate size is used. The width is replaced only
		// inside the height branch, so a height of 0 with a candidate of 800 becomes 800, while a
		// width of 0 alongside a positive height stays 0.
		int height = getMap().getHeight();
		int width = getMap().getWidth();
		if (height <= 0 && getMap().getCandidateHeight() > 0) {
			height = getMap().getCandidateHeight();
			if (width <= 0 && getMap().getCandidateWidth() > 0) {
				width = getMap().getCandidateWidth();
			}
		}
		Extent extent = getMap().calculateBounds(getMap().getCenter(), resolucion, height, width);
		double gZoom = getBoundsZoomLevel(extent, height, width);
		// Casting NaN to int yields 0 in Java, so a non-computable zoom returns 0.
		int intGZoom = (int)Math.floor(gZoom);
		if (!Double.isNaN(gZoom)) {//Si el zoom es calculado
			
			if (_resolutionList != null) {
				int zoomIndex = _resolutionList.indexOf(resolucion);
				// indexOf needs an exact double match. A resolution at index 0, or one not in the
				// table, leaves the correction unchanged.
				if (zoomIndex > 0) {
					_zoomLevelCorrection = zoomIndex - intGZoom;
				}
			}
		
		}
		return intGZoom;
	}

	public Integer getMaxZoomLevel() {
		return _maxZoomLevel;
	}
	
	/**
	 * Returns -1 when there is no view.
	 */
	public int getMaxZoomLevelAvailable() {
		return getGoogleMapObject() != null ? getGoogleMapObject().getMaxZoomLevel() : -1;
	}
	
	/**
	 * Offsets the zoom by the minimum level. For example, with a minimum of 3, pZoom 2 reads index
	 * 5, which is 156543.03390625/32, about 4891.97. Returns null if the table is absent or the
	 * index falls outside it.
	 */
	public Double getMercatorResolution(int pZoom) {
		if(_mercatorResolutionList != null) {
			Integer minZoomLevel = _minZoomLevel != null ? _minZoomLevel : 0;
			int zoomIndex = pZoom + minZoomLevel;
			if(zoomIndex >= 0 && zoomIndex < _mercatorResolutionList.size()) {
				return _mercatorResolutionList.get(zoomIndex);
			}
		}
		return null;
	}

	public Integer getMinZoomLevel() {
		return this._minZoomLevel;
	}
		
	public OnMapReadyCallback getOnMapReadyCallback() {
		return mOnMapReadyCallback;
	}

	/**
	 * Subtracts the minimum only when both bounds are set; otherwise the zoom is returned
	 * unchanged.
	 */
	public int getResolutionIndexForGoogleZoom(int zoom) {
		return _minZoomLevel != null && _maxZoomLevel != null ? zoom-_minZoomLevel : zoom;
	}
	
	public ArrayList<Double> getResolutions() {
		return _resolutionList;
	}

	/**
	 * Returns 0 when there is no view.
	 */
	public int getZoom() {
		return getGoogleMapObject() != null ? getGoogleMapObject().getZoom() : 0;
	}
	
	/**
	 * Devuelve el índice de la resolución dada; si no está en la lista, el primer
	 * índice cuyo intervalo la contiene, o el nivel máximo si no hay ninguno.
	 */
	public int getZoomForResolution(double resolution) {
		if(_resolutionList.size() == 0 ) {
			return -1;//Indica un error
		}
        int zoom = _resolutionList.indexOf(resolution);
        if(zoom == -1) {
        	int l = 0;
        	if(_minZoomLevel != null) {
        		l = _minZoomLevel;
        	}
            // Without a maximum this fallback is 22, one past the last index.
            int r = _resolutionList.size();
            if(_maxZoomLevel != null) {
            	r = _maxZoomLevel;
            }
            // A resolution coarser than the entry at the lower bound maps to the lower bound. For
            // example, 2.0 with no bounds gives 0.
            if (resolution > _resolutionList.get(l)) {
            	zoom = l;
            } else {
                l++;
                // The scan runs to the end of the table, ignoring the maximum. For example, 1.0
                // lies between 1.40625 and 0.703125, so it gives 1.
                while (l < _resolutionList.size()) {
                    if ( (_resolutionList.get(l - 1) > resolution) && (resolution > _resolutionList.get(l) )) {
                    	zoom = l;
                        break;
                    }
                    l++;
                }
            }
            // Reached when the resolution is finer than every entry or equals none that the scan
            // can bracket; for example, 1e-7 with no bounds gives 22.
            if(zoom == -1) {
            	zoom = r;
            }
        }
        return zoom;
	}
	
	/**
	 * Appends to the table, so each call after the first adds another 22 entries; each constructor
	 * calls it once.
	 */
	public void init() {
		setType("GOOGLE");
		setIsBaseLayer(true);
		changeProjection(GOOGLE_PROJECTION); 
		_resolutionList.add(1.40625);
		_resolutionList.add(0.703125);
		_resolutionList.add(0.3515625);
		_resolutionList.add(0.17578125);
		_resolutionList.add(0.087890625);
		_resolutionList.add(0.0439453125);
		_resolutionList.add(0.02197265625);
		_resolutionList.add(0.010986328125);
		_resolutionList.add(0.0054931640625);
		_resolutionList.add(0.00274658203125);
		_resolutionList.add(0.001373291015625);
		_resolutionList.add(0.0006866455078125);
		_resolutionList.add(0.00034332275390625);
		_resolutionList.add(0.000171661376953125);
		_resolutionList.add(0.0000858306884765625);
		_resolutionList.add(0.00004291534423828125);
		_resolutionList.add(0.00002145767211914062);
		_resolutionList.add(0.00001072883605957031);
		_resolutionList.add(0.00000536441802978515);
		_resolutionList.add(0.00000268220901489257);
		_resolutionList.add(0.000001341104507446289);
		_resolutionList.add(0.0000006705522537231445);
		if(sphericalMercator) {
			initMercatorParameters();
		}
	}
	
	/**
	 * Builds one metre-per-pixel entry per table index, starting at 156543.03390625 (the spherical
	 * Mercator zoom-0 resolution for 256-pixel tiles) and halving at each step. An empty table
	 * falls back to MAX_ZOOM_LEVEL+1 entries.
	 */
	public void initMercatorParameters() {
		_mercatorResolutionList = new ArrayList<Double>();
		int maxIndex = MAX_ZOOM_LEVEL;
		if(_resolutionList != null && _resolutionList.size() > 0) {
			maxIndex = _resolutionList.size()-1;
		}
		for(int zoom=0; zoom<=maxIndex; zoom++) {
			_mercatorResolutionList.add(156543.03390625/Math.pow(2, zoom));
		}
	}

	@Override
	public void initTileMatrix() {
		//NO DO ANYTHING
	}
	
	/**
	 * Does nothing when no view exists.
	 */
	public void initializeGoogleMap(Bundle savedInstanceState) {
		if(_googleGroupView != null) {
			_googleGroupView.onCreate(savedInstanceState);
		}
	}
	
	public boolean isGeographicalProjection() {
		// Matches any of three geographic codes, including the layer's forced EPSG:4326.
		return getProjection().compareTo("EPSG:4258") == 0
            || getProjection().compareTo(GOOGLE_PROJECTION) == 0
            || getProjection().compareTo("EPSG:4230") == 0;
		
	}
	
	/**
	 * Re-applies the view's current center; this does nothing when the center is null.
	 */
	@Override
	public void refresh() {
		LatLng googleCenter = getCenter();
		setCenter(googleCenter);
	}
	
	/**
	 * Each view setter is followed by updateZoomLevel, which re-reads the available maximum from
	 * the view and re-clamps the Map's zoom.
	 */
	public void setBuildingsEnabled(boolean buildingsEnabled) {
		if (_googleGroupView != null) {
			_googleGroupView.setBuildingsEnabled(buildingsEnabled);
			updateZoomLevel();
		}
	}
	
	public void setCenter(LatLng googleLatLng) {
		if (googleLatLng != null && getGoogleMapObject() != null) {
			getGoogleMapObject().setCenter(googleLatLng);
		}
	}
	
	public void setGoogleMapObject(GSLMapView googleGroupView) {
    	this._googleGroupView = googleGroupView;
	}
	
	public void setHybridView(boolean hybridView) {
		if (_googleGroupView != null) {
			_googleGroupView.setHybrid(hybridView);
			updateZoomLevel();
		}
	}
	
	public void setIndoorEnabled(boolean indoorEnabled) {
		if (_googleGroupView != null) {
			_googleGroupView.setIndoorEnabled(indoorEnabled);
			updateZoomLevel();
		}
	}
	
	@Override
	public void setMap(Map gslMap) {
		//Configuramos map y si existe le configuramos las variables dependientes
		this._map = gslMap;
		// The Map's max extent is copied only when the layer has none, and it is converted to the
		// layer projection.
		if (_maxExtent == null && this._map.getMaxExtent() != null) {
			_maxExtent = this._map.getMaxExtent().clone();
			if (_maxExtent.getProjection().compareTo(_projection) != 0) {
				_maxExtent.changeProjection(_projection);
			}
		}
		// Must run before getGoogleView is used below.
		this._map.addGoogleView();
		//Si ya existe entonces no se vuelve a crear
		if (_googleGroupView == null) {
			createGoogleMapObject(gslMap);
		}
		// The view draws over the panel that the Map's Google view already holds.
		_googleGroupView.setOverlayPanel(this._map.getGoogleView().getOverlayPanel());
		this._map.getGoogleView().setGoogleLayer(this);
		// The Google view starts hidden; the visibility setter shows it.
		this._map.getGoogleView().setVisibility(View.INVISIBLE);
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(com.android.gsl_map_lib.Event event) {
				// Refreshes the overlay only while the layer is attached and visible.
				if(_map != null && getVisibility()) {
					if((event.getType().compareTo("removelayer") == 0 ||
							event.getType().compareTo("addlayer") == 0)) {
						_map.getGoogleView().getOverlayPanel().refreshPanel();
					}
				}
				return false;
			}
		};
		this._map.getEvents().register(listener, "removelayer");
		this._map.getEvents().register(listener, "addlayer");
		// Computes the range and shows or hides the layer to match.
		this.inRange = calculateInRange();
        this.display(inRange);
   }
	
	/**
	 * Clamps the value to 0..21 for the 22-entry table; null removes the bound.
	 */
	public void setMaxZoomLevel(Integer maxZoomLevel) {
		if(maxZoomLevel != null) {
			if(maxZoomLevel < 0) {
				maxZoomLevel = 0;
			} else if(maxZoomLevel > _resolutionList.size()-1) {
				maxZoomLevel = _resolutionList.size()-1;
			}
		}
		this._maxZoomLevel = maxZoomLevel;
	}

	/**
	 * Uses the same clamping as the maximum. The setters do not check that the minimum stays at or
	 * below the maximum.
	 */
	public void setMinZoomLevel(Integer minZoomLevel) {
		if(minZoomLevel != null) {
			if(minZoomLevel < 0) {
				minZoomLevel = 0;
			} else if(minZoomLevel > _resolutionList.size()-1) {
				minZoomLevel = _resolutionList.size()-1;	
			}
		}
		this._minZoomLevel = minZoomLevel;
	}
	
	public void setNoneView(boolean none) {
		if (_googleGroupView != null) {
			_googleGroupView.setNone(none);
			updateZoomLevel();
		}
	}

	public void setNormalView(boolean normalView) {
		if (_googleGroupView != null) {
			_googleGroupView.setNormal(normalView);
			updateZoomLevel();
		}
	}
	
	public void setOnMapReadyCallback(OnMapReadyCallback onMapReadyCallback) {
		mOnMapReadyCallback = onMapReadyCallback;
	}
	
	public void setSatelliteView(boolean satelliteView) {
		if (_googleGroupView != null) {
			_googleGroupView.setSatellite(satelliteView);
			updateZoomLevel();
		}
	}
	
	public void setStreetView(boolean streetView) {
		if (_googleGroupView != null) {
			_googleGroupView.setStreetView(streetView);
			updateZoomLevel();
		}
	}
	
	public void setTerrainView(boolean terrainView) {
		if (_googleGroupView != null) {
			_googleGroupView.setTerrain(terrainView);
			updateZoomLevel();
		}
	}
	
	public void setTrafficView(boolean trafficView) {
		if (_googleGroupView != null) {
			_googleGroupView.setTraffic(trafficView);
			updateZoomLevel();
		}
	}
	
	/**
	 * The Mercator table is built only once; turning the flag off leaves the table in place.
	 */
	public void setUseSphericalMercator(boolean useSphericalMercator) {
		sphericalMercator = useSphericalMercator;
		if(_mercatorResolutionList == null) {
			initMercatorParameters();
		}
	}
	
	@Override
	public void setVisibility(boolean visibility) {
		// The flag is stored even without a view, but it reaches the view only when one exists.
		this._visibility = visibility;
		if (_googleGroupView != null) {
			_googleGroupView.setVisibility(_visibility ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public void setZoom(int zoomLevel) {
		if(getGoogleMapObject() != null) {
			getGoogleMapObject().setZoom(zoomLevel);
		}
	}
	
	public boolean usesSphericalMercator() {
		return sphericalMercator;
	}
	
}
