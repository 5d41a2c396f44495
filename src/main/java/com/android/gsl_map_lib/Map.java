package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.TextGraphicObject;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.MapOverlayPanel;
import com.android.gsl_map_lib.tool.ToolBar;
import com.android.gsl_map_lib.widget.MapLayout;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Map class is a container for other SDK elements like Layers,
 * Annotations and Tools.<br/>
 * 
 * This class is the base for defining a map. For setting an initial extent for
 * the map use the method {@link #moveTo(double, double, int)} or for assigning 
 * the same zoom and center to another map use the method {@link #setExtent(Extent)}. 
 * 
 * The way the zoom levels are calculated can be defined manually. You can use
 * some initialize methods to define a different behavior.<br/>
 * A list of resolutions (values defining zoom scales) can also be set as a parameter 
 * in the {@link com.android.gsl_map_lib.Map#setResolutions(ArrayList)} method.<BR/>
 * 
 * You can use {@link #getActualHeight()} and {@link #getActualWidth()} to get the 
 * real size of the map object.
 * 
 * The getHeight() and getWidth() return the bounds of the mapView.
 * 
 * <BR/>
 * You can use the raw MapLayout:<br/>
 * You can use a provided MapLayout with the RelativeLayout definition that 
 * the Map class has. This way you can maintain the definitions for the 
 * Map class (z-index layer, size and position, etc.) or extend the MapLayout 
 * class with your proper class. <br/>
 * You can use a {@link  MapLayout} for the Map. 
 * In this case you donot need to define the raw Map size and position. 
 * You won't define the parameters to the Map, only the parameters to the MapLayout. 
 * You can handle the parameters of the Map using the corresponding MapLayout 
 * functions:<br/><br/>
 * 1.- Get the map from the MapLayout<br/>
 * 2.- Add the Map to your layout <br/>
 * 3.- You can add Layers, Tools and Controls directly to the MapLayout.<br/>
 * 4.- You don't need the Main Map definitions to position or define 
 * the height and size of your view.
 */
public class Map {
	/**
	 * For debugging messages.
	 */
	public static final String LIB_TAG = "GLS_MAP_LIB";
	
	/**
	 * Available definitions for the nearest zoom for a given resolution
	 */
	public enum NearestZoomDefinitionType {
		/** Use always the lowest zoom value */
		ALWAYS_PRIOR,
		/** Use always the highest zoom value */
		ALWAYS_POSTERIOR,
		/** Use lowest or highest according the actual resolution */
		LESS_DIFFERENCE
	};

	/** Map View of the Map. */
	private MapLayout _mainView;
	/** Map height. */
	private int _height = 30;
	/** Map width. */
	private int _width = 30;
	/** Candidate height. Used to calculate extent */
	private int _candidateHeight = -1;
	/** Candidate width. Used to calculate extent */
	private int _candidateWidth = -1;
	/** Map center coordinate. */
	public Coordinates _center = null;
	/** Map resolutions, one for each zoom level */
	private ArrayList<Double> _resolutionList = new ArrayList<Double>();
	/** Default initial resolution */
	private double _defaultMaxResolution = 1.40625;
	/** Map zoom level. */
	public int zoomLvl = -1;
	/** Number of zoom levels */
	private int _numZoomLvls = 20;
	/** Map extent. */
	Extent _extent;
	/** Max extent defined by the user application */
	private Extent _maxExtent = new Extent(-180, -90, 180, 90, "EPSG:4326");
	/** Max extent for panning. It is calculated as the extent plus its width and height in each side*/
	Extent _maxPanExtent;
	/** Object that contains the layers of the map. */
	private ArrayList<Layer> _layers = new ArrayList<Layer>();
	/** Object that contains the controls of the map. */
	private ArrayList<Control> _controls = new ArrayList<Control>();
	/** Flag activated for making map requests (lock when dragging). */
	private boolean _doRequests = true;
	/** Flag activated to allow use the Closest Resolution. */
	private boolean _closestResolution = true;
	/** Map events */
	private EventsManager _events = new EventsManager();
	/** Graphic objects that appears over layers. */
	private ArrayList<GraphicObject> _graphicObjectList = new ArrayList<GraphicObject>();
	/** Map timeout variables. */
	private int _timeOut = 15000;
	/** Time out thread. */
	private TimeoutThread _timeOutThread = null;
	/** Message display on the map */
	private TextGraphicObject _message = null;
	/** Time of the message displaying on the map */
	private int _messageTime = 10000;
	/** Flag showErrorLoadingLayersMsg defines if the message will be shown or not */
	protected boolean _showErrorLoadingMsg = false;
	/** Message that is showing in case there are layers that can't be loaded */
	protected String _errorLoadingLayersMsg = "These layers can't be loaded:";
	/** Flag that indicates if knows if he map is listening for touch events or not */
	protected boolean _touchingFeaturesEnabled = true;
	/** Google view that is painted over map */
	protected GooglePanel _googleMapsView = null;
	/** Flag that indicates if the map is being dragged */
	private boolean _dragging = false;
	/** Flag that indicates if the map is loading layers to paint */
	private boolean _loading = false;
	/** Flag that indicates if the map is zooming or not */
	private boolean _zooming = false;
	/** Pending requests counter. It is used to deactivate the timeout if a layer library doesn't call its listeners </br>*/
	private int _pendingLayerRequests = 0;
	/** Overlayed elements counter, WMS, panels, etc.*/
	private int _overlayedElements = 0;
	/** Map tip list layers. Used to redraw all the active mapTips of the map*/
	private ArrayList<MapTip> _mapTipVisibleList = new ArrayList<MapTip>();
	/** List of resolutions to restore when "moving from google" */
	private ArrayList<Double> _resolutionListToRestore;
	/** Projection to restore when "moving from google" */
	private String _projectionToRestore;
	/** tmp variable with the base layer of the map */
	private Layer _baseLayer = null;
	/** Base Layer to restore when "moving from google" */
	private Layer _baseLayerToRestore;
	/** Max extent to restore when "moving from google" */
	private Extent _maxExtentToRestore;
	/** Flag to track if the zoom has changed */
	private boolean _zoomChanged = false;
	/** Lists containing the information about layers with scale limits */
	private ArrayList<String> _constrainedScaleLayerList = new ArrayList<String>(); // layer on list are removed if removed layer
	private ArrayList<Double> _constrainedScaleLimitList = new ArrayList<Double>();
	private ArrayList<Boolean> _constrainedScaleExceededList = new ArrayList<Boolean>(); // Indicates if layer is scale hidden
	/** Constraint movement. */
	private long _touchMoveDelayMinTime = 600;
	/** Flag indicating if the map has the dragpan control added*/
	private boolean dragPanControlOn = false;
	/** Flag indicating if the map has the gesture control added*/
	private boolean gestureControlOn = false;
	/** Flag indicating if he view must be cleared on redraw*/
	private boolean clearPanelOnRedraw = true;
	/** View where the vectors are painted */
	private MapOverlayPanel mainPanel = null;
	/** View where the raster layers are painted */
	private ImageViewPanel _screenCaptureView = null;
	/** Bitmap view where the images are painted when dragging*/
	private BitmapPanel bitmapScreenView = null;
	/** Zoom level saved before changing the map properties for google */
	private Integer oldZoom = null;
	/** Flag indicating if the layers must be reloaded or not */
	private boolean reloadLayers = false;
	/** Flag indicating if the map is being destroyed or not*/
	private boolean _destroying = false;
	/** Flag indicating if the debug mode of the map is on or not*/
	private boolean _debugMode = false;
	/** Flag indicating if the timeout is active for loading tiles or not*/
	private boolean _loadTimeOutEnabled = false;

	/** Map background resource id. If set this resource becomes the parameter of {@link android.widget.ImageView#setBackgroundResource(int)} */
	private Integer mapBackgroundResource = null;
	/** Whether the map background resource is repeated as tiles */
	private boolean mapTiledBackgroundResource = false;
	/** Default map background resource name */
	private String defaultMapBackgroundResource = "google_grid_tile";
	/** Whether the default map background resource is repeated as tiles */
	private boolean defaultMapTiledBackgroundResource = true;
	/** Whether the screen capture view is updated on each tile load */
	private boolean updateTilesOnScreenCaptureView = true;
	/** Defines if the touched features must be discriminated by its geometrical type. Right now Points | MultiPoints.*/
	private boolean discriminateFeaturesByGeometryOnTouch = false;
	/** Defines if the drawn features must be discriminated by its geometrical type. Right now Points | MultiPoints.*/
	private boolean discriminateFeaturesByGeometryOnDraw = false;
	/**Flag to enable / disable hardware acceleration*/
	private boolean disableHardwareAcceleration = false;
	/** Whether the feature over is registered */
	private boolean registerFeatureOverEnabled = false;
	/** Definition of what zoom level to set when requested resolution is between two defined resolutions */
	private NearestZoomDefinitionType nearestZoomDefinition = NearestZoomDefinitionType.LESS_DIFFERENCE;
	/** List of supported projections by the map */
	private ArrayList<String> supportedProjectionList = new ArrayList<String>();
	/** selected projection by the map for displaying */
	private int selectedProjection = -1;

	/** Container context. */
	private Context _context;

	/**
	 * Constructor with the default number of zoom levels
	 * 
	 * @param context
	 *            Parent Context
	 * @param width
	 *            Width for {@link Map}
	 * @param height
	 *            Height for {@link Map}
	 */
	public Map(Context context, int width, int height) {
		_context = context;
		_width = width;
		_height = height;
		this.init(context);
		addProjection("EPSG:4326");
		setProjectionFromList(0);
		_generateResList(_defaultMaxResolution, 0);
	}

	/**
	 * Constructor with all fields
	 * 
	 * @param context
	 *            Parent Context
	 * @param width
	 *            Width for {@link Map}
	 * @param height
	 *            Height for {@link Map}
	 * @param nZoom
	 *            Number of zoom levels
	 */
	public Map(Context context, int width, int height, int nZoom) {
		_context = context;
		_width = width;
		_height = height;
		this.init(context);
		addProjection("EPSG:4326");
		setProjectionFromList(0);
		this.setNumZoomLevels(nZoom);
		_generateResList(_defaultMaxResolution, 0);
	}

	/**
	 * Constructor with all fields
	 * 
	 * @param context
	 *            Parent Context
	 * @param width
	 *            Width for {@link Map}
	 * @param height
	 *            Height for {@link Map}
	 * @param resList
	 *            List of resolutions
	 */
	public Map(Context context, int width, int height,
			ArrayList<Double> resList) {
		_context = context;
		_width = width;
		_height = height;
		this.init(context);
		addProjection("EPSG:4326");
		setProjectionFromList(0);
		this.setResolutions(resList);
	}

	/**
	 * Creates the resolution list for the map with the given parameters.
	 * 
	 * @param resolution
	 * @param initZoom
	 */
	private void _generateResList(double resolution, int initZoom) {
		_resolutionList.clear();
		resolution = resolution * Math.pow(2, initZoom);
		for (int i = 0; i < _numZoomLvls; i++) {
			_resolutionList.add(resolution);
			resolution = resolution / 2;
		}
	}

	/**
	 * Sets the given zoom level for the map. It takes into account if tiled
	 * layer or Image layer is being used. Also updates google layer if any
	 * 
	 * @param i
	 *            Desired zoom level
	 */
	private void _setZoomLvl(int i) {
		if (i < 0) {
			zoomLvl = 0;
		} else {
			zoomLvl = (i >= _resolutionList.size()) ? _resolutionList.size() - 1
					: i;
		}
		if (googleMapsViewVisible()) {
			int zoom = getGoogleView().getZoomForResolution(
					_resolutionList.get(zoomLvl));
			Integer maxZoom = this.getGoogleView().getGoogleLayer()
					.getMaxZoomLevel();
			int googleMaxZoomLevel = this.getGoogleView().getMaxZoomLevelAvailable();
			maxZoom = (maxZoom != null && maxZoom <= googleMaxZoomLevel) ? maxZoom
					: googleMaxZoomLevel;
			if (zoom != -1) {
				if (zoom > maxZoom) {
					this.getGoogleView().setZoom(maxZoom);
					zoomLvl = _resolutionList.indexOf(this.getGoogleView()
							.getGoogleLayer().getResolutions().get(maxZoom));
					zoomLvl = (zoomLvl < 0) ? 0
							: (zoomLvl >= _resolutionList.size()) ? _resolutionList
									.size() - 1 : zoomLvl;
				} else {
					this.getGoogleView().setZoom(zoom);
				}
			} else {
				getGoogleView().setZoom(zoomLvl);
			}
		}
	}
		
	protected double _distVincenty(Coordinates c1, Coordinates c2) {
		// Vincenty inverse formula for ellipsoids
		double a = 6378137; // WGS-84 ellipsoid params
		double b = 6356752.3142;
		double f = 1 / 298.257223563; // WGS-84 ellipsoid params
		double L = (c2.getX() - c1.getX()) * Math.PI / 180;
		double lat1 = (Math.PI / 180) * c1.getY();
		double lat2 = (Math.PI / 180) * c2.getY();

		double tanU1 = (1 - f) * Math.tan(lat1);
		double tanU2 = (1 - f) * Math.tan(lat2);

		double cosU1 = 1 / Math.sqrt((1 + tanU1 * tanU1));
		double sinU1 = tanU1 * cosU1;
		double cosU2 = 1 / Math.sqrt((1 + tanU2 * tanU2));
		double sinU2 = tanU2 * cosU2;

		double lambda = L;
		double lambdaP;
		double iterLimit = 20;
		double cosSqAlpha;
		double cosSigma;
		double sigma;
		double sinLambda;
		double cosLambda;
		double sinSigma;
		double check = 9999;
		double cos2SigmaM;
		double sinAlpha;
		double C;
		do {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
					* (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			if (sinSigma == 0) {
				return 0; // Coincident points
			}
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;
			cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
			lambdaP = lambda;
			lambda = L
					+ (1 - C)
					* f
					* sinAlpha
					* (sigma + C
							* sinSigma
							* (cos2SigmaM + C * cosSigma
									* (-1 + 2 * cos2SigmaM * cos2SigmaM)));
			check = Math.abs(lambda - lambdaP);
			iterLimit = iterLimit - 1;
		} while (check > 1e-12 && iterLimit > 0);

		if (iterLimit == 0) {
			return -1; // formula failed to converge
		}
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double A = 1 + uSq / 16384
				* (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B
				* sinSigma
				* (cos2SigmaM + B
						/ 4
						* (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B
								/ 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma)
								* (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		double s = b * A * (sigma - deltaSigma);
		return s / 1000; // kilometers
	}
	
	
	/** Creates a new Timeout thread with the time out defined for the map. */
	protected void _initTimeOutThread() {
		if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
			_timeOutThread.terminateThread();
		}
		_timeOutThread = new TimeoutThread(this, _timeOut);
	}

	/**
	 * Executed when the timeout is finished. Calls to all layers to stopRequest
	 * with the stopRequest method. Checks if vector layers were loaded, and
	 * stops all the listeners. The event fired is timeout.
	 * 
	 */
	protected void _requestsTimeOut() {
		resetPendingLayerRequests();
		ArrayList<String> layersNotLoaded = new ArrayList<String>();
		if (_layers != null) {
			int size = _layers.size();
			Layer currentLayer;
			for (int i = 0; i < size; i++) {
				currentLayer = _layers.get(i);
				if (currentLayer instanceof WMS && !currentLayer.isLoaded()) {
					((WMS) currentLayer).stopRequests();
					layersNotLoaded.add(currentLayer.getName());
					((WMS) currentLayer).setLoadingTiles(false);
				}
			}

			_events.trigger(new Event("timeout", layersNotLoaded.size()));
			if (_showErrorLoadingMsg && layersNotLoaded.size() > 0) {
				String msg = _errorLoadingLayersMsg;
				int nRemoveMessages = layersNotLoaded.size();
				for (int i = 0; i < nRemoveMessages; i++) {
					msg += "\n" + layersNotLoaded.get(i);
				}
				this.showMessage(msg);
			}

		}
	}

	public void activateBitmapPanel() {
		bitmapScreenView.activateTileListener();
	}

	/**
	 * Adds Control to the MapLayout. If DragPan or GestureControl are added
	 * sets the respective boolean to true. And triggers addcontrol event.
	 * 
	 * @param newControl
	 *            Control to add to the map.
	 * @return New number of Controls in array.
	 */
	public int addControl(Control newControl) {
		int nControls = -1;
		String className = newControl.getClass().getName();
		if (className.compareTo("com.android.gsl_map_lib.control.DragPan") == 0) {
			dragPanControlOn = true;
		}
		if (className.compareTo("com.android.gsl_map_lib.control.GestureControl") == 0) {
			gestureControlOn = true;
		}

		_controls.add(newControl);
		newControl.setMap(this);
		_events.trigger(new Event("addcontrol", newControl));
		nControls = _controls.size();
		return nControls;
	}

	/**
	 * Adds GooglePanel panel to the panels collection.
	 */
	public void addGoogleView() {
		if (_googleMapsView == null) {
			if (getContext() != null && getContext() instanceof Activity) {
				_googleMapsView = (GooglePanel) ((Activity) getContext())
						.findViewById(R.id.map_google_maps_view);
			}
			if (_googleMapsView == null) {
				GooglePanel tmpView = new GooglePanel(this);
				_googleMapsView = tmpView;
				_mainView.addView(_googleMapsView);
			} else {
				_googleMapsView.init(this);
			}
		}
	}

	/**
	 * Adds a new graphic object to the map.
	 * 
	 * @param object
	 *            A graphic object (line, circle, etc.) to add.
	 */
	public void addGraphicObject(GraphicObject object) {
		_graphicObjectList.add(object);
	}

	/**
	 * Adds a new {@link Layer} to the {@link Map}.
	 * 
	 * @param layer
	 *            Layer to add.
	 * @return Position of the new layer in the map layer list.
	 */
	public int addLayer(Layer layer) {
		return addLayer(layer, true);
	}

	/**
	 * Adds a new {@link Layer} to the {@link Map}.
	 * 
	 * @param layer
	 *            Layer to add.
	 * @param refresh
	 *            if true it refreshes the panel with the new layer.
	 * @return Position of the new layer in the map layer list.
	 */
	public int addLayer(Layer layer, boolean refresh) {

		if (!_destroying) {
			if (_baseLayer == null
					&& (layer.getType().compareTo("WMS") == 0
							|| layer.getType().compareTo("WMSC") == 0 || layer
								.getType().compareTo("Image") == 0)
					|| _baseLayer != null
					&& (layer.getType().compareTo("WMSC") == 0 || layer
							.getType().compareTo("Image") == 0
					&& layer.isBaseLayer && ((Image) layer).getImage() != null)) {
				_baseLayer = layer;
			}
			layer.setMap(this);
			if (_layers == null)
				_layers = new ArrayList<Layer>();

			_layers.add(layer);

			_events.trigger(new Event("addlayer", layer));

			if (layer.getType().compareTo("GOOGLE") == 0) {

				if (dragPanControlOn) {
					ArrayList<Integer> list = this.getControlsByClass("com.android.gsl_map_lib.control.DragPan");
					if (list != null && list.size() > 0 && this.getControl(list.get(0)).isActivated()) {
						getControl(list.get(0)).deactivate();
						getControl(list.get(0)).activate();
					}
				}
				if (gestureControlOn) {
					ArrayList<Integer> list = this.getControlsByClass("com.android.gsl_map_lib.control.GestureControl");
					if (list != null && list.size() > 0 && this.getControl(list.get(0)).isActivated()) {
						getControl(list.get(0)).deactivate();
						getControl(list.get(0)).activate();
					}
				}
			}
			if (layer.getProjection().compareTo(getProjection()) != 0) {
				layer.changeProjection(getProjection());
			}
			if (layer.getType().compareTo("Image") == 0
					&& layer.getName().compareTo(_baseLayer.getName()) != 0
					&& ((Image)layer).getImage() == null) {
				layer.setVisibility(false);
			} else if (refresh) {
				refreshMap();
			}

			return _layers.size() - 1;
		}
		return 0;
	}

	/**
	 * Adds a collection of {@link Layer} to the {@link Map} without refresh the
	 * map. It is useful when a lot of layers will be added, for example when a
	 * single WMS layer can be separate in various layers.
	 * 
	 * @param layers
	 *            Layers to add.
	 * @return Position of the last layer in the map layer list.
	 */
	public int addLayers(ArrayList<Layer> layers) {
		if (!_destroying) {
			boolean disabledGlobalRequest = _doRequests;
			this.disableRequests();
			Layer layer;

			if (_layers == null)
				_layers = new ArrayList<Layer>();
			while (layers.size() > 0) {
				layer = layers.remove(0);
				this.addLayer(layer, false);
			}
			if (disabledGlobalRequest) {
				this.enableRequests();
			}
			this.redraw();
			return _layers.size() - 1;
		}
		return 0;
	}

	/**
	 * Adds a new visible MapTip to the map.
	 * 
	 * @param mapTip
	 *            mapTip to add to the visible list.
	 */
	public void addMapTipVisible(MapTip mapTip) {
		if(_destroying){
			return;
		}
		if (_mapTipVisibleList != null) {
			_mapTipVisibleList.add(mapTip);
		}
	}

	/**
	 * When a WMS overlay is loaded we add one to the counter so we can know if
	 * there are images being loaded or not
	 */
	public void addOverlayedElement() {
		_overlayedElements++;
	}

	/**
	 * Adds one to the pending layer requests. The maximum pending requests is
	 * the number of layers in the map.
	 */
	public void addPendingLayerRequests() {
		if (_layers != null && ++_pendingLayerRequests > _layers.size()) {
			Log.e("[Map]",
					"Pending request number exceeds the map's layer number.");
		}
	}

	/**
	 * Adds a new projection to the support projection list. If the projection
	 * already exist it does not add it.
	 * 
	 * @param newProjection
	 *            String that defines the projection code. EPSG:XXXX
	 */
	public void addProjection(String newProjection) {
		if (supportedProjectionList.indexOf(newProjection) == -1) {
			supportedProjectionList.add(newProjection);
		}
	}

	/**
	 * Assigns a {@link ToolBar} to the {@link Map} inside the given layout.
	 * 
	 * @param tool
	 * @param layout
	 * @see #addTool(Tool)
	 */
	public void addRelativeToolBar(ToolBar tool, RelativeLayout layout) {
		tool.asignToMap(this, layout);
	}

	/**
	 * When the actual scale of the map raises this scale value, the layer with
	 * the corresponding layerName is hidden</br> Check actual scales and off
	 * layers if necessary.
	 * 
	 * @param scaleLimit
	 *            scale in integers that disable the layer.
	 * @param layerName
	 */
	public void addScaleLimit(double scaleLimit, String layerName) {
		int constraintIndex = _constrainedScaleLayerList.indexOf(layerName);

		if (constraintIndex == -1) {
			_constrainedScaleLayerList.add(layerName);
			_constrainedScaleLimitList.add(scaleLimit);
			_constrainedScaleExceededList
					.add((getActualScale() >= scaleLimit) ? Boolean.TRUE
							: Boolean.FALSE);
		} else {
			_constrainedScaleLimitList.set(constraintIndex, scaleLimit);
			_constrainedScaleExceededList.set(constraintIndex,
					(getActualScale() >= scaleLimit) ? Boolean.TRUE
							: Boolean.FALSE);
		}
	}

	public void addTool(Tool tool) {
		tool.asignToMap(this);
	}

	/**
	 * Assign extent for restrict maxOut and maxIn zoom for generate correct
	 * calculus of WMS pixels and images.
	 * 
	 * @param newResolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @return The calculated {@link Extent} with the given resolution
	 */
	public Extent calculateBounds(double newResolution) {
		return calculateBounds(null, newResolution);
	}

	/**
	 * Obtains the map extent for the given center coordinate and resolution.
	 * Use the default extent if the resolution exceeds boundaries.
	 * 
	 * @param x
	 *            X coordinate for the center of the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param y
	 *            Y coordinate for the center of the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param proj
	 *            Projection of the calculated extent
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @param newHeight
	 *            The height for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param newWidth
	 *            The Width for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @return The calculated {@link Extent} with the given resolution
	 */
	public Extent calculateBounds(double x, double y, String proj,
			double resolution, int newHeight, int newWidth) {
		Extent extent = null;
		if (resolution < 0) {
			resolution = getResolution();
		}
		if (resolution > 0) {
			extent = new Extent(x - (newWidth * resolution) / 2, y
					- (newHeight * resolution) / 2, x + (newWidth * resolution)
					/ 2, y + (newHeight * resolution) / 2, proj);
		}
		return extent;
	}

	/**
	 * Obtains the map extent for the given center coordinate and resolution.
	 * Use the default extent if the resolution exceeds boundaries.
	 * 
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @param newHeight
	 *            The height for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param newWidth
	 *            The Width for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @return The calculated {@link Extent} with the given resolution
	 */
	public Extent calculateBounds(double resolution, int newHeight, int newWidth) {
		Coordinates c = getCenter();
		if (c == null && _maxExtent != null) {
			c = _maxExtent.getCenter();
		}
		if (c != null) {
			return calculateBounds(c.getX(), c.getY(), c.getProjection(),
					resolution, newHeight, newWidth);
		} else {
			return null;
		}
	}

	/**
	 * {@link #calculateBounds(com.android.gsl_map_lib.Coordinates, double)}
	 * 
	 * @param c
	 *            Coordinates of the center for the calculated extent
	 * @see #calculateExtent(Coordinates)
	 * @return The calculated extent
	 */
	public Extent calculateBounds(Coordinates c) {
		return calculateBounds(c, -1);
	}

	/**
	 * Obtains the map {@link com.android.gsl_map_lib.Extent} for the given
	 * {@link com.android.gsl_map_lib.Coordinates} and resolution. Use the
	 * default extent in
	 * {@link com.android.gsl_map_lib.Map#setHeight(int)}
	 * , {@link com.android.gsl_map_lib.Map#setWidth(int)}
	 * , {@link Map#getHeight()} and {@link Map#getWidth()} for calculating the
	 * overall extent size
	 * 
	 * @param c
	 *            {@link com.android.gsl_map_lib.Coordinates} for the center of
	 *            the calculated {@link com.android.gsl_map_lib.Extent}
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @return The calculated {@link com.android.gsl_map_lib.Extent} with the
	 *         given resolution
	 */
	public Extent calculateBounds(Coordinates c, double resolution) {
		return calculateBounds(c, resolution, getHeight(), getWidth());
	}

	/**
	 * Obtains the map extent for the given center coordinate and resolution.
	 * Use the default extent if the resolution exceeds boundaries.
	 * 
	 * @param c
	 *            Coordinate for the center of the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @param newHeight
	 *            The height for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @param newWidth
	 *            The Width for the calculated
	 *            {@link com.android.gsl_map_lib.Extent}
	 * @return The calculated {@link Extent} with the given resolution
	 */
	public Extent calculateBounds(Coordinates c, double resolution,
			int newHeight, int newWidth) {
		Extent extent = null;
		if (c == null) {
			return calculateBounds(resolution, newHeight, newWidth);
		}
		extent = calculateBounds(c.getX(), c.getY(), c.getProjection(),
				resolution, newHeight, newWidth);
		return extent;
	}

	/**
	 * Obtains the map extent for the given center coordinate and resolution.
	 * Use the default extent if the resolution exceeds boundaries.
	 * 
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @return The calculated bounds in an array format [minX,minY,maxX,maxY]
	 */
	public double[] calculateBoundsArray(double resolution) {
		Coordinates c = getCenter();
		if (c == null && _maxExtent != null) {
			c = _maxExtent.getCenter();
		}
		if (c != null) {
			return calculateBoundsArray(c.getX(), c.getY(), resolution,
					getHeight(), getWidth());
		} else {
			return null;
		}
	}
	
	/**
	 * Obtains the map extent for the given center coordinate and resolution.
	 * Use the default extent if the resolution exceeds boundaries.
	 * 
	 * @param x x coordinate of the center of the calculated array
	 * @param y y coordinate of the center of the calculated array
	 * @param resolution
	 *            Desired resolution. If does not exist return the actual
	 *            resolution.
	 * @param newHeight
	 *            The height for the calculated array
	 * @param newWidth
	 *            The Width for the calculated array
	 * @return The calculated bounds in an array format [minX,minY,maxX,maxY]
	 */
	public double[] calculateBoundsArray(double x, double y, double resolution,
			int newHeight, int newWidth) {
		double[] bounds = null;
		if (resolution < 0) {
			resolution = getResolution();
		}
		if (resolution > 0) {
			bounds = new double[4];
			bounds[0] = x - (newWidth * resolution) / 2;
			bounds[1] = y - (newHeight * resolution) / 2;
			bounds[2] = x + (newWidth * resolution) / 2;
			bounds[3] = y + (newHeight * resolution) / 2;
		}
		return bounds;
	}

	/**
	 * Obtains the map extent for the given point and the current resolution.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the new extent.
	 * @param _centerY
	 *            Y coordinate of the center of the new extent.
	 * @return The calculated extent with the required center and the current
	 *         map resolution and projection.
	 */
	public Extent calculateExtent(double _centerX, double _centerY) {
		return calculateExtent(_centerX, _centerY, getProjection());
	}

	/**
	 * Obtains the map extent for the given center coordinate and zoom level.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the new extent.
	 * @param _centerY
	 *            Y coordinate of the center of the new extent.
	 * @param zoom
	 *            Zoom level for which the extent wanted is.
	 * @return The calculated extent with the required center, zoom level and
	 *         map projection.
	 */
	public Extent calculateExtent(double _centerX, double _centerY, int zoom) {
		return calculateExtent(_centerX, _centerY, getProjection(), zoom);
	}

	/**
	 * Obtains the map extent for the given point and the current resolution.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the new extent.
	 * @param _centerY
	 *            Y coordinate of the center of the new extent.
	 * @return The calculated extent with the required center and the current
	 *         map resolution.
	 */
	public Extent calculateExtent(double _centerX, double _centerY,
			String projection) {

		if (getProjection().compareTo(projection) != 0) {
			double[] newCenterPos = Coordinates.changeProjection(_centerX,
					_centerY, projection, getProjection());
			_centerX = newCenterPos[0];
			_centerY = newCenterPos[1];

		}
		Extent ext = null;
		if (_resolutionList.size() > 0 && _resolutionList.size() > zoomLvl
				&& zoomLvl >= 0) {
			double resolution = _resolutionList.get(zoomLvl);
			double localWidth = getWidth();
			double localHeight = getHeight();
			double deltaX = (resolution * localWidth) / 2;
			double deltaY = (resolution * localHeight) / 2;
			ext = new Extent(_centerX - deltaX, _centerY - deltaY, _centerX
					+ deltaX, _centerY + deltaY, getProjection());
		}
		return ext;
	}
	
	/**
	 * Obtains the map extent for the given center coordinate and the given zoom level.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the new extent.
	 * @param _centerY
	 *            Y coordinate of the center of the new extent.
	 * @return The calculated extent with the required center and the current
	 *         map resolution.
	 */
	public Extent calculateExtent(double _centerX, double _centerY,
			String projection, int zoom) {
		int checkZoom = zoom;
		Extent ext = null;

		if (checkZoom < 0 || checkZoom > _resolutionList.size() - 1) {
			checkZoom = zoomLvl;
		}
		if (getProjection().compareTo(projection) != 0) {
			double[] newCenterPos = Coordinates.changeProjection(_centerX,
					_centerY, projection, getProjection());
			_centerX = newCenterPos[0];
			_centerY = newCenterPos[1];
		}
		if (_resolutionList.size() > 0 && _resolutionList.size() > checkZoom
				&& checkZoom >= 0) {
			double resolution = _resolutionList.get(checkZoom);
			double localWidth = getWidth();
			double localHeight = getHeight();
			double deltaX = (resolution * localWidth) / 2;
			double deltaY = (resolution * localHeight) / 2;
			ext = new Extent(_centerX - deltaX, _centerY - deltaY, _centerX
					+ deltaX, _centerY + deltaY, getProjection());
		}
		return ext;
	}

	/**
	 * Obtains the map extent for the given {@link com.android.gsl_map_lib.Coordinates} and
	 * the current resolution.
	 * 
	 * @param c
	 *            {@link com.android.gsl_map_lib.Coordinates} for the future center of the new
	 *            extent.
	 * @return The calculated extent with the required center and the current
	 *         map resolution.
	 */
	public Extent calculateExtent(Coordinates c) {
		Extent ext = null;
		if (c != null) {
			if (getProjection().compareTo(c.getProjection()) != 0) {
				c.changeProjection(getProjection());
			}
			double _centerX = c.getX();
			double _centerY = c.getY();
			if (_resolutionList.size() > 0 && _resolutionList.size() > zoomLvl
					&& zoomLvl >= 0) {
				double resolution = _resolutionList.get(zoomLvl);
				double localWidth = getWidth();
				double localHeight = getHeight();
				double deltaX = (resolution * localWidth) / 2;
				double deltaY = (resolution * localHeight) / 2;
				ext = new Extent(_centerX - deltaX, _centerY - deltaY, _centerX
						+ deltaX, _centerY + deltaY, c.getProjection());
			}
		}
		return ext;
	}

	/**
	 * Obtains the map extent for the given {@link com.android.gsl_map_lib.Coordinates} and
	 * zoom level.
	 * 
	 * @param c
	 *            {@link com.android.gsl_map_lib.Coordinates} for the future center of the new
	 *            extent.
	 * @param zoom
	 *            Zoom level for which the extent wanted is.
	 * @return The calculated extent with the required center and the current
	 *         map resolution.
	 */
	public Extent calculateExtent(Coordinates c, int zoom) {
		Extent ext = null;
		int checkZoom = zoom;
		if (zoom < 0 || zoom > _resolutionList.size() - 1) {
			checkZoom = zoomLvl;
		}
		if (c != null) {
			if (getProjection().compareTo(c.getProjection()) != 0) {
				c.changeProjection(getProjection());
			}
			double _centerX = c.getX();
			double _centerY = c.getY();
			if (_resolutionList.size() > 0
					&& _resolutionList.size() > checkZoom && checkZoom >= 0) {
				double resolution = _resolutionList.get(checkZoom);
				double localWidth = getWidth();
				double localHeight = getHeight();
				double deltaX = (resolution * localWidth) / 2;
				double deltaY = (resolution * localHeight) / 2;
				ext = new Extent(_centerX - deltaX, _centerY - deltaY, _centerX
						+ deltaX, _centerY + deltaY, c.getProjection());
			}
		}
		return ext;
	}

	/**
	 * Obtains the map extent in array format (xMin, yMin, xMax, yMax) for the
	 * given point and the current resolution.
	 * 
	 * @param centerX
	 *            X coordinate of the center of the bounds.
	 * @param centerY
	 *            Y coordinate of the center of the bounds.
	 * @return The calculated bounds with the required center and the current
	 *         map resolution and projection.
	 */
	public double[] calculateExtentArray(double centerX, double centerY) {
		return calculateExtentArray(centerX, centerY, getProjection());
	}

	/**
	 * Obtains the map extent in array format (xMin, yMin, xMax, yMax) for the
	 * given point and the zoom level.
	 * 
	 * @param centerX
	 *            X coordinate of the center of the bounds.
	 * @param centerY
	 *            Y coordinate of the center of the bounds.
	 * @return The calculated bounds with the required center and the current
	 *         map resolution and projection.
	 */
	public double[] calculateExtentArray(double centerX, double centerY, int zoom) {
		return calculateExtentArray(centerX, centerY, getProjection(), zoom);
	}

	/**
	 * Obtains the map extent in array format (xMin, yMin, xMax, yMax) for the
	 * given point and the current resolution.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the bounds.
	 * @param _centerY
	 *            Y coordinate of the center of the bounds.
	 * @return The calculated bounds with the required center and the current
	 *         map resolution and projection.
	 */
	public double[] calculateExtentArray(double _centerX, double _centerY,
			String projection) {
		if (getProjection().compareTo(projection) != 0) {
			double[] newCenterPos = Coordinates.changeProjection(_centerX,
					_centerY, projection, getProjection());
			_centerX = newCenterPos[0];
			_centerY = newCenterPos[1];
		}
		if (_resolutionList.size() > 0 && _resolutionList.size() > zoomLvl
				&& zoomLvl >= 0) {
			double resolution = _resolutionList.get(zoomLvl);
			double localWidth = getWidth();
			double localHeight = getHeight();
			double deltaX = (resolution * localWidth) / 2;
			double deltaY = (resolution * localHeight) / 2;
			return new double[] { _centerX - deltaX, _centerY - deltaY,
					_centerX + deltaX, _centerY + deltaY };
		}
		return null;
	}
	
	/**
	 * Obtains the map extent in array format (xMin, yMin, xMax, yMax) for the
	 * given point and the given zoom level.
	 * 
	 * @param _centerX
	 *            X coordinate of the center of the bounds.
	 * @param _centerY
	 *            Y coordinate of the center of the bounds.
	 * @return The calculated bounds with the required center and the zoom level
	 *         and projection.
	 */
	public double[] calculateExtentArray(double _centerX, double _centerY,
			String projection, int zoom) {
		int checkZoom = zoom;
		if (checkZoom < 0 || checkZoom > _resolutionList.size() - 1) {
			checkZoom = zoomLvl;
		}
		if (getProjection().compareTo(projection) != 0) {
			double[] newCenterPos = Coordinates.changeProjection(_centerX,
					_centerY, projection, getProjection());
			_centerX = newCenterPos[0];
			_centerY = newCenterPos[1];
		}
		if (_resolutionList.size() > 0 && _resolutionList.size() > checkZoom
				&& checkZoom >= 0) {
			double resolution = _resolutionList.get(checkZoom);
			double localWidth = getWidth();
			double localHeight = getHeight();
			double deltaX = (resolution * localWidth) / 2;
			double deltaY = (resolution * localHeight) / 2;
			return new double[] { _centerX - deltaX, _centerY - deltaY,
					_centerX + deltaX, _centerY + deltaY };
		}
		return null;
	}


	/**
	 * Change the position of the layer in the layer list. The next call to
	 * redraw will show the result.
	 * 
	 * @param _layerToChange
	 *            Layer to change.
	 * @param index
	 *            position where it will be moved in the layer list.
	 * @return Final position of the layer in the layer list. -1 if the layer is
	 *         not found or the list is null.
	 */
	public int changeLayerPosition(Layer _layerToChange, int index) {
		if (_layers != null) {
			int formerIndex = _layers.indexOf(_layerToChange);
			if (formerIndex > -1) {
				Layer layer = _layers.remove(formerIndex);
				_layers.add(index, layer);
				refreshMap();
				return _layers.indexOf(layer);
			}
		}
		return -1;
	}

	/**
	 * Saves the actual base layer and projection information and change to
	 * google layer information.
	 */
	public void changeMapPropertiesForGoogle() {

		if (_baseLayer == null
				|| (_baseLayer != null && _baseLayer.getName().compareTo(
						this.getGoogleView().getGoogleLayer().getName()) != 0)) {
			// saving info for restore states
			this.setProjectionToRestore(this.getProjection());
			this.setResolutionListToRestore(this.getResolutions());

			this.setBaseLayerToRestore(_baseLayer);
			this.setBaseLayer(this.getGoogleView().getGoogleLayer());
			// change projections to match google's
			if (this.getProjection().compareTo(
					getGoogleView().getGoogleLayerProjection()) != 0) {

				if (this.getMaxExtent() != null) {
					this._maxExtentToRestore = this.getMaxExtent().clone();
				}
				this.changeProjection(getGoogleView()
						.getGoogleLayerProjection());
			}
			changeResolutionsForGoogle();
			if (this.getCenter() != null && this.getZoomLvl() != -1) {
				Coordinates center = this.getCenter();
				Extent ext = this.calculateExtent(center, this.getZoomLvl());
				Extent maxExtent = null;
				if (this.getMaxExtent() != null) {
					maxExtent = new Extent(this.getMaxExtent().getMinX(), this
							.getMaxExtent().getMinY(), this.getMaxExtent()
							.getMaxX(), this.getMaxExtent().getMaxY(), this
							.getMaxExtent().getProjection());
				}
				this.oldZoom = this.getZoomLvl();
				if (maxExtent != null) {
					if (maxExtent.getProjection().compareTo(ext.getProjection()) != 0) {
						maxExtent.changeProjection(ext.getProjection());
					}
					if (!maxExtent.contains(ext)) {
						double x = center.getX();
						double y = center.getY();
						if (ext.getMinX() < maxExtent.getMinX()) {
							x += maxExtent.getMinX() - ext.getMinX();
						}
						if (ext.getMinY() < maxExtent.getMinY()) {
							y += maxExtent.getMinY() - ext.getMinY();
						}
						if (ext.getMaxX() > maxExtent.getMaxX()) {
							x -= ext.getMaxX() - maxExtent.getMaxX();
						}
						if (ext.getMaxY() > maxExtent.getMaxY()) {
							y -= ext.getMaxY() - maxExtent.getMaxY();
						}
						center.setX(x);
						center.setY(y);
					}
				}
				moveTo(center, this.getZoomLvl());
			}
		}

	}

	/**
	 * Changes the projection for the whole map and layers. and returns true if
	 * projection is changed
	 * 
	 * @param newProjection
	 * @return True if the projection is changed.
	 */
	public boolean changeProjection(String newProjection) {
		boolean status = false;
		if (getProjection().compareTo(newProjection) != 0) {
			if (supportedProjectionList.indexOf(newProjection) >= 0) {
				Extent currentExtent = getExtent().clone();
				currentExtent.changeProjection(newProjection);
				if (_maxExtent != null) {
					_maxExtent.changeProjection(newProjection);
				}

				selectedProjection = supportedProjectionList
						.indexOf(newProjection);
				_center.changeProjection(supportedProjectionList
						.get(selectedProjection));
				this.initResolutionsFromParameters(currentExtent, getZoomLvl());
				updateExtent();

				if (_layers != null) {
					int nLayers = _layers.size();
					for (int i = 0; i < nLayers; i++) {
						if (_layers.get(i).getType().compareTo("WMSC") != 0) {
							_layers.get(i).changeProjection(newProjection);
						}
					}
				}
				status = true;
				_events.trigger(new Event("changeprojection", getProjection()));
			}
		}
		return status;

	}

	/**
	 * Changes the resolutions for the map {@link com.android.gsl_map_lib.Layer Layers}
	 * @see #changeResolutionsForGoogle()
	 * @param newResolutions New Resolution list for the map
	 */
	public void changeResolutions(ArrayList<Double> newResolutions) {
		Double res = this.getResolution();
		int nResolutions = newResolutions.size();
		this._resolutionList = new ArrayList<Double>();
		for (int i = 0; i < nResolutions; i++) {
			this._resolutionList.add(newResolutions.get(i));
		}
		int zoomForRes = this.getNearestZoomForResolution(res);
		this.zoomLvl = zoomForRes;
		this.setNumZoomLevels(this._resolutionList.size());
	}

	/**
	 * Changes the resolutions for the map {@link com.android.gsl_map_lib.Layer Layers}
	 * to the resolutions of the Google layer
	 */
	public void changeResolutionsForGoogle() {
		int nResolutions = this.getResolutions().size();
		Double res = this.getResolution();
		this._resolutionList = new ArrayList<Double>();
		Integer minZoomLevel = this.getGoogleView().getGoogleLayer().getMinZoomLevel();
		Integer maxZoomLevel = this.getGoogleView().getGoogleLayer().getMaxZoomLevel();
		if (minZoomLevel == null || maxZoomLevel == null) {
			for (int i = 0; i < nResolutions; i++) {
				this._resolutionList.add(this.getGoogleView().getGoogleLayer()
						.getResolutions().get(i));
			}
		} else {
			int length = maxZoomLevel - minZoomLevel + 1;
			for (int i = 0; i < length; i++) {
				this._resolutionList.add(this.getGoogleView().getGoogleLayer()
						.getResolutions().get(minZoomLevel + i));
			}
		}
		int zoomForRes = this.getNearestZoomForResolution(res);
		this.zoomLvl = zoomForRes;
		this.setNumZoomLevels(this._resolutionList.size());
	}

	/**
	 * Checks all the layers with constrainedScaleLists to deactivate/activate
	 * if are hidden/visible by a map move. Also checks the scaledependent
	 * features of vector layers to activate/deactivate its styles
	 */
	public void checkScaleConstraints() {
		double currentActualScale = getActualScale();

		if (_constrainedScaleLimitList.size() > 0) {
			int nGuided = _constrainedScaleLimitList.size();
			double currentLimit;
			Layer constrainedLayer;
			for (int i = 0; i < nGuided; i++) {
				currentLimit = _constrainedScaleLimitList.get(i);
				constrainedLayer = getLayerByName(_constrainedScaleLayerList
						.get(i));
				if (currentActualScale >= currentLimit) {
					if (!_constrainedScaleExceededList.get(i).booleanValue()) {
						this.getEvents().trigger(
								new Event("scalelimithidelayer",
										_constrainedScaleLayerList.get(i)));

						_constrainedScaleExceededList.set(i, Boolean.TRUE);
						if (constrainedLayer != null) {
							constrainedLayer.hideLayer(true);
						}
					}
				} else {
					if (_constrainedScaleExceededList.get(i).booleanValue()) {
						this.getEvents().trigger(
								new Event("scalelimitshowlayer",
										_constrainedScaleLayerList.get(i)));
						_constrainedScaleExceededList.set(i, Boolean.FALSE);
						if (constrainedLayer != null
								&& constrainedLayer.isScaleLimitHidden()) {
							constrainedLayer.hideLayer(false);
						}
					}
				}
			}
		}
		Vector vectorLayer;
		int nLayers = _layers.size();
		int nFeatures = 0;
		for (int i = 0; i < nLayers; i++) {
			if (_layers.get(i).getType().compareTo("Vector") == 0) {
				vectorLayer = (Vector)_layers.get(i);
				nFeatures = vectorLayer.getNumFeatures();
				for (int j = 0; j < nFeatures; j++) {
					vectorLayer.getFeature(j).setStylesActives(currentActualScale, getZoomLvl());
				}
			}
		}
	}

	/**
	 * Clears the candidate size of the map, so the current map size is used
	 * to calculate the extent.
	 */
	public void clearCandidateSize() {
		_candidateHeight = -1;
		_candidateWidth = -1;
	}

	/**
	 * Deactivate de bitmapPanel
	 */
	public void deactivateBitmapPanel() {
		bitmapScreenView.deactivateTileListener();
	}
	
	/**
	 * Destroys the map and all the dependant objects and removes the references
	 */
	public void destroy() {
		if (_mainView != null) {
			_mainView.removeMap();
		}
		_destroying = true;
		if (_layers != null) {
			while (_layers.size() > 0) {
				removeLayer(getLayer(_layers.size() - 1), false);
			}

		}
		_layers = null;
		if (_events != null) {
			_events.destroy();
		}
		_events = null;
		if (_screenCaptureView != null) {
			_screenCaptureView.destroy();
		}
		_screenCaptureView = null;
		if (bitmapScreenView != null) {
			bitmapScreenView.destroy();
		}
		bitmapScreenView = null;
		if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
			_timeOutThread.terminateThread();
		}
		_timeOutThread = null;
		_context = null;
		_mainView = null;
		oldZoom = null;
		mapBackgroundResource = null;
		defaultMapBackgroundResource = null;
		_center = null;
		if (supportedProjectionList != null) {
			supportedProjectionList.clear();
		}
		supportedProjectionList = null;
		if (_resolutionList != null) {
			_resolutionList.clear();
		}
		_resolutionList = null;
		_maxExtent = null;
		if (_controls != null) {
			for (Control control : _controls) {
				if (control != null) {
					control.destroy();
				}
			}
			_controls.clear();
		}
		_controls = null;
		if (supportedProjectionList != null) {
			supportedProjectionList.clear();
		}
		supportedProjectionList = null;
		if (_graphicObjectList != null) {
			for (GraphicObject currentObject : _graphicObjectList) {
				if(currentObject!=null){
					currentObject.destroy();
				}
			}
			_graphicObjectList.clear();
		}
		_graphicObjectList = null;
		if(_message!=null){
			_message.destroy();
		}
		_message = null;
		_errorLoadingLayersMsg = null;
		if(_googleMapsView!=null){
			_googleMapsView.destroy();
		}
		_googleMapsView = null;
		if(_mapTipVisibleList!=null){
			_mapTipVisibleList.clear();
		}
		_mapTipVisibleList = null;
		if(_resolutionListToRestore!=null){
			_resolutionListToRestore.clear();
		}
		_resolutionListToRestore = null;
		_projectionToRestore = null;
		_baseLayer = null;
		_baseLayerToRestore = null;
		_maxExtentToRestore = null;
		if(_constrainedScaleLayerList!=null){
			_constrainedScaleLayerList.clear();
		}
		_constrainedScaleLayerList = null;
		if(_constrainedScaleLimitList!=null){
			_constrainedScaleLimitList.clear();
		}
		_constrainedScaleLimitList = null;
		if(_constrainedScaleExceededList!=null){
			_constrainedScaleExceededList.clear();
		}
		_constrainedScaleExceededList = null;
		if(mainPanel!=null){
			mainPanel.destroy();
		}
		mainPanel = null;
		_extent = null;
		_maxPanExtent = null;
		
	}

	/**
	 * @see #destroy()
	 * @param forceGarbageCollector
	 */
	public void destroy(boolean forceGarbageCollector) {
		destroy();
		if(forceGarbageCollector){
			System.gc();
		}
	}

	/**
	 * Sets the global boolean that manages the request to disabled.
	 */
	public void disableRequests() {
		this._doRequests = false;
	}

	/**
	 * Enables feature over of the api
	 * @param isRegisterFeatureOverEnabled
	 */
	public void enableRegisterFeatureOver(boolean isRegisterFeatureOverEnabled) {
		this.registerFeatureOverEnabled = isRegisterFeatureOverEnabled;
		
	}

	/**
	 * Sets the global boolean that manages the request to enabled.
	 */
	public void enableRequests() {
		this._doRequests = true;
	}

	/**
	 * The real height of the map, the container object. Can be different than
	 * the height object.
	 */
	public int getActualHeight() {
		return getPanel().getHeight();
	}

	/**
	 * Obtains the actual map scale from the viewer, using the horizontal
	 * distance of the current extent and the display metrics.
	 * 
	 * @return The scale of the viewer as double. -1 if there is no extent.
	 */
	public double getActualScale() {
		Extent ext = this.getExtent();
		if(ext==null){
			return -1;
		}
		else{
			return getActualScaleFromExtent(ext);
		}
	}

	/**
	 * Obtains the actual scale from the viewer for this extent.
	 * @param ext
	 * @return the actual scale from the viewer for this extent.
	 */
	public double getActualScaleFromExtent(Extent ext) {
		double metersRight = this.getCoordDistanceInMeters(new Coordinates(ext.getMinX(),
				ext.getMaxY(), ext
						.getProjection()), new Coordinates(ext.getMaxX(), ext
				.getMaxY(), ext.getProjection()));

		double aspectWidth = metersRight / (getWidth());
		double cmLength = 100;
		double aspectDesired = 0.0048828125;
		aspectWidth = aspectWidth * cmLength;

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			aspectDesired = (1 / (metrics.xdpi))/0.0254 * metrics.widthPixels * 100;
		} catch (Exception e) {
			// no display available: keep the default value
		}

		return aspectWidth / aspectDesired;
	}
	
	/**
	 * Obtains the current map scale from the given resolution
	 * @param resolution The resolution to calculate the scale
	 * @return The current map scale
	 */
	public double getActualScaleFromResolution(double resolution) {
		return getActualScaleFromExtent(calculateBounds(getCenter(), resolution));
	}

	/**
	 * @return The real width of the map. Can be different than the width object.
	 */
	public int getActualWidth() {
		return getPanel().getWidth();
	}
	
	public double getAndroidCoordDistanceInMeters(Coordinates c1, Coordinates c2) {
		float[] res = new float[1];
		Coordinates cc1 = new Coordinates(c1.getX(), c1.getY(), c1.getProjection());
		Coordinates cc2 = new Coordinates(c2.getX(), c2.getY(), c2.getProjection());
		addProjection("EPSG:4326");
		if (cc1.getProjection().compareTo("EPSG:4326") != 0) {
			cc1.changeProjection("EPSG:4326");
		}
		if (cc2.getProjection().compareTo("EPSG:4326") != 0) {
			cc2.changeProjection("EPSG:4326");
		}
		Location.distanceBetween(cc1.getY(), cc1.getX(), cc2.getY(),
				cc2.getX(), res);
		return res[0];
	}

	/**
	 * @return Base Layer of the map.
	 */
	public Layer getBaseLayer() {
		return _baseLayer;
	}
	
	/**
	 * @return Base Layer to restore.
	 */
	public Layer getBaseLayerToRestore() {
		return _baseLayerToRestore;
	}

	/**
	 * Returns the candidate height of the map. 
	 * @return The candidate height of the map.
	 */
	public int getCandidateHeight() {
		return _candidateHeight;
	}

	/**
	 * Returns the candidate width of the map. 
	 * @return The candidate width of the map.
	 */
	public int getCandidateWidth() {
		return _candidateWidth;
	}

	/**
	 * Obtains the map center coordinate.
	 * 
	 * @return {@link Coordinates} with the center of the map.
	 */
	public Coordinates getCenter() {
		return _center;
	}

	/**
	 * Gets a boolean's state which indicates if the panels will be cleared on the next redraw call
	 * @return if true then the panels will be cleared on the next redraw call 
	 */
	public boolean getClearOnRedraw() {
		return clearPanelOnRedraw;
	}

	/**
	 * Gets the closest resolution value of the map.
	 * @return True if using closest resolution to the current zoom 
	 */
	public boolean getClosestResolution() {
		return _closestResolution;
	}

	/**
	 * Gets the main view container height of the map
	 * @return The main view heigth of the map
	 */
	public int getContainerHeight() {
		return _height;
	}

	/**
	 * Gets the main view container width of the map 
	 * @return The main view width of the map
	 */
	public int getContainerWidth() {
		return _width;
	}

	/**
	 * @return The map {@link Context}
	 */
	public Context getContext() {
		return _context;
	}

	/**
	 * Returns the Control from the ControlList
	 * @param index Index thin the control list of the wanted value
	 * @return The wanted control, null if out of bounds
	 */
	public Control getControl(int index) {
		if (index < 0 || index >= _controls.size()) {
			return null;
		}
		return _controls.get(index);
	}
	
	/**
	 * Gets the control index
	 * @param control the control
	 * @return The position index of the control
	 */
	public int getControlIndex(Control control) {
		return _controls.indexOf(control);
	}
	
	
	public ArrayList<Integer> getControlsByClass(String name){
		int nControls = _controls.size();
		ArrayList<Integer> controlPos = null;
		for (int i = 0; i < nControls; i++) {
			if (_controls.get(i).getClass().getName().compareTo(name) == 0) {
				if (controlPos == null) {
					controlPos = new ArrayList<Integer>();
				}
				controlPos.add(i);
			}
		}
		return controlPos;
	}

	/**
	 * Obtains the distance in meters between two coordinates. The coordinates
	 * are converted to the actual map projection.
	 * IMPORTANT: This method creates a new instance of Coordinates C1 and C2 so if the 
	 * user want to use them they must use this variables and not the input ones
	 * @param c1
	 *            {@link Coordinates} of the first coordinate.
	 * @param c2
	 *            {@link Coordinates} of the second coordinate.
	 * @return The distance between the coordinates in meters.
	 */
	public double getCoordDistanceInMeters(Coordinates c1, Coordinates c2) {
		String mapProjection = this.getProjection();

		Coordinates cc1 = new Coordinates(c1.getX(), c1.getY(), c1.getProjection());
		Coordinates cc2 = new Coordinates(c2.getX(), c2.getY(), c2.getProjection());
		if (cc1.getProjection().compareTo(mapProjection) != 0) {
			cc1.changeProjection(mapProjection);
		}
		if (cc2.getProjection().compareTo(mapProjection) != 0) {
			cc2.changeProjection(mapProjection);
		}
		if (mapProjection.substring(0, 8).compareTo("EPSG:230") == 0
				|| mapProjection.substring(0, 8).compareTo("EPSG:258") == 0) {
			return Math.sqrt((cc2.getX() - cc1.getX())
					* (cc2.getX() - cc1.getX()) + (cc2.getY() - cc1.getY())
					* (cc2.getY() - cc1.getY()));
		}
		this.addProjection("EPSG:4326");
		if (mapProjection.compareTo("EPSG:4326") != 0) {
			cc1.changeProjection("EPSG:4326");
			cc2.changeProjection("EPSG:4326");
		}

		double res = this._distVincenty(cc1, cc2);
		return res * 1000;
	}

	/**
	 * Obtains the geographic coordinates in the desired projection from the
	 * screen X,Y using the given bounds
	 * 
	 * @param x
	 *            X position in the screen to be translated to coordinates
	 * @param y
	 *            Y position in the screen to be translated to coordinates
	 * @param minX
	 *            Minimum X of the bounds
	 * @param minY
	 *            Minimum Y of the bounds
	 * @param maxX
	 *            Maximum X of the bounds
	 * @param maxY
	 *            Maximum Y of the bounds
	 * @param proj
	 *            Projection of the returned coordinates
	 * @return The {@link Coordinates} obtained.
	 * @see #getCoordFromPixel(int, int, boolean)
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 */
	public Coordinates getCoordFromPixel(int x, int y, double minX, double minY, double maxX, double maxY, String proj) {
		Coordinates coord = null;
		double newX = minX + (maxX - minX) * ((double) x / (double) getWidth());
		double newY = minY + (maxY - minY) * ((getHeight() - (double) y) / (double) getHeight());
		coord = new Coordinates(newX, newY, proj);
		return coord;
	}

	/**
	 * Obtains the geographic coordinates from the screen X and Y. This method
	 * uses the actual extent of the Map.
	 * 
	 * @param x
	 *            X position in the screen to be translated to coordinates
	 * @param y
	 *            Y position in the screen to be translated to coordinates
	 * @param useMyMap
	 *            Indicates whether to use the real projection of the map or the
	 *            Google projection. True for use the real projection. Note that
	 *            this value does not take effect is the Google view is not
	 *            visible.
	 * @return The coordinates in the actual projection.
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 */
	public Coordinates getCoordFromPixel(int x, int y, boolean useMyMap) {
		Coordinates coord = null;
		Extent currentExtent;
		if (this.googleMapsViewVisible() && !useMyMap) {
			LatLngBounds gBounds = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
			double minX = gBounds.southwest.longitude;
			double minY = gBounds.southwest.latitude;
			double maxX = gBounds.northeast.longitude;
			double maxY = gBounds.northeast.latitude;
			currentExtent = new Extent(minX, minY, maxX, maxY, this.getGoogleView().getGoogleLayerProjection());
			double newX = currentExtent.getMinX()
					+ currentExtent.getWidth()
					* ((double) x / (double) getWidth());
			double newY = currentExtent.getMinY()
					+ currentExtent.getHeight()
					* ((getHeight() - (double) y) / (double) getHeight());
			coord = new Coordinates(newX, newY, getGoogleView()
					.getGoogleLayerProjection());
		} else {
			currentExtent = this.getExtent();
			double newX = currentExtent.getMinX()
					+ currentExtent.getWidth()
					* ((double) x / (double) getWidth());
			double newY = currentExtent.getMinY()
					+ currentExtent.getHeight()
					* ((getHeight() - (double) y) / (double) getHeight());
			coord = new Coordinates(newX, newY, currentExtent.getProjection());
		}
		return coord;
	}

	/**
	 * @see  #getCoordFromPixel(int, int, boolean)
	 */
	public Coordinates getCoordFromPixel(Pixel p, Extent ext) {
		String outProj = getProjection();
		if (ext.getProjection() != null) {
			outProj = ext.getProjection();
		}
		return getCoordFromPixel(p.getX(), p.getY(), ext.getMinX(), ext.getMinY(), ext.getMaxX(), ext.getMaxY(), outProj);
	}
	
	
	/**
	 * @see  #getCoordFromPixel(int, int, boolean)
	 */
	public Coordinates getCoordFromPixel(Pixel p, boolean useMyMap) {
		return getCoordFromPixel(p.getX(), p.getY(), useMyMap);
	}
	
	/**
	 * Obtains the geographic coordinates in double format (array) from real X
	 * and Y values using the given bounds. Be aware that this method does not
	 * check for the BaseLayer projection
	 * 
	 * @param x
	 *            X position in the screen to be translated to coordinates
	 * @param y
	 *            Y position in the screen to be translated to coordinates
	 * @param minX
	 *            Minimum X of the bounds
	 * @param minY
	 *            Minimum Y of the bounds
	 * @param maxX
	 *            Maximum X of the bounds
	 * @param maxY
	 *            Maximum Y of the bounds
	 * @return The coordinates retrieved in an array format [x,y].
	 * @see #getCoordFromPixel(int, int, boolean)
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 */
	public double[] getCoordFromPixel(int x, int y, double minX, double minY, double maxX, double maxY) {
		double newX = minX + (maxX - minX) * ((double) x / (double) getWidth());
		double newY = minY + (maxY - minY) * ((getHeight() - (double) y) / (double) getHeight());
		return new double[] { newX, newY };
	}

	/**
	 * Obtains the geographic coordinates in double format (array) from real X
	 * and Y values for the bounds of the given zoom level around the map center.
	 * 
	 * @param x
	 *            X position in the screen to be translated to coordinates
	 * @param y
	 *            Y position in the screen to be translated to coordinates
	 * @param zoom
	 *            Zoom level used to calculate the bounds
	 * @return The coordinates retrieved in an array format [x,y]. Null if the
	 *         zoom level does not exist or the bounds can't be calculated
	 * @see #getCoordFromPixel(int, int, boolean)
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 */
	public double[] getCoordFromPixelArray(int x, int y, int zoom) {
		double[] coord = null;
		if (zoom < _resolutionList.size()) {
			double resolution = _resolutionList.get(zoom);
			double[] bounds = calculateBoundsArray(resolution);
			if (bounds != null) {
				return getCoordFromPixel(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
			}
		}
		return coord;
	}

	/**
	 * Obtains the geographic coordinates in double format(array) from the
	 * screen X and Y.
	 * 
	 * @param minX1 X position of the first polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minY1 Y position of the first polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minX2 X position of the second polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minY2 Y position of the second polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param useMyMap
	 *            Indicates whether to use the real projection of the map or the
	 *            Google projection. True for use the real projection. Note that
	 *            this value does not take effect is the Google view is not
	 *            visible.
	 * @return The coordinates in an array format. Every two items defines a
	 *         coordinate in the following way
	 *         [x1,y1,x2,y2,x3,y3,x4,y4]. Null in case of error.
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 * @see #getCoordFromPixelArray(Pixel, boolean)
	 */
	public double[] getCoordFromPixelArray(int minX1, int minY1, int minX2,
			int minY2, int maxX1, int maxY1, int maxX2, int maxY2, boolean useMyMap) {
		return getCoordFromPixelArray(minX1, minY1, minX2, minY2, maxX1, maxY1, maxX2, maxY2, useMyMap,null);
	}

	/**
	 * Obtains the geographic coordinates in double format(array) from the
	 * screen X and Y.
	 * 
	 * @param minX1 X position of the first polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minY1 Y position of the first polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minX2 X position of the second polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param minY2 Y position of the second polygon vertex in the screen to be
	 *            translated to coordinates
	 * @param useMyMap
	 *            Indicates whether to use the real projection of the map or the
	 *            Google projection. True for use the real projection. Note that
	 *            this value does not take effect is the Google view is not
	 *            visible.
	 * @param p
	 *            {@link Projection} object associated with the Google view.
	 *            Pass null if it is not present
	 * @return The coordinates in an array format. Every two items defines a
	 *         coordinate in the following way
	 *         [x1,y1,x2,y2,x3,y3,x4,y4]. Null in case of error.
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 * @see #getCoordFromPixelArray(Pixel, boolean)
	 */
	public double[] getCoordFromPixelArray(int minX1, int minY1, int minX2,
			int minY2, int maxX1, int maxY1, int maxX2, int maxY2,
			boolean useMyMap, Projection p) {
		try {
			double[] ext = null;
			double minX = 0;
			double minY = 0;
			double maxX = 0;
			double maxY = 0;
			if (this.googleMapsViewVisible() && !useMyMap) {
				LatLngBounds gBounds;
				if (p != null) {
					gBounds = p.getVisibleRegion().latLngBounds;
				} else {
					gBounds = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
				}
				minX = gBounds.southwest.longitude;
				minY = gBounds.southwest.latitude;
				maxX = gBounds.northeast.longitude;
				maxY = gBounds.northeast.latitude;
				ext = new double[8];
				double width = maxX - minX;
				double height = maxY - minY;
				ext[0] = (minX + width * ((double) minX1 / (double) getWidth()));
				ext[1] = (minY + height * ((getHeight() - (double) minY1) / (double) getHeight()));
				ext[2] = (minX + width * ((double) minX2 / (double) getWidth()));
				ext[3] = (minY + height * ((getHeight() - (double) minY2) / (double) getHeight()));
				ext[4] = (minX + width * ((double) maxX1 / (double) getWidth()));
				ext[5] = (minY + height * ((getHeight() - (double) maxY1) / (double) getHeight()));
				ext[6] = (minX + width * ((double) maxX2 / (double) getWidth()));
				ext[7] = (minY + height * ((getHeight() - (double) maxY2) / (double) getHeight()));
			} else {
				Extent r = getExtent();
				ext = new double[8];
				ext[0] = (r.getMinX() + r.getWidth()
						* ((double) minX1 / (double) getWidth()));
				ext[1] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) minY1) / (double) getHeight()));
				ext[2] = (r.getMinX() + r.getWidth()
						* ((double) minX2 / (double) getWidth()));
				ext[3] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) minY2) / (double) getHeight()));
				ext[4] = (r.getMinX() + r.getWidth()
						* ((double) maxX1 / (double) getWidth()));
				ext[5] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) maxY1) / (double) getHeight()));
				ext[6] = (r.getMinX() + r.getWidth()
						* ((double) maxX2 / (double) getWidth()));
				ext[7] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) maxY2) / (double) getHeight()));
			}
			return ext;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Obtains the geographic coordinates in double format(array) from the
	 * screen X and Y.
	 * 
	 * @param x1 X position of the first point in the screen to be
	 *            translated to coordinates
	 * @param y1 Y position of the first point in the screen to be
	 *            translated to coordinates
	 * @param x2 X position of the second point in the screen to be
	 *            translated to coordinates
	 * @param y2 Y position of the second point in the screen to be
	 *            translated to coordinates
	 * @param useMyMap
	 *            Indicates whether to use the real projection of the map or the
	 *            Google projection. True for use the real projection. Note that
	 *            this value does not take effect is the Google view is not
	 *            visible.
	 * @return The coordinates in an array format [x1,y1,x2,y2]. Null in case of error.
	 * @see #getCoordFromPixelArray(int, int, boolean)
	 * @see #getCoordFromPixelArray(Pixel, boolean)
	 */
	public double[] getCoordFromPixelArray(int x1, int y1, int x2, int y2,
			boolean useMyMap) {
		try {
			double[] ext = null;
			double minX = 0;
			double minY = 0;
			double maxX = 0;
			double maxY = 0;
			if (this.googleMapsViewVisible() && !useMyMap) {
				LatLngBounds gBounds = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
				minX = gBounds.southwest.longitude;
				minY = gBounds.southwest.latitude;
				maxX = gBounds.northeast.longitude;
				maxY = gBounds.northeast.latitude;
				ext = new double[4];
				double width = maxX - minX;
				double height = maxY - minY;
				ext[0] = (minX + width * ((double) x1 / (double) getWidth()));
				ext[1] = (minY + height * ((getHeight() - (double) y1) / (double) getHeight()));
				ext[2] = (minX + width * ((double) x2 / (double) getWidth()));
				ext[3] = (minY + height * ((getHeight() - (double) y2) / (double) getHeight()));
			} else {
				Extent r = getExtent();
				ext = new double[4];
				ext[0] = (r.getMinX() + r.getWidth()
						* ((double) x1 / (double) getWidth()));
				ext[1] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) y1) / (double) getHeight()));
				ext[2] = (r.getMinX() + r.getWidth()
						* ((double) x2 / (double) getWidth()));
				ext[3] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) y2) / (double) getHeight()));
			}
			return ext;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Obtains the geographic coordinates in double format(array) from the
	 * screen X and Y.
	 * 
	 * @param x
	 *            X position in the screen to be translated to coordinates
	 * @param y
	 *            Y position in the screen to be translated to coordinates
	 * @param useMyMap
	 *            Indicates whether to use the real projection of the map or the
	 *            Google projection. True for use the real projection. Note that
	 *            this value does not take effect is the Google view is not
	 *            visible.
	 * @return The coordinates in an array format [x,y]. Null in case of error.
	 * @see #getCoordFromPixelArray(Pixel, boolean)
	 */
	public double[] getCoordFromPixelArray(int x, int y, boolean useMyMap) {
		try {
			double[] ext = null;
			double minX = 0;
			double minY = 0;
			double maxX = 0;
			double maxY = 0;
			if (this.googleMapsViewVisible() && !useMyMap) {
				LatLngBounds gBounds = getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
				minX = gBounds.southwest.longitude;
				minY = gBounds.southwest.latitude;
				maxX = gBounds.northeast.longitude;
				maxY = gBounds.northeast.latitude;
				ext = new double[2];
				double width = maxX - minX;
				double height = maxY - minY;
				ext[0] = (minX + width * ((double) x / (double) getWidth()));
				ext[1] = (minY + height * ((getHeight() - (double) y) / (double) getHeight()));
			} else {
				Extent r = getExtent();
				ext = new double[2];
				ext[0] = (r.getMinX() + r.getWidth()
						* ((double) x / (double) getWidth()));
				ext[1] = (r.getMinY() + r.getHeight()
						* ((getHeight() - (double) y) / (double) getHeight()));
			}
			return ext;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 *  Obtains the geographic coordinates in double format(array) from the screen {@link Pixel}
	 *  @param p {@link Pixel} to be translated to coordinates
	 *  @param useMyMap Use the map projection in the coordinates
	 *  @see #getCoordFromPixelArray(int, int, boolean)
	 */
	public double[] getCoordFromPixelArray(Pixel p, boolean useMyMap) {
		return getCoordFromPixelArray(p.getX(), p.getY(), useMyMap);
	}

	/**
	 * Gets whether the device's hardware acceleration must be disabled
	 * @return true if the hardware acceleration must be disabled
	 */
	public boolean getDisableHardwareAcceleration() {
		return disableHardwareAcceleration;
	}

	public boolean getDiscriminateFeaturesByGeometryOnDraw() {
		return discriminateFeaturesByGeometryOnDraw;
	}

	/**
	 * Gets the system for discriminate features when touch
	 * @return The system for discriminate features when touch
	 */
	public boolean getDiscriminateFeaturesByGeometryOnTouch() {
		return discriminateFeaturesByGeometryOnTouch;
	}

	/**
	 * Obtains the EventsManager associated with the map.
	 * 
	 * @return The EventsManager of the map.
	 */
	public EventsManager getEvents() {
		return _events;
	}

	/**
	 * Obtains the map {@link Extent}.
	 * 
	 * @return The actual extent of the map.
	 */
	public Extent getExtent() {
		if (_extent == null) {
			_extent = updateMapExtent();
		}
		return _extent;

	}

	/**
	 * @return true if a feature on the {@link MapOverlayPanel} or the {@link GooglePanel}
	 * 			is touched, false otherwise
	 */
	public boolean getFeatureClicked() {
		return (googleMapsViewVisible()) ? this.getGoogleView().getOverlayPanel().getFeatureClicked() :
												this.getPanel().getFeatureClicked();
	}

	/**
	 * The {@link GooglePanel} panel of the map.
	 * 
	 * @return The GoogleView panel object.
	 */
	public GooglePanel getGoogleView() {
		return _googleMapsView;
	}

	/**
	 * Obtains the graphicObject from list at position indicated.
	 * 
	 * @param index
	 *            Position in the list of the wanted graphic object.
	 * @return Graphic object in the position indicated.
	 */
	public GraphicObject getGraphicObject(int index) {
		return _graphicObjectList.get(index);
	}

	/**
	 * Obtains the height of the map. The height will be the actual panel
	 * height if not 0, else the main view height if not 0, else the container
	 * height defined at creation.
	 * 
	 * @return Height of the map.
	 */
	public int getHeight() {
		if(getActualHeight() != 0){
			return getActualHeight();
		}else if(getMainViewHeight() != 0){
			return getMainViewHeight();
			}
		else if(getContainerHeight() == 0 && getCandidateHeight() > 0){
			return getCandidateHeight();
		}
		else{ 
			return getContainerHeight();
		}
	}

	/**
	 * Obtains the layer from list at position indicated.
	 * 
	 * @param index
	 *            Position in the list of the wanted layer.
	 * @return Layer in the position indicated. Null if the index is not
	 *         correct.
	 */
	public Layer getLayer(int index) {
		if (_layers == null || index >= _layers.size() || index < 0) {
			return null;
		}
		return _layers.get(index);
	}

	/**
	 * Obtains the layer searching by name.
	 * 
	 * @param name
	 *            Name of the wanted layer.
	 * @return Layer with the indicated name. Null if the name is not correct.
	 */
	public Layer getLayerByName(String name) {
		if (_layers != null) {
			int nLayer = _layers.size();
			Layer layer;
			for (int i = 0; i < nLayer; i++) {
				layer = getLayer(i);
				if (name.compareTo(layer.getName()) == 0) {
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the layer position in the list
	 * @param layer Layer to retrieve the position
	 * @return The Position in the list of the layer. -1 if not found
	 */
	public int getLayerPosition(Layer layer) {
		if (_layers != null) {
			return _layers.indexOf(layer);
		}
		return -1;
	}

	/**
	 * Getter for _layers
	 * @return _layers
	 */
	public ArrayList<Layer> getLayers() {
		return _layers;
	}

	/**
	 * @return The MapOverlayPanel which all the vectors and annotations are painted
	 */
	public MapOverlayPanel getMainPanel() {
		return this.mainPanel;
	}

	public ImageViewPanel getMainScreenCaptureView() {
		return _screenCaptureView;
	}

	/**
	 * Obtains the main view of the map.
	 * 
	 * @return The main view of the map.
	 */
	public ViewGroup getMainView() {
		return _mainView;
	}

	/**
	 * Obtain the mainView height from {@link Map#getMainView()}.
	 * 
	 * @return The whole height of the main view.
	 */
	public int getMainViewHeight() {
		return getMainView().getHeight();
	}

	/**
	 * Obtain the mainView width from {@link Map#getMainView()}.
	 * 
	 * @return The whole width of the main view.
	 */
	public int getMainViewWidth() {
		return getMainView().getWidth();
	}

	/**
	 * @return The background resource id of the map's background
	 */
	public Integer getMapBackgroundResource() {
		return mapBackgroundResource;
	}

	/**
	 * Obtains the map scale from the viewer, using the horizontal distance of
	 * the current extent and a fixed screen factor.
	 * 
	 * @return The scale of the viewer as double. -1 if there is no extent.
	 */
	public double getMapScale() {
		Extent ext = this.getExtent();
		if(ext==null){
			return -1;
		}
		else{
			return getMapScaleFromExtent(ext);
		}
	}

	/**
	 * Obtains the map scale for the given extent.
	 * @param ext
	 * @return the map scale from the viewer for this extent.
	 */
	public double getMapScaleFromExtent(Extent ext) {
		double metersRight = this.getCoordDistanceInMeters(new Coordinates(ext.getMinX(),
				ext.getMaxY(), ext
						.getProjection()), new Coordinates(ext.getMaxX(), ext
				.getMaxY(), ext.getProjection()));

		double aspectWidth = metersRight / (getWidth()); // terrain
		double cmLength = 100; // screen
		double aspectDesired = 0.0048828125; // desired scale factor
		aspectWidth = aspectWidth * cmLength;
		return aspectWidth / aspectDesired;
	}
	
	/**
	 * Gets the max extent of the {@link Map}
	 * @return The Max extent of the map
	 * @see #setMaxExtent(Extent)
	 */
	public Extent getMaxExtent() {
		return _maxExtent;
	}

	/** 
	 * @return The max extent for panning
	 */
	public Extent getMaxPanExtent() {
		if(_maxPanExtent==null){
			_maxPanExtent = updateMaxPanExtent();
		}
		return _maxPanExtent;
	}

	/**
	 * @return The definition of the nearest zoom rounding when using a resolution
	 */
	public NearestZoomDefinitionType getNearestZoomDefinition() {
		return nearestZoomDefinition;
	}

	/**
	 * The nearest zoom method follows the rule:<BR>
	 * - If the resolution is bigger than the first resolution, then the
	 * method returns 0. <BR>
	 * - If the resolution is not between any two levels, then the method
	 * returns the last level. <BR>
	 * - If the resolution is between two levels, then the level depends on
	 * {@link Map#getNearestZoomDefinition()}.
	 * 
	 * @param newResolution
	 *            the necessary resolution.
	 * @return Returns the zoom level (or resolution level) that is closer to the
	 *         resolution.
	 */
	public int getNearestZoomForResolution(Double newResolution) {
		if (newResolution.doubleValue() > _resolutionList.get(0).doubleValue()) {
			return 0;
		}
		int zoomLevel = -1;
		int nResolutions = _resolutionList.size();
		for (int i = 1; i < nResolutions; i++) {
			if (newResolution >= _resolutionList.get(i)
					&& newResolution <= _resolutionList.get(i - 1)) {
				if (newResolution.equals(_resolutionList.get(i))) {
					zoomLevel = i;
					break;
				}

				else if (newResolution.equals(_resolutionList.get(i - 1))) {
					zoomLevel = i - 1;
					break;
				}
				double deltaScaleMax = _resolutionList.get(i - 1)
						- newResolution;
				double deltaScaleMin = newResolution
						- _resolutionList.get(i);
				if (this.getNearestZoomDefinition().equals(
						NearestZoomDefinitionType.ALWAYS_POSTERIOR)) {
					zoomLevel = i;
					break;
				} else if (this.getNearestZoomDefinition().equals(
						NearestZoomDefinitionType.ALWAYS_PRIOR)) {
					zoomLevel = i - 1;
					break;
				} else {
					zoomLevel = (deltaScaleMin > deltaScaleMax) ? (i - 1) : i;
					break;
				}
			}
		}

		if (zoomLevel == -1) {// no resolution interval found
			zoomLevel = _resolutionList.size() - 1;
		}
		return zoomLevel;
	}

	/**
	 * @return The number of controls
	 */
	public int getNumControls() {
		return _controls.size();
	}

	/**
	 * Obtains the number of graphic objects of the map.
	 * 
	 * @return the number of graphic objects of the map.
	 */
	public int getNumGraphicObjects() {
		return _graphicObjectList.size();
	}

	/**
	 * Gets the number of layers in the map.
	 * 
	 * @return Number of layers.
	 */
	public int getNumLayers() {
		return (_layers != null) ? _layers.size() : 0;
	}

	/**
	 * Obtains the number of zoom levels of the map.
	 * 
	 * @return The number of zoom levels of the map.
	 */
	public int getNumZoomLevels() {
		return _numZoomLvls;
	}

	/**
	 * Gets the number of overlayed elements loading
	 * @return number of overlayed elements loading
	 */
	public int getOverlayedElements() {
		return _overlayedElements;
	}

	/**
	 * Get the main panel where the vectors and Annotations are painted
	 * @return The over map main panel
	 */
	public MapOverlayPanel getPanel() {
		return mainPanel;
	}

	/**
	 * Gets the pending layer request counter.
	 * 
	 * @return Value pendingLayerRequest for the map.
	 */
	public int getPendingLayerRequests() {
		return _pendingLayerRequests;
	}
	
	/**
	 * Obtains the distance in meters between two pixels. The coordinates are obtained from Pixels using {@link #getCoordFromPixel(Pixel, boolean)}
	 * @param p1
	 *            The first Pixel.
	 * @param p2
	 *            The second Pixel.
	 * @return The distance between the Pixels.
	 */
	public double getPixelDistanceInMeters(Pixel p1, Pixel p2){
		Coordinates c1 = getCoordFromPixel(p1, false);
		Coordinates c2 = getCoordFromPixel(p2, false);
		if(c1!=null && c2!=null){
			return getCoordDistanceInMeters(c1, c2);
		}
		return 0;
	}

	public Pixel getPixelFromCoord(double x, double y, String projection, Extent ext) {
		int[] pixelArray = getPixelFromCoordArray(x, y, projection, ext);
		Pixel pixel = new Pixel(pixelArray[0], pixelArray[1]);
		return pixel;
	}

	/**
	 * Obtains the pixel in the screen for the specified {@link Coordinates}.
	 * Please use this method if the Coordinates are going to be transformed to
	 * the screen coordinates, because it checks if there is a Projection change
	 * needed for the calculation.
	 * 
	 * @param c
	 *            {@link Coordinates} to be translated to pixels.
	 * @return The pixel object. Integer values (rounded).
	 */
	public Pixel getPixelFromCoord(Coordinates c) {

		int screenX, screenY;

		Extent ext;
		if (googleMapsViewVisible()) {
			
			if (c.getProjection().compareTo(
					getGoogleView().getGoogleLayerProjection()) != 0) {
				c.changeProjection(getGoogleView().getGoogleLayerProjection());
			}
			double x = c.getX();
			double y = c.getY();
			if (getGoogleView().getGoogleMapObject().getMapCenter() != null) {
				LatLng geoPoint = new LatLng(y, x);
				android.graphics.Point tmpPoint = getGoogleView()
						.getGoogleMapObject().getGoogleMap().getProjection()
						.toScreenLocation(geoPoint);
				screenX = tmpPoint.x;
				screenY = tmpPoint.y;
			}
			else{
				ext = getExtent();
				if (c.getProjection().compareTo(ext.getProjection()) != 0) {
					c.changeProjection(ext.getProjection());
				}
				screenX = (int) Math.round(((c.getX() - ext.getMinX()) / ext
						.getWidth()) * getWidth());
				screenY = (int) Math.round(((ext.getMaxY() - c.getY()) / ext
						.getHeight()) * getHeight());
			}


		} else {
			ext = getExtent();
			if (c.getProjection().compareTo(ext.getProjection()) != 0) {
				c.changeProjection(ext.getProjection());
			}
			screenX = (int) Math.round(((c.getX() - ext.getMinX()) / ext
					.getWidth()) * getWidth());
			screenY = (int) Math.round(((ext.getMaxY() - c.getY()) / ext
					.getHeight()) * getHeight());
		}
		Pixel p = new Pixel(screenX, screenY);
		return p;
	}

	/**
	 * Obtains the pixel in the screen for the specified {@link Coordinates}
	 * using the specified extent.
	 * 
	 * @param c
	 *            {@link Coordinates} to be translated to pixels.
	 * @param ext
	 *            The extent to be used to compute the translated pixel
	 * @return The pixel object for the specified {@link Coordinates} and extent
	 */
	public Pixel getPixelFromCoord(Coordinates c, Extent ext) {
		return getPixelFromCoord(c.getX(), c.getY(), c.getProjection(), ext);
	}

	/**
	 * Obtains the pixel in the screen, as an integer array (x, y), for the
	 * specified coordinates.
	 * 
	 * @param x
	 *            X Coordinate to be translated to pixel.
	 * @param y
	 *            Y Coordinate to be translated to pixel.
	 * @param safeProjection
	 *            Projection of the coordinate.
	 * @return The pixel as an array [x,y]. Integer values (rounded).
	 */
	public int[] getPixelFromCoordArray(double x, double y,
			String safeProjection) {
		return getPixelFromCoordArray(x, y, safeProjection, null, null);
	}

	/**
	 * Obtains the pixel in the screen for the specified coordinates.
	 * 
	 * @param x
	 *            X Coordinate to be translated to pixel.
	 * @param y
	 *            Y Coordinate to be translated to pixel.
	 * @param safeProjection
	 *            Projection of the coordinate. IT SHOULD BE SAFE
	 * @return The pixel object. Integer values (rounded).
	 */
	public int[] getPixelFromCoordArray(double x, double y,
			String safeProjection, Extent baseExt) {

		int[] tmpInt = new int[2];
		int screenX, screenY;

		if (googleMapsViewVisible()) {
			if (safeProjection.compareTo(this.getGoogleView()
					.getGoogleLayerProjection()) != 0) {
				double[] sPoint = Coordinates.changeProjection(x, y,
						safeProjection, this.getGoogleView()
								.getGoogleLayerProjection());
				x = sPoint[0];
				y = sPoint[1];
			}
			Coordinates c = baseExt.getCenter();
			LatLng gCenter;
			if (c.getProjection().compareTo(
					this.getGoogleView().getGoogleLayerProjection()) == 0) {
				gCenter = new LatLng(c.getY(), c.getX());
			} else {
				c.changeProjection(this.getGoogleView()
						.getGoogleLayerProjection());
				gCenter = new LatLng(c.getY(), c.getX());
			}
			double east = this.getGoogleView().getGoogleMapObject()
					.getGoogleBounds().northeast.longitude;
			double north = this.getGoogleView().getGoogleMapObject()
					.getGoogleBounds().northeast.latitude;
			double west = this.getGoogleView().getGoogleMapObject()
					.getGoogleBounds().southwest.longitude;
			double south = this.getGoogleView().getGoogleMapObject()
					.getGoogleBounds().southwest.latitude;
			if (east == 0.0 && north == 0.0 && west == 0.0 && south == 0.0) {
				try {
					this.getGoogleView().getGoogleMapObject().updateView();
					east = this.getGoogleView().getGoogleMapObject()
							.getGoogleBounds().northeast.longitude;
					north = this.getGoogleView().getGoogleMapObject()
							.getGoogleBounds().northeast.latitude;
					west = this.getGoogleView().getGoogleMapObject()
							.getGoogleBounds().southwest.longitude;
					south = this.getGoogleView().getGoogleMapObject()
							.getGoogleBounds().southwest.latitude;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			double deltaX = Math.abs(east - west);
			double deltaY = Math.abs(north - south);

			// upper left corner of the visible google region
			double originX = gCenter.longitude - deltaX / 2;
			double originY = gCenter.latitude + deltaY / 2;

			screenX = (int) Math.round(((x - originX) / deltaX) * getWidth());
			screenY = (int) Math.round(((originY - y) / deltaY) * getHeight());
		} else {
			if (safeProjection.compareTo(baseExt.getProjection()) != 0) {
				double[] sPoint = Coordinates.changeProjection(x, y,
						safeProjection, baseExt.getProjection());
				x = sPoint[0];
				y = sPoint[1];
			}
			screenX = (int) Math.round(((x - baseExt.getMinX()) / baseExt
					.getWidth()) * getWidth());
			screenY = (int) Math.round(((baseExt.getMaxY() - y) / baseExt
					.getHeight()) * getHeight());
		}

		tmpInt[0] = (screenX);
		tmpInt[1] = (screenY);
		return tmpInt;
	}
	
	
	/**
	 * Obtains the pixel in the screen for the specified coordinates.
	 * 
	 * @param x
	 *            X Coordinate to be translated to pixel.
	 * @param y
	 *            Y Coordinate to be translated to pixel.
	 * @param safeProjection
	 *            Projection of the coordinate. IT SHOULD BE SAFE
	 * @param movedPosition
	 *            LatLng of the point after draw
	 * @param projection
	 * 			  Actual projection of the GoogleMap
	 * @return The pixel object. Integer values (rounded).
	 */
	public int[] getPixelFromCoordArray(double x, double y,
			String safeProjection, LatLng movedPosition, Projection projection) {
		int[] tmpInt = new int[2]; 
		int screenX, screenY;
		if (this.googleMapsViewVisible()) {

			double gX = x;
			double gY = y;
			if (safeProjection.compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
				double[] sPoint = Coordinates.changeProjection(x, y, safeProjection, this.getGoogleView().getGoogleLayerProjection());
				gX = sPoint[0];
				gY = sPoint[1];
			}
			android.graphics.Point tmpPoint;

			LatLng currentCenter = (movedPosition == null) ? this.getGoogleView().getGoogleMapObject().getMapCenter() : movedPosition;
			if (currentCenter != null) {
				LatLng geoPoint = new LatLng(gY, gX);
				if(projection != null){
					tmpPoint = projection.toScreenLocation(geoPoint);
				}
				else{
					tmpPoint = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(geoPoint);
				}
				screenX = tmpPoint.x;
				screenY = tmpPoint.y;
			} else {
				Extent ext = this.getExtent();
				if (safeProjection.compareTo(ext.getProjection()) != 0) {
					double sPoint[] = Coordinates.changeProjection(x, y, safeProjection, ext.getProjection());
					x = sPoint[0];
					y = sPoint[1];
				}
				screenX = (int) Math.round(((x - ext.getMinX()) / ext
						.getWidth()) * getWidth());
				screenY = (int) Math.round(((ext.getMaxY() - y) / ext
						.getHeight()) * getHeight());
			}
		} else {
			Extent ext = this.getExtent();
			if (safeProjection.compareTo(ext.getProjection()) != 0) {
				double sPoint[] = Coordinates.changeProjection(x, y,
						safeProjection, ext.getProjection());
				x = sPoint[0];
				y = sPoint[1];
			}
			screenX = (int) Math.round(((x - ext.getMinX()) / ext
					.getWidth()) * getWidth());
			screenY = (int) Math.round(((ext.getMaxY() - y) / ext
					.getHeight()) * getHeight());
		}

		tmpInt[0] = (screenX);
		tmpInt[1] = (screenY);
		return tmpInt;
	}

	/**
	 * Obtains the actual Map's projection
	 * 
	 * @return The actual map projection
	 */
	public String getProjection() {
		return supportedProjectionList.get(selectedProjection);
	}

	/**
	 * @return Projection to restore.
	 */
	public String getProjectionToRestore() {
		return _projectionToRestore;
	}
	
	/**
	 * It returns the reescale of layers
	 * @return Whether if layers must be reloaded
	 */
	public boolean getReloadLayers() {
		return this.reloadLayers;
	}

	/**
	 * Obtains the map's resolution.
	 * 
	 * @return The actual resolution of the map.
	 */
	public double getResolution() {
		return _resolutionList.get(zoomLvl);
	}
	
	/**
	 * @return The restored resolution list
	 */
	public ArrayList<Double> getResolutionListToRestore() {
		return _resolutionListToRestore;
	}

	/**
	 * @return List of resolutions defined or calculated for the zoom levels
	 */
	public ArrayList<Double> getResolutions() {
		return _resolutionList;
	}

	/**
	 * obtains the calculate resolution list for the specific parameters</BR>
	 * zoom define the knowed zoom</BR>
	 * extent define the knowed extent in the zoom level given (zoom)
	 * 
	 * @param extent
	 * @param zoom
	 * @return The resolution list for the given parameters
	 */
	protected ArrayList<Double> getResolutionsFromParameters(Extent extent,
			int zoom) {

		ArrayList<Double> parametersResList = null;
		if (zoom >= 0 && zoom < this.getNumZoomLevels()) {
			parametersResList = new ArrayList<Double>();
			double mainRes = Math.max(extent.getWidth() / this.getWidth(),
					extent.getHeight() / this.getHeight());
			int partialLevel = 0;
			for (int i = 0; i < zoom; i++) {
				parametersResList.add(mainRes
						* Math.pow(2, (double) zoom - partialLevel));
				partialLevel++;
			}
			for (int i = zoom; i < this.getNumZoomLevels(); i++) {
				parametersResList.add(mainRes);
				if (i + 1 < this.getNumZoomLevels()) {
					mainRes = parametersResList.get(i) / 2;
				}
			}
		}

		return parametersResList;
	}

	/**
	 * Obtains the new Screen capture view for the map.
	 * 
	 * @return Screen capture view of the map.
	 */
	public ImageViewPanel getScreenCaptureView() {
		if (!googleMapsViewVisible()) {
			return getMainScreenCaptureView();
		} else {
			return getGoogleView().getScreenCaptureView();
		}
	}

	/**
	 * Gets the touch movement constraint.(if submitted).
	 * 
	 * @return Constraint movement.
	 */
	public long getTouchMoveDelayMinTime() {
		return _touchMoveDelayMinTime;
	}

	public boolean getUpdateTilesOnScreenCaptureView() {
		return this.updateTilesOnScreenCaptureView;
	}

	/**
	 * This is the current real viewing extent
	 * @return The actual visible part of the map.
	 */
	public Extent getViewExtent() {
		Extent ext= this.getExtent();
		if(this.googleMapsViewVisible()){
			if(getGoogleView().getGoogleMapObject().isMapReady()){
				LatLngBounds gBounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
				double minX = gBounds.southwest.longitude;
				double minY = gBounds.southwest.latitude;
				double maxX = gBounds.northeast.longitude;
				double maxY = gBounds.northeast.latitude;
				ext = new Extent(minX, minY, maxX, maxY, this.getGoogleView().getGoogleLayerProjection());
			}
			else{
				ext = this.getExtent();
			}
		}
		return ext;
	}

	/**
	 * Gets the visible MapTip object at position. If 0 is requested and there
	 * is 1 mapTip the mapTip returned is visibleMapTip[0].
	 * 
	 * @param position
	 *            in the list requested.
	 * @return MapTip object. Null if position is out of bounds.
	 */
	public MapTip getVisibleMapTip(int position) {
		if (position < _mapTipVisibleList.size()) {
			return _mapTipVisibleList.get(position);
		}
		return null;
	}

	/**
	 * Returns the number of visible MapTips list.
	 * 
	 * @return Number of visible MapTips.
	 */
	public int getVisibleMapTipCount() {
		return _mapTipVisibleList.size();
	}

	/**
	 * Obtains the width of the map: the actual panel width if not 0, else the
	 * main view width if not 0, else the container width defined at creation.
	 * 
	 * @return The width of the map.
	 */
	public int getWidth() {
		if(getActualWidth() != 0){
			return getActualWidth();
		}else if(getMainViewWidth() != 0){
			return getMainViewWidth();
			}
		else if(getContainerWidth() == 0 && getCandidateWidth() > 0){
			return getCandidateWidth();
		}
		else{
			return getContainerWidth();
		}
	}
	
	/**
	 * Obtains the zoom flag
	 * @return zoom flag
	 */
	public boolean getZoomChanged() {
		return _zoomChanged;
	}

	/**
	 * Obtains the zoom level that correspond to the given {@link Extent} for
	 * the current map width and height
	 * 
	 * @param ext
	 * @return The necessary zoom for the {@link Extent}
	 */
	public int getZoomForExtent(Extent ext) {
		if (this.getProjection().compareTo(ext.getProjection()) != 0) {
			ext.changeProjection(this.getProjection());
		}
		int zoom = this.getZoomForResolution(Math.max(ext.getWidth()
				/ this.getWidth(), ext.getHeight() / this.getHeight()));
		return zoom;
	}

	/**
	 * Obtains the zoom level that correspond to the given {@link Extent} for
	 * the given width and height
	 * 
	 * @param ext
	 *            {@link Extent} to get the zoom level
	 * @param width
	 *            Reference width for the calculation
	 * @param height
	 *            Reference height for the calculation
	 * @return The necessary zoom for the {@link Extent}
	 * @see #getZoomForExtent(Extent)
	 * @see #getZoomForResolution(double)
	 */
	public int getZoomForExtent(Extent ext, int width, int height) {
		if (this.getProjection().compareTo(ext.getProjection()) != 0) {
			ext.changeProjection(this.getProjection());
		}
		int zoom = this.getZoomForResolution(Math.max(ext.getWidth() / width,
				ext.getHeight() / height));
		return zoom;
	}

	/**
	 * Obtains the zoom level that correspond to the given resolution using the
	 * closestResolution flag.
	 * 
	 * @param newRes
	 * @return The necessary zoom for the resolution
	 * @see #setClosestResolution(boolean)
	 */
	public int getZoomForResolution(double newRes) {
		int nResolutions = _resolutionList.size();
		if (nResolutions == 0) {
			return -1;
		}
		double minRes = 0;
		double maxRes = 0;
		int minResLyr = -1;
		int maxResLyr = -1;
		// stops at the first resolution not greater than newRes
		for (int i = 0; i < _resolutionList.size() && maxRes == 0; i++) {
			if (_resolutionList.get(i) > newRes) {
				minRes = _resolutionList.get(i);
				minResLyr = i;
			} else {
				maxRes = _resolutionList.get(i);
				maxResLyr = i;
			}
		}
		if (maxRes == 0) {
			return _resolutionList.size() - 1;
		}
		if (minResLyr == -1) {
			return 0;
		}

		if (newRes == maxRes) {
			return maxResLyr;
		}

		if (!_closestResolution) {
			return maxResLyr;
		}

		if (newRes - maxRes > minRes - newRes) {
			return minResLyr;
		}
		return maxResLyr;
	}

	/**
	 * Obtains the map zoom.
	 * 
	 * @return The actual zoom level of the map.
	 */
	public int getZoomLvl() {
		return zoomLvl;
	}

	/**
	 * Gets the state of the visibility of the Google {@link Map} view.
	 * 
	 * @return True if the visibility of GoogleView has the VISIBLE mode active
	 */
	public boolean googleMapsViewVisible() {
		return (_googleMapsView != null && _googleMapsView.getVisibility() == RelativeLayout.VISIBLE);
	}

	/**
	 * @return Flag hasDragPanControl
	 */
	public boolean hasDragPanControl() {
		return dragPanControlOn;
	}

	/**
	 * @return Flag hasGestureControl
	 */
	public boolean hasGestureControl() {
		return gestureControlOn;
	}

	/**
	 * Creates the map from the widget context.<BR>
	 * First of all we search in the context to obtain the created views for the Map.
	 * Next we create the views that were not found.
	 * 
	 * <BR/><BR/>Views defined in the {@link com.android.gsl_map_lib.widget.MapLayout} of the Map:
	 * <BR/> - {@link Map#bitmapScreenView} Bitmap view where the images are painted when dragging
	 * <BR/> - {@link Map#_screenCaptureView} View where the raster layers are painted
	 * <BR/> - {@link Map#mainPanel} The OverlayPanel for painting over layers</br>
	 * <BR/><BR/>The views are searched in the {@link Context} of the parent activity. 
	 * These can also be defined in the xml files.</br> 
	 *
	 * @param _context
	 */
	public void init(Context _context) {
		this.resetPendingLayerRequests();
		Activity activity = null;
		if(_context instanceof Activity) {
			activity = (Activity) _context;
			_mainView = (MapLayout) activity.findViewById(R.id.map_main_view);
		}
		if (_mainView == null) {
			_mainView = new MapLayout(_context,this);
			_mainView.setId(R.id.map_main_view);
		}else{
			_mainView.setMap(this);
		}
		if(mapBackgroundResource==null){
			mapBackgroundResource = _context.getResources().getIdentifier(defaultMapBackgroundResource, "drawable", _context.getPackageName());
			mapTiledBackgroundResource = defaultMapTiledBackgroundResource;
		}
		
		int defaultWidth = ViewGroup.LayoutParams.FILL_PARENT;
		int defaulHeight = ViewGroup.LayoutParams.FILL_PARENT;
		RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(defaultWidth, defaulHeight);
		
		if(activity!=null){
			bitmapScreenView = (BitmapPanel) activity.findViewById(R.id.map_main_bitmap_screen_view);
			_screenCaptureView = (ImageViewPanel)activity.findViewById(R.id.map_main_screen_capture_view);
			mainPanel = (MapOverlayPanel)activity.findViewById(R.id.map_main_panel);
		}
		//bitmapScreen
		boolean addOnEnd = false;
		if (bitmapScreenView == null) {
			bitmapScreenView = new BitmapPanel(_context);
			bitmapScreenView.setLayoutParams(defaultParams);
			bitmapScreenView.setId(R.id.map_main_bitmap_screen_view);
			addOnEnd = true;
		} 
		bitmapScreenView.setViewDisplacement(defaultParams.leftMargin, defaultParams.topMargin);
		bitmapScreenView.setMap(this);
		if(addOnEnd){
			_mainView.addView(bitmapScreenView);
		}
		bitmapScreenView.setVisibility(View.INVISIBLE);
		bitmapScreenView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource){
			bitmapScreenView.setBackgroundRepeat();
		}
		bitmapScreenView.setFocusable(true);
		bitmapScreenView.invalidate();
		
		//_screenCaptureView
		addOnEnd = false;
		if (_screenCaptureView == null) {
			_screenCaptureView = new ImageViewPanel(_context);
			_screenCaptureView.setLayoutParams(defaultParams);
			_screenCaptureView.setId(R.id.map_main_screen_capture_view);
			addOnEnd = true;
		} 
		_screenCaptureView.setViewDisplacement(defaultParams.leftMargin, defaultParams.topMargin);
		_screenCaptureView.setMap(this);
		_screenCaptureView.setUpdateOnTileLoad(true);
		
		if(addOnEnd){
			_mainView.addView(_screenCaptureView);
		}
		_screenCaptureView.setVisibility(View.VISIBLE);
		_screenCaptureView.setBackgroundResource(mapBackgroundResource);
		if(mapTiledBackgroundResource){
			_screenCaptureView.setBackgroundRepeat();
		}
		_screenCaptureView.setFocusable(true);
		_screenCaptureView.invalidate();
		
		
		addOnEnd = false;
		if (mainPanel == null) {
			mainPanel = new MapOverlayPanel(_context);
			mainPanel.setId(R.id.map_main_panel);
			addOnEnd = true;
		} 
		defaultParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		defaultParams.leftMargin = 0;
		defaultParams.topMargin = 0;
		mainPanel.setLayoutParams(defaultParams);
		mainPanel.setBackgroundResourceId(mapBackgroundResource);
		if(mapTiledBackgroundResource){
			mainPanel.setBackgroundTiled(true);
		}
		mainPanel.setMap(this);
		if(addOnEnd){
			_mainView.addView(mainPanel);
		}
		this.setMapLoading(true);
	}
	
	/**
	 * Calculates the resolutions from the given extent and zoom and sets them
	 * as the map resolutions
	 * @param extent
	 * @param zoom
	 */
	protected void initResolutionsFromParameters(Extent extent, int zoom) {

		if (zoom >= 0 && zoom < this.getNumZoomLevels()) {
			_resolutionList = this.getResolutionsFromParameters(extent, zoom);
		}
	}

	/**
	 * Autocalculate new resolution list from map definitions and new value
	 * 
	 * @param resolution
	 *            Max resolution
	 * @param factor
	 *            Whole number that indicate the level where
	 *            resolution==resolution/2^factor
	 * @param numZoomLevels
	 *            Number of zoom levels
	 */
	public void initializeResolutionListFromResolution(
			Double resolution, Integer factor, Integer numZoomLevels) {
		if (numZoomLevels != null) {
			this.setNumZoomLevels(numZoomLevels);
		}
		if (resolution == null) {
			_generateResList(_defaultMaxResolution, 0);
		} else if (factor != null) {
			_generateResList(resolution, factor);
		} else {
			_generateResList(resolution, 0);
		}
		if (zoomLvl < 0)
			zoomLvl = 0;

	}

	/**
	 * Gets the debug mode of the map
	 * @return the debug mode of the map
	 */
	public boolean isDebugModeOn() {
		return _debugMode;
	}

	/**
	 * Gets whether the map is being destroyed
	 * @return true if the map is being destroyed, false otherwise
	 */
	public boolean isDestroyingMap() {
		return _destroying;
	}

	/**
	 * @return Whether the map is being dragged
	 */
	public boolean isMapDragging() {
		return _dragging;
	}

	/**
	 * @return Whether the map is loading
	 */
	public boolean isMapLoading() {
		return _loading;
	}

	/**
	 * @return Whether the map is zooming
	 */
	public boolean isMapZooming() {
		return _zooming;
	}

	public boolean isRegisterFeatureOverEnabled() {
		return registerFeatureOverEnabled;
	}
	
	/**
	 * 
	 * @return Whether if the map is tiled or not
	 */
	public boolean isTiledMapBackgroundResource() {
		return mapTiledBackgroundResource;
	}

	/**
	 * Gets tells if the map is listening to touch events 
	 * @return tells if the map is listening to touch events 
	 */
	public boolean isTouchingFeaturesEnabled() {
		return _touchingFeaturesEnabled;
	}

	/**
	 *Moves map to the new desired position.
	 *
	 * @param centerX
	 *            X position of the new extent center.
	 * @param centerY
	 *            Y position of the new extent center.
	 */
	public void moveTo(double centerX, double centerY) {
		moveTo(centerX, centerY, getProjection());
	}
	
	/**
	 * Moves to the new desired extent based around the given zoom level
	 * @param centerX
	 *            X position of the new extent center.
	 * @param centerY
	 *            Y position of the new extent center.
	 * @param zoom
	 *            Zoom level of the new extent.
	 */
	public void moveTo(double centerX, double centerY, int zoom) {
		moveTo(centerX, centerY, getProjection(), zoom);
	}

	/**
	 * Moves to the new desired position. It changes the projection of the given coordinates instantly. For improving the load mapoint should be in the correct projection
	 * @param centerX Center X coordinate of the new extent
	 * @param centerY Center Y coordinate of the new extent
	 * @param proj Projection of the given center coordinates
	 */
	public void moveTo(double centerX, double centerY, String proj) {
		String p = proj;
		Double checkX = centerX;
		Double checkY = centerY;
		if (_maxExtent != null && proj != null
				&& _maxExtent.getProjection().compareTo(proj) != 0) {
			double[] newCenterPos = Coordinates.changeProjection(centerX,
					centerY, proj, _maxExtent.getProjection());
			checkX = newCenterPos[0];
			checkY = newCenterPos[1];
			p = _maxExtent.getProjection();
		} else if (proj == null) {
			p = getProjection();
		}

		if (getMaxExtent() != null) {

			double minX, minY, maxX, maxY;
			double[] extArray = calculateExtentArray(checkX.doubleValue(), checkY.doubleValue(), p);
			minX = extArray[0];
			minY = extArray[1];
			maxX = extArray[2];
			maxY = extArray[3];

			Extent testExtent = getMaxExtent();
			if (!testExtent.contains(minX, minY, maxX, maxY, getProjection(),
					true)) {
				double newIView = 0;
				double newJView = 0;
				if (testExtent.getWidth() >= (maxX - minX)) {
					newIView = checkX.doubleValue();
					if (minX < testExtent.getMinX()) {
						newIView += (testExtent.getMinX() - minX);
					}
					if (maxX > testExtent.getMaxX()) {
						newIView -= (maxX - testExtent.getMaxX());
					}
				} else {
					newIView = testExtent.getCenter().getX();
				}

				if (testExtent.getHeight() >= (maxY - minY)) {
					newJView = checkY.doubleValue();
					if (minY < testExtent.getMinY()) {
						newJView += (testExtent.getMinY() - minY);
					}
					if (maxY > testExtent.getMaxY()) {
						newJView -= (maxY - testExtent.getMaxY());
					}

				} else {
					newJView = testExtent.getCenter().getY();
				}
				checkX = newIView;
				checkY = newJView;
			}
			if (_center == null) {
				_center = new Coordinates(checkX.doubleValue(),
						checkY.doubleValue(), p);
			} else {
				_center.setValues(checkX.doubleValue(), checkY.doubleValue(), p);
			}
		} else {
			if (_center == null) {
				_center = new Coordinates(checkX.doubleValue(),
						checkY.doubleValue(), p);
			} else {
				_center.setValues(checkX.doubleValue(), checkY.doubleValue(), p);
			}
		}
		if (_center.getProjection().compareTo(getProjection()) != 0) {
			_center.changeProjection(getProjection());
		}

		/* Force map and max pan extent updating */
		updateExtent();
		if (googleMapsViewVisible()) {
			Coordinates mapCenter = _center;
			LatLng geoPoint;
			if (mapCenter.getProjection().compareTo(
					this.getGoogleView().getGoogleLayerProjection()) == 0) {
				geoPoint = new LatLng(mapCenter.getY(), mapCenter.getX());

			} else {
				mapCenter = new Coordinates(_center.getX(), _center.getY(),
						_center.getProjection());
				mapCenter.changeProjection(this.getGoogleView()
						.getGoogleLayerProjection());
				geoPoint = new LatLng(mapCenter.getY(), mapCenter.getX());
			}
			this.getGoogleView().setCenter(geoPoint);
		}

		/* Map redraw */
		redraw();
		_events.trigger(new Event("extentchanged", getExtent()));

	}

	/**
	 * Moves to the new desired position. It changes the projection of the given coordinates instantly. For improving the load mapoint should be in the correct projection
	 * @param centerX Center X coordinate of the new extent
	 * @param centerY Center Y coordinate of the new extent
	 * @param proj Projection of the given center coordinates
	 * @param zoom
	 */
	public void moveTo(double centerX, double centerY, String proj,
			int zoom) {
		int zoomLvlBefore = this.getZoomLvl();
		this._setZoomLvl(zoom);
		int delta = zoomLvlBefore - this.getZoomLvl();
		if (zoomLvlBefore != this.getZoomLvl()) {
			this._zoomChanged = true;
		

			if (delta > 0) {
				_events.trigger(new Event("zoomchangedout"));
				checkScaleConstraints();
			}
	
			if (delta < 0) {
				_events.trigger(new Event("zoomchangedin"));

				checkScaleConstraints();
			}

		}
		moveTo(centerX, centerY, proj);
		this._zoomChanged = false;
	}

	/**
	 * Moves to the new desired position.
	 * 
	 * @param position
	 *            Coordinates of the new extent center.
	 */
	public void moveTo(Coordinates position) {
		Coordinates checkPosition = position.clone();
		if (_maxExtent != null && checkPosition.getProjection() != null
				&& _maxExtent.getProjection().compareTo(checkPosition.getProjection()) != 0) {
			checkPosition.changeProjection(_maxExtent.getProjection());
		} else if (checkPosition.getProjection() == null) {
			checkPosition = new Coordinates(position.getX(), position.getY(),
					this.getProjection());
		}

		if (getMaxExtent() != null) {
			Extent testExtent = calculateExtent(checkPosition);
			Extent maxExtent = getMaxExtent();
			if (!maxExtent.contains(testExtent)) {
				double newIView = 0;
				double newJView = 0;
				double centerx = checkPosition.getX();
				double centery = checkPosition.getY();

				if (maxExtent.getWidth() >= testExtent.getWidth()) {
					newIView = centerx;
					if (testExtent.getMinX() < maxExtent.getMinX()) {
						newIView += (maxExtent.getMinX() - testExtent
								.getMinX());
					}
					if (testExtent.getMaxX() > maxExtent.getMaxX()) {
						newIView -= (testExtent.getMaxX() - maxExtent
								.getMaxX());
					}
				} else {
					newIView = maxExtent.getCenter().getX();
				}

				if (maxExtent.getHeight() >= testExtent.getHeight()) {
					newJView = centery;
					if (testExtent.getMinY() < maxExtent.getMinY()) {
						newJView += (maxExtent.getMinY() - testExtent
								.getMinY());
					}
					if (testExtent.getMaxY() > maxExtent.getMaxY()) {
						newJView -= (testExtent.getMaxY() - maxExtent
								.getMaxY());
					}

				} else {
					newJView = maxExtent.getCenter().getY();
				}
				checkPosition.setX(newIView);
				checkPosition.setY(newJView);
				_center = new Coordinates(newIView, newJView,
						checkPosition.getProjection());

			} else {
				_center = checkPosition;
			}
		} else {
			_center = checkPosition;
		}
		if (_center.getProjection().compareTo(getProjection()) != 0) {
			_center.changeProjection(getProjection());
		}
		/* Force map and max pan extent updating */
		updateExtent();

		if (googleMapsViewVisible()) {
			Coordinates mapCenter = new Coordinates(_center.getX(), _center
					.getY(), _center.getProjection());
			LatLng geoPoint;
			if (mapCenter.getProjection().compareTo(
					this.getGoogleView().getGoogleLayerProjection()) == 0) {
				geoPoint = new LatLng(mapCenter.getY(), mapCenter.getX());
			} else {
				mapCenter.changeProjection(this.getGoogleView()
						.getGoogleLayerProjection());
				geoPoint = new LatLng(mapCenter.getY(), mapCenter.getX());
			}
			this.getGoogleView().setCenter(geoPoint);
		}

		/* Map redraw */
		redraw();
		_events.trigger(new Event("extentchanged", getExtent()));

	}

	/**
	 * Moves to the new desired position.
	 * 
	 * @param position
	 *            Coordinates of the new extent center.
	 * @param zoom
	 */
	public void moveTo(Coordinates position, int zoom) {
		int zoomLvlBefore = this.getZoomLvl();
		this._setZoomLvl(zoom);
		int delta = zoomLvlBefore - this.getZoomLvl();
		if (zoomLvlBefore != this.getZoomLvl()) {
			this._zoomChanged = true;
			if (delta > 0) {
				_events.trigger(new Event("zoomchangedout"));
				checkScaleConstraints();
			}

			if (delta < 0) {
				_events.trigger(new Event("zoomchangedin"));
				checkScaleConstraints();
			}
		}
		moveTo(position);
		this._zoomChanged = false;
	}

	/**
	 * Notifies to all layers of the destroy signal (See onDestroy() in android
	 * Activity)
	 */
	public void onDestroy() {
		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onDestroy();
			}
		}
	}

	/**
	 * Notifies to all layers of the pause signal (See onPause() in android
	 * Activity)
	 */
	public void onPause() {
		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onPause();
			}
		}
	}

	/**
	 * Notifies to all layers of the restart signal (See onRestart() in android
	 * Activity)
	 */
	public void onRestart() {
		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onRestart();
			}
		}
	}

	/**
	 * Notifies to all layers of the resume signal (See onResume() in android
	 * Activity)
	 */
	public void onResume() {
		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onResume();
			}
		}
	}

	/**
	 * Notifies to all layers of the start signal (See onStart() in android
	 * Activity)
	 */
	public void onStart() {
		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onStart();
			}
		}
	}

	/**
	 * Notifies to all layers of the stop signal (See onStop() in android
	 * Activity)
	 */
	public void onStop() {

		if (_layers != null) {
			int nLayers = _layers.size();
			for (int i = 0; i < nLayers; i++) {
				_layers.get(i).onStop();
			}
		}
	}

	/**
	 * This method checks if invalidate should be done. It also invalidate
	 * layers with _doRequests flag active.
	 */
	public void redraw() {
		if (_doRequests) {
			if (_layers != null) {
				this.resetPendingLayerRequests();
				if (_loadTimeOutEnabled) {
					_initTimeOutThread();
					_timeOutThread.setDaemon(true);
					_timeOutThread.start();
				}
				for (int i = 0; i < _layers.size(); i++) {
					Layer layer = _layers.get(i);
					boolean inRange = layer.calculateInRange();
					if (layer.getInRange() != inRange) {
						layer.setInRange(inRange);
						if (!inRange) {
							layer.display(false);
						}
					}
					if (inRange && layer.getVisibility()) {
						layer.display(true);
					}
					if (_layers.get(i).getVisibility()) { 
						if(!(_layers.get(i) instanceof Vector)){
							_layers.get(i).refresh();
						}
						// a vector layer refresh resets vector panel drawings,
						// so layer repaint must be forced by an event
						_events.trigger(new Event("refreshlayer"));
					}
				}
				if (_pendingLayerRequests == 0 && _loadTimeOutEnabled) {
					if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
						_timeOutThread.terminateThread();
					}
				}
			}
			refreshMap();
		}
	}

	/**
	 * This method is called when invalidate view is needed
	 */
	public void refreshMap(){
		if(!this.googleMapsViewVisible() && this.getPanel() != null){
			this.getPanel().refreshPanel();
		}
		else if(this.googleMapsViewVisible() && this.getGoogleView() != null){
			this.getGoogleView().getOverlayPanel().refreshPanel();
		}
		
	}
	
	/**
	 * Removes a {@link Control} from the controls list of the {@link Map}.
	 * 
	 * @param control
	 *            Wanted control to be removed.
	 * @return True if it was removed successfully
	 */
	public boolean removeControl(Control control) {
		boolean pos = false;
		int indice = _controls.indexOf(control);
		if (indice >= 0) {
			_controls.get(indice).destroy();
			_controls.remove(indice);
			pos = true;
			_events.trigger(new Event("removecontrol", control));
		}
		return pos;
	}

	/**
	 * Removes a graphic object to the map (Line, circle, etc.).
	 * 
	 * @param object
	 *            Graphic object to remove.
	 */
	public void removeGraphicObject(GraphicObject object) {
		_graphicObjectList.remove(object);
	}

	/**
	 * Removes a layer from the mapLayout view.
	 * @param layer to remove
	 * @return true if it was removed successfully
	 */
	public boolean removeLayer(Layer layer) {
		return removeLayer(layer, true);
	}

	/**
	 * Removes a layer from the mapLayout view. If refresh flag is activated the
	 * mapLayout triggers an invalidate to check the changes.
	 * 
	 * @param _layer
	 *            Layer to remove.
	 * @param refresh
	 *            Flag to enable or disable the redraw request of the Layer to
	 *            the mapLayout.
	 * @return True if it was removed successfully
	 */
	public boolean removeLayer(Layer _layer, boolean refresh) {
		boolean status = false;
		if (_layers != null) {
			int indexLayer = _layers.indexOf(_layer);
			if (indexLayer >= 0) {
				_layer.onBeforeRemove();
				_layer.getEvents().unregisterAll();
				_layers.remove(indexLayer);
				if(!_destroying){
					_events.trigger(new Event("removelayer", _layer));
				}
				_layer.destroy();
				if(!_destroying){
					if (refresh) {
						refreshMap();
					}
				}
				status = true;
			}

		}
		return status;
	}

	/**
	 * If the mapTip is visible it removes from the active mapTip list.
	 * 
	 * @param mapTip
	 *            MapTip to remove
	 */
	public void removeMapTipVisible(MapTip mapTip) {
		if(_destroying){
			return;
		}
		if (_mapTipVisibleList != null) {
			_mapTipVisibleList.remove(mapTip);
		}
	}
	
	/**
	 * When a WMS overlay is unloaded we subtract one from the counter so we can know if there are images being loaded or not
	 */
	public void removeOverlayedElement(){
		_overlayedElements--;
	}
	
	/**
	 * Removes 1 request from the request pool. If the counter goes below 0 it
	 * is reset to 0 and the timeout thread is interrupted if still running.
	 */
	public void removePendingLayerRequests() {
		if (_layers != null) {
			if (--_pendingLayerRequests < 0) {
				_pendingLayerRequests = 0;
				if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
					_timeOutThread.terminateThread();
				}
			}
		}
	}

	/**
	 * Removes a layer in the scaleLimitCOnstraintList
	 * 
	 * @param layer
	 *            the layer to check.
	 */
	public void removeScaleLimit(Layer layer) {
		int constraintIndex = _constrainedScaleLayerList.indexOf(layer
				.getName());

		if (constraintIndex != -1) {
			_constrainedScaleLayerList.remove(constraintIndex);
			_constrainedScaleLimitList.remove(constraintIndex);
			_constrainedScaleExceededList.remove(constraintIndex);
		}
	}
	
	/**
	 * Resets the pending request counter.</br> Also interrupts the timeout
	 * thread if still running.
	 */
	public void resetPendingLayerRequests() {
		_pendingLayerRequests = 0;
		if (_timeOutThread != null && !_timeOutThread.isTerminated()) {
			_timeOutThread.terminateThread();
		}
	}

	/**
	 * Reset values to restore.
	 */
	public void resetRestoreValues() {
		_resolutionListToRestore = null;
		_projectionToRestore = null;
		_maxExtentToRestore = null;
	}

	/**
	 * Resizes map view if defined (only for mapView != null).
	 * 
	 * @param newWidth
	 *            New window width.
	 * @param newHeight
	 *            New window height.
	 */
	public void resize(int newWidth, int newHeight) {
		if (newWidth != _width || newHeight != _height) {
			_width = newWidth;
			_height = newHeight;
			RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) _mainView
					.getLayoutParams();
			tmpParams.height = _height;
			tmpParams.width = _width;
			_mainView.setLayoutParams(tmpParams);
			_events.trigger(new Event("resize"));
			updateExtent();
		}
		clearCandidateSize();
	}

	/**
	 * Restores the map properties saved before changing to google.
	 */
	public void restoreMapPropertiesFromGoogle() {
		if (this.getCenter() != null && this.getZoomLvl() != -1) {
			LatLng gCenter = this.getGoogleView().getCenter();
			Coordinates c = null;
			if (gCenter != null) {
				c = new Coordinates(gCenter.longitude, gCenter.latitude, this
						.getGoogleView().getGoogleLayerProjection());
			} else {
				c = this.getCenter();
			}

			if (this.getProjectionToRestore() != null
					&& this.getProjectionToRestore().compareTo(
							this.getGoogleView().getGoogleLayerProjection()) != 0) {
				this.changeProjection(this.getProjectionToRestore());
				this.restoreResolutions();
				this.setMaxExtent(this._maxExtentToRestore);
				if (this.getMaxExtent() != null) {
					Extent ext = this.calculateExtent(c, this.getZoomLvl());
					Extent maxExtent = new Extent(this.getMaxExtent().getMinX(),
							this.getMaxExtent().getMinY(), this.getMaxExtent().getMaxX(),
							this.getMaxExtent().getMaxY(), this.getMaxExtent().getProjection());

					if (maxExtent.getProjection().compareTo(ext.getProjection()) != 0) {
						maxExtent.changeProjection(ext.getProjection());
					}
					if (!maxExtent.contains(ext)) {

						double x = c.getX();
						double y = c.getY();
						if (ext.getMinX() < maxExtent.getMinX()) {
							x += maxExtent.getMinX() - ext.getMinX();
						}
						if (ext.getMinY() < maxExtent.getMinY()) {
							y += maxExtent.getMinY() - ext.getMinY();
						}
						if (ext.getMaxX() > maxExtent.getMaxX()) {
							x -= ext.getMaxX() - maxExtent.getMaxX();
						}
						if (ext.getMaxY() > maxExtent.getMaxY()) {
							y -= ext.getMaxY() - maxExtent.getMaxY();
						}
						c.setX(x);
						c.setY(y);
						
					}
				}
				
				
				// no zoom saved when the map had no center on the change to google
				if(oldZoom == null || oldZoom.intValue() != this.getZoomLvl()){
					this.setReloadLayers(true);
				}
				this.moveTo(c, this.getZoomLvl());
				if(oldZoom == null || oldZoom.intValue() != this.getZoomLvl()){
					this.setReloadLayers(false);
				}
				this.oldZoom = null;

			}
		}
		if(this.getBaseLayerToRestore() != null && this.getBaseLayerToRestore().getName().compareTo(this._baseLayer.getName()) != 0){
			this.setBaseLayer(this.getBaseLayerToRestore());
			this.setBaseLayerToRestore(null);
		}
	}

	/**
	 * This method restore the resolutions saved before "moving to google"
	 */
	public void restoreResolutions() {
		
		this.changeResolutions(this._resolutionListToRestore);
	}
	
	/**
	 * Sets the base layer
	 * @param layer
	 */
	public void setBaseLayer(Layer layer) {
		_baseLayer = layer;
	}

	
	/**
	 * @param layer
	 */
	public void setBaseLayerToRestore(Layer layer) {
		this._baseLayerToRestore = layer;
	}                             

	/**
	 * It sets a candidate size for the map
	 * 
	 * @param newHeight
	 * @param newWidth
	 */
	public void setCandidateSize(int newHeight, int newWidth) {
		this._candidateHeight = newHeight;
		this._candidateWidth = newWidth;
	}

	/**
	 * Sets a boolean's state which indicates if the panels will be cleared on the next redraw call
	 * @param clearOnRedraw true if the panels will be cleared on the next redraw call 
	 */
	public void setClearOnRedraw(boolean clearOnRedraw){
		this.clearPanelOnRedraw=clearOnRedraw;
	}
	
	/** 
	 * Enables or disable the closest resolution. If the closest resolution
	 * is active and a resolution between two levels is given, the level with
	 * the closest resolution is used. Otherwise the level with the resolution
	 * not greater than the given one is used.
	 *  
	 * @param newClosest True for enabling closest resolution
	 */
	public void setClosestResolution(boolean newClosest) {
		this._closestResolution = newClosest;
	}

	/**
	 * Enables the debug mode in the map
	 * @param debugMode
	 */
	public void setDebugMode(boolean debugMode) {
		this._debugMode = debugMode;
	}

	/**
	 * This is allow to disable the device's hardware acceleration
	 * @param disableHardwareAcceleration The disableHardwareAcceleration to set.
	 */
	public void setDisableHardwareAcceleration(
			boolean disableHardwareAcceleration) {
		this.disableHardwareAcceleration = disableHardwareAcceleration;
	}

	/**
	 * Defines if the same geometry features must be discriminated. Right now Points|Multipoints. If it
	 * is discriminated the last tapped feature is returned, and the others are discarded.
	 * This variable only affects when multiple features are drawn in the same position.
	 * If several different geometric types are overlapped, please use the touch features discrimination.
	 * @param discriminateFeaturesByGeometry
	 */
	public void setDiscriminateFeaturesByGeometryOnDraw(
			boolean discriminateFeaturesByGeometry) {
		this.discriminateFeaturesByGeometryOnDraw = discriminateFeaturesByGeometry;
	}
	
	/**
	 * Defines if the same geometry features must be discriminated. Right now Points|Multipoints. If it
	 * is discriminated the last tapped feature is returned, and the others are discarded.
	 * This variable only affects when multiple features are clicked in the same position,
	 * @param discriminateFeaturesByGeometry
	 */
	public void setDiscriminateFeaturesByGeometryOnTouch(
			boolean discriminateFeaturesByGeometry) {
		this.discriminateFeaturesByGeometryOnTouch = discriminateFeaturesByGeometry;
	}
	
	
	/**
	 * Sets the value for the map being dragging 
	 * @param dragging true is the map is being dragged, false if not
	 */
	public void setDragging(boolean dragging) {
		this._dragging = dragging;
	}

	/**
	 * Sets a new error loading layers message
	 * @param errorMsg New Map error loading layers message.
	 */
	public void setErrorLoadingLayersMsg(String errorMsg) {
		this._errorLoadingLayersMsg = errorMsg;
	}

	/**
	 * Moves the map to the center of the given extent, with the zoom level
	 * that fits it
	 * 
	 * @param ext
	 */
	public void setExtent(Extent ext) {
		this.moveTo(ext.getCenter(), this.getZoomForExtent(ext));
	}

	/**
	 * Sets new map height and resize the map to fit the new size if possible.
	 * 
	 * @param newHeight
	 *            New height of the map.
	 */
	public void setHeight(int newHeight) {
		if(newHeight != _height){
			_height = newHeight;
			RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) _mainView.getLayoutParams();
			tmpParams.height = _height;
			_mainView.setLayoutParams(tmpParams);
			_events.trigger(new Event("resize"));
			updateExtent();
	
			if (!isMapLoading()) {
				redraw();
			}
		}
		
		clearCandidateSize();
	}

	/**
	 * Sets the flag for the timeout. If false the method does not call to
	 * {@link #_initTimeOutThread()}
	 * 
	 * @param loadTimeOutEnabled
	 */
	public void setLoadTimeOutEnabled(boolean loadTimeOutEnabled) {
		if (_loadTimeOutEnabled && _timeOutThread != null && !_timeOutThread.isTerminated()) {
			_timeOutThread.terminateThread();
		}
		this._loadTimeOutEnabled = loadTimeOutEnabled;
	}

	/**
	 * Sets the id of the resource that should be used as main background of the
	 * map.
	 * 
	 * @param resId
	 */
	public void setMapBackgroundResource(Integer resId) {
		if(resId!=this.mapBackgroundResource){
			mapBackgroundResource = resId;
			if(this.bitmapScreenView!=null){
				bitmapScreenView.setBackgroundResource((resId!=null)?resId:0);
			}
			if(_screenCaptureView!=null){
				_screenCaptureView.setBackgroundResource((resId!=null)?resId:0);
			}
			this.mainPanel.setBackgroundResourceId(mapBackgroundResource);
		}
	}
	
	/**
	 * Sets the id of the resource that should be used as main background of the
	 * map.
	 * 
	 * @param resId
	 * @param isTiled
	 */
	public void setMapBackgroundResource(Integer resId,boolean isTiled) {
		if(resId!=this.mapBackgroundResource){
			mapBackgroundResource = resId;
			if(this.bitmapScreenView!=null){
				bitmapScreenView.setBackgroundResource((resId!=null)?resId:0);
				if(isTiled && resId!=null){
					bitmapScreenView.setBackgroundRepeat();
				}
			}
			if(_screenCaptureView!=null){
				_screenCaptureView.setBackgroundResource((resId!=null)?resId:0);
				if(isTiled && resId!=null){
					_screenCaptureView.setBackgroundRepeat();
				}
			}
			this.mainPanel.setBackgroundResourceId(mapBackgroundResource);
			if(isTiled){
				this.mainPanel.setBackgroundTiled(isTiled);
			}
		}
	}

	/**
	 * Sets if the map is loading layers or not.
	 * @param loading true is the map is loading, false if is has finished loading
	 */
	public void setMapLoading(boolean loading) {
		this._loading = loading;
	}	

	public void setMapPanelHeight(int newHeight){
		RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) mainPanel.getLayoutParams();
		tmpParams.height = newHeight;
		mainPanel.setLayoutParams(tmpParams);

	}
	
	public void setMapPanelWidth(int newWidth){
		RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) mainPanel.getLayoutParams();
		tmpParams.width = newWidth;
		mainPanel.setLayoutParams(tmpParams);
	}
	
	/**
	 * Sets the map's zoom state when the map si zooming or not
	 * @param zooming true if the map is being zoomed, false if not 
	 */
	public void setMapZooming(boolean zooming){
		this._zooming = zooming; 
	}
	
	/**
	 * Sets the new {@link Extent} to limit the map panning and the zoom-out.
	 * @param newMaxExtent
	 */
	public void setMaxExtent(Extent newMaxExtent) {
		_maxExtent = newMaxExtent;
	}

	/**
	 * @param nearestZoomDefinition The definition of the nearest zoom rounding when using a resolution
	 */
	public void setNearestZoomDefinition(
			NearestZoomDefinitionType nearestZoomDefinition) {
		this.nearestZoomDefinition = (nearestZoomDefinition==null)?NearestZoomDefinitionType.LESS_DIFFERENCE : nearestZoomDefinition;
	}

	/**
	 * Sets the number of zoom levels of the map. This indicates the number of
	 * entries for the map's resolutions
	 * 
	 * @see #setResolutions(ArrayList)
	 * @param nZoomLvls
	 */
	public void setNumZoomLevels(int nZoomLvls) {
		_numZoomLvls = nZoomLvls;
	}

	/**
	 * Sets the mapOptions using the given {@link NameValueList}
	 * @param mapOptions
	 */
	public void setOptions(NameValueList mapOptions) {
		try {
			if (mapOptions != null) {
				if(mapOptions.getValue("discriminateFeaturesByGeometryOnDraw")!=null){
					this.setDiscriminateFeaturesByGeometryOnDraw((Boolean)mapOptions.getValue("discriminateFeaturesByGeometryOnDraw"));
				}
				if(mapOptions.getValue("discriminateFeaturesByGeometryOnTouch")!=null){
					this.setDiscriminateFeaturesByGeometryOnTouch((Boolean)mapOptions.getValue("discriminateFeaturesByGeometryOnTouch"));
				}
				if(mapOptions.getValue("disableHardwareAcceleration")!=null){
					this.setDisableHardwareAcceleration((Boolean)mapOptions.getValue("disableHardwareAcceleration"));
				}
			}
		} catch (Exception e) {
			Log.e("[Map]", "Error en la definici\ufffdn de opciones del mapa:\n" + ((e.getMessage() != null)?e.getMessage():e.toString()));
		}
	}
	

	/**
	 * Sets the actual map projection from a index value of the support
	 * projection list. Out of range indexes are ignored.
	 * 
	 * @param proj Index of the projection to be setted
	 */
	public void setProjectionFromList(int proj){
		if(proj >= 0 && proj < this.supportedProjectionList.size()){
			selectedProjection = proj;
		}
	}
	/**
	 * Sets the actual map projection from the supported projection list.
	 * Projections not in the list are ignored.
	 * 
	 * @param proj projection to be setted
	 */
	public void setProjectionFromList(String proj){
		int pos = this.supportedProjectionList.indexOf(proj);
		if(pos >= 0){
			selectedProjection = pos;
		}
	}
	/**
	 * Sets the projection to restore.
	 * @param projectionToRestore
	 */
	public void setProjectionToRestore(String projectionToRestore) {
		this._projectionToRestore = projectionToRestore;
	}
	
	/**
	 * Sets the reescale of layers
	 * @param reloadLayers Whether if layers must be reloaded
	 */
	protected void setReloadLayers(boolean reloadLayers) {
		this.reloadLayers = reloadLayers;
	}

	/**
	 * Stores a copy of the resolution list
	 * @param _resolutionListToRestore
	 */
	public void setResolutionListToRestore(
			ArrayList<Double> _resolutionListToRestore) {

		ArrayList<Double> clon = (ArrayList<Double>) _resolutionListToRestore.clone();
		this._resolutionListToRestore = clon;
	}

	/**
	 * Sets the new resolutions list for the map.<BR></BR>
	 * The number of zoom levels is set to the number of resolutions in the
	 * list.
	 * 
	 * @param resLayer Resolutions list.
	 */
	public void setResolutions(ArrayList<Double> resLayer) {
		Comparator<Double> comparator = Collections.reverseOrder();
		_resolutionList = resLayer;
		Collections.sort(_resolutionList, comparator);
		_numZoomLvls = _resolutionList.size();
	}

	/**
	 * Sets if the shown messages must show an error or not
	 * @param isErrorLoadingMsgShown
	 */
	public void setShowErrorLoadingMsg(boolean isErrorLoadingMsgShown) {
		this._showErrorLoadingMsg = isErrorLoadingMsgShown;
	}

	/**
	 * Sets the new supported projection list
	 * @param supportedProjectionList new projection list
	 */
	public void setSupportedProjectionList(
			ArrayList<String> supportedProjectionList) {
		this.supportedProjectionList = supportedProjectionList;
		if(supportedProjectionList.size() > 0){
			selectedProjection = 0;
		}
		else{
			selectedProjection = -1;
		}
	}
	
	/**
	 * Sets the new projection list for the map
	 * @param projectionList Projection list
	 * @param selectedProjection The selected projection from the list
	 */
	public void setSupportedProjectionList(
			ArrayList<String> projectionList, int selectedProjection) {
		this.supportedProjectionList = projectionList;
		if(selectedProjection >= 0 && selectedProjection < projectionList.size()){
			this.selectedProjection = selectedProjection;
		}
		else{
			this.selectedProjection = -1;
		}
	}

	/**
	 * Sets the time out for each WMS request by layer time out value. Default
	 * setting to 15000 miliseconds.
	 * @param newTimeOut New time out for final request.
	 */
	public void setTimeOut(int newTimeOut) {
		this._timeOut = newTimeOut;
	}

	/**
	 * Sets the touch movement constraint.</br> How many time must pass before
	 * the event move in the touch screen executes to the next redraw.</br>
	 * Critical if you add a lot of elements to the map and move it.
	 * 
	 * @param ms
	 *            Miliseconds.
	 */
	public void setTouchMoveDelayMinTime(long ms) {
		this._touchMoveDelayMinTime = ms;

	}

	/**
	 * setTouchingFeaturesEnabledValue is used to enable/disable the touch
	 * events, as a result, it enables the feature querying
	 * 
	 * @param isTouchingFeaturesEnabled true to allow the map to listen for
	 *        touching events, false if not
	 */
	public void setTouchingFeaturesEnabledValue(boolean isTouchingFeaturesEnabled) {
		this._touchingFeaturesEnabled = isTouchingFeaturesEnabled;
	}
	
	/**
	 * Sets if the screenView must be update on each tile load
	 * @param update
	 */
	public void setUpdateTilesOnScreenCaptureView(boolean update){
		this.updateTilesOnScreenCaptureView = update;
	}

	/**
	 * Defines the map width and resize the map to fit the new size if possible.
	 * @param newWidth Map's new width.
	 */
	public void setWidth(int newWidth) {
		if(newWidth != _width){
			_width = newWidth;
			RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) _mainView.getLayoutParams();
			tmpParams.width = _width;
			_mainView.setLayoutParams(tmpParams);
			_events.trigger(new Event("resize"));
			updateMapExtent();
			if (!isMapLoading()) {
				redraw();
			}
		}
		clearCandidateSize();
	}

	/**
	 * Shows a message on screen with error description.
	 * @param msg Message to show.
	 */
	public void showMessage(String msg) {
		if (_message != null) {
			_graphicObjectList.remove(_message);
		}
		_message = new TextGraphicObject(msg, 10, getHeight() / 2 - 20);
		_graphicObjectList.add(_message);
		final TextGraphicObject message = _message;
		// removed on the UI thread, which draws the list, unless a newer message or destroy removed it already
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_graphicObjectList != null) {
					_graphicObjectList.remove(message);
				}
			}
		}, _messageTime);
	}

	/**
	 * ReLocate map and calculate the map extent according the current
	 * projection and zoom level.
	 * It also updates extent, and max pan extent of the map
	 */
	public void updateExtent() {
			updateMapExtent();			
			updateMaxPanExtent();
	}

	/**
	 * ReLocate map and calculate the map extent according the current
	 * projection and zoom level.
	 * It is called when changing the zoom or moving from position or size changes
	 */
	public Extent updateMapExtent() {
		Extent ext = _extent;
		Coordinates mapCenter = this.getCenter();
		
		if (mapCenter != null) {
			if (this.getProjection().compareTo(mapCenter.getProjection()) != 0) {
				mapCenter.changeProjection(this.getProjection());
			}

			if (_resolutionList.size() > 0 && _resolutionList.size() > zoomLvl
					&& zoomLvl >= 0) {
				double resolution = _resolutionList.get(zoomLvl);
				double localWidth = this.getWidth();
				if (localWidth == 0 && this.getCandidateWidth() > 0) {
					localWidth = this.getCandidateWidth();
				}
				double localHeight = this.getHeight();
				if (localHeight == 0 && this.getCandidateHeight() > 0) {
					localHeight = this.getCandidateHeight();
				}

				double deltaX = (resolution * localWidth) / 2;
				double deltaY = (resolution * localHeight) / 2;

				if (ext != null) {
					ext.setValues(mapCenter.getX() - deltaX,
								  mapCenter.getY() - deltaY,
								  mapCenter.getX() + deltaX,
								  mapCenter.getY() + deltaY, getProjection());
				} else {
					ext = new Extent( 
									mapCenter.getX() - deltaX,
									mapCenter.getY() - deltaY,
									mapCenter.getX() + deltaX,
									mapCenter.getY() + deltaY, getProjection());
						_extent = ext;
	
				}
			}
		}
		return ext;
	}
	
	/**
	 * Calculates the max extent for panning from the current map extent. It is
	 * called when changing the zoom or moving from position
	 */
	public Extent updateMaxPanExtent() {
		Extent ext = this.getExtent();
		Extent tmpExt = _maxPanExtent;
		if(ext == null){
			// no extent before a center is set
			return tmpExt;
		}
		if(tmpExt == null){
			tmpExt = new Extent(ext.getMinX()-ext.getWidth(),
					ext.getMinY()-ext.getHeight(),
					ext.getMaxX()+ext.getWidth(),
					ext.getMaxY()+ext.getHeight(),
					ext.getProjection());
			_maxPanExtent = tmpExt;
		}else{
			tmpExt.setValues(ext.getMinX()-ext.getWidth(),
					ext.getMinY()-ext.getHeight(),
					ext.getMaxX()+ext.getWidth(),
					ext.getMaxY()+ext.getHeight(),
					ext.getProjection());
		}
		return tmpExt;
	}

	/**
	 * Sets the new zoom level based on the zoom list defined.
	 * 
	 * @param newZoom
	 */
	public void zoomTo(int newZoom) {
		int zoomLvlBefore = this.getZoomLvl();
		this._setZoomLvl(newZoom);
		int delta = zoomLvlBefore - this.getZoomLvl();
		if (zoomLvlBefore != this.getZoomLvl()) {
			if (_maxExtent != null && _center != null) {
				Extent testExtent = calculateExtent(_center, this.getZoomLvl());
				Extent maxExtent = new Extent(_maxExtent.getMinX(), _maxExtent
						.getMinY(), _maxExtent.getMaxX(), _maxExtent.getMaxY(),
						_maxExtent.getProjection());
				if (maxExtent.getProjection().compareTo(
						testExtent.getProjection()) != 0) {
					maxExtent.changeProjection(testExtent.getProjection());
				}
				if (!maxExtent.contains(testExtent)) {
					double centerx = _center.getX();
					double centery = _center.getY();
					double newIView = centerx;
					double newJView = centery;
					if (testExtent.getMinX() < maxExtent.getMinX()) {
						newIView += (maxExtent.getMinX() - testExtent
								.getMinX());
					}
					if (testExtent.getMinY() < maxExtent.getMinY()) {
						newJView += (maxExtent.getMinY() - testExtent
								.getMinY());
					}
					if (testExtent.getMaxX() > maxExtent.getMaxX()) {
						newIView -= (testExtent.getMaxX() - maxExtent
								.getMaxX());
					}
					if (testExtent.getMaxY() > maxExtent.getMaxY()) {
						newJView -= (testExtent.getMaxY() - maxExtent
								.getMaxY());
					}
					_center.setValues(newIView, newJView);
					if (this.googleMapsViewVisible()) {
						Coordinates mapCenter = new Coordinates(_center
								.getX(), _center.getY(),
								_center.getProjection());
						LatLng geoPoint;
						if (mapCenter.getProjection().compareTo(
								this.getGoogleView()
										.getGoogleLayerProjection()) == 0) {
							geoPoint = new LatLng(mapCenter.getY(),
									mapCenter.getX());
						} else {
							mapCenter.changeProjection(this.getGoogleView()
									.getGoogleLayerProjection());
							geoPoint = new LatLng(mapCenter.getY(),
									mapCenter.getX());
						}
						this.getGoogleView().setCenter(geoPoint);
					}
				}
			}
			/* Map extent update */
			this.updateExtent();
			this._zoomChanged = true;

			if (delta > 0) {
				_events.trigger(new Event("zoomchangedout"));
				checkScaleConstraints();
			}
			redraw();
			if (delta < 0) {
				_events.trigger(new Event("zoomchangedin"));
				checkScaleConstraints();
			}
			_events.trigger(new Event("zoomchanged"));

			_events.trigger(new Event("zoomextentchanged", getExtent()));
			this._zoomChanged = false;
		}
	}
}
