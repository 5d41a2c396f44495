/*
 * Builds a map from two asset property files and shows it in a container view once that container
 * has a measured size. onCreate creates the map at zero size with a hidden Google view.
 * onContentChanged registers a one-shot layout listener that passes the container size to
 * loadMapAsync. loadMapAsync records that size and starts MapLoaderTask only when there is no
 * Google layer or the Google map is ready; otherwise onGoogleMapReady later replays the size
 * through reloadIfPending. The task runs setupMap on a pool thread, which reads servers, layers,
 * extents and controls, then requests location and resizes the map on the UI thread. Lifecycle
 * callbacks are forwarded to the map view and the Google map object, and subclasses adjust loading
 * through onLoadStarted, onMapConfigured and isDragPanOnly.
 */
package es.valnerix.apparca.mapviewer;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.LoadingMap;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.sylerio.android.location.LocatorMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import es.valnerix.apparca.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.FutureTask;

public abstract class GenericMapActivity extends LocatorMapActivity {
	
	/**
	 * Set by onDestroy; onContentChanged checks it so a destroyed activity never looks up the
	 * container or registers a layout listener.
	 */
	protected boolean destroyed = false;
	/**
	 * Found in onContentChanged; its measured size drives loading, and setupMap sets its height,
	 * attaches touch controls to it and adds the map's main view into it.
	 */
	protected ViewGroup mapContainer;
	/**
	 * Created in onCreate at 0 by 0 and released in onDestroy; setupMap fills it with projections,
	 * layers, extents and controls from a background thread.
	 */
	private Map map = null;
	/**
	 * Set when a load starts, both in loadMapAsync and in setupMap; while true, loadMapAsync
	 * starts no task, and onContentChanged skips registration if a map also exists.
	 */
	public Boolean loading = false;
	/**
	 * Views recorded through addContainerView; onDestroy clears the list.
	 */
	private final ArrayList<View> containerViews = new ArrayList<>();
	/**
	 * A clone of the map's maximum extent, taken in setupMap only when map.properties supplies the
	 * initial SRS and all four maximum bounds.
	 */
	protected Extent maxExtent;

	/**
	 * Built by createGoogleLayer; while it is non-null, loadMapAsync waits for mapReady before
	 * starting the loader.
	 */
	protected Google googleLayer;
	/**
	 * Lifecycle callbacks forward to this view through getMapView whenever it is non-null.
	 */
	protected GSLMapView mapView;
	/**
	 * Reset by setupMap and set true only when the gesture control is installed on a multitouch
	 * device.
	 */
	protected boolean pinchEnabled = false;
	/**
	 * Set through setMapReady from onGoogleMapReady and reset in onDestroy; it gates loadMapAsync
	 * only when a Google layer exists.
	 */
	protected boolean mapReady = false;
	
	// background load state
	static class LoadState { boolean loading = false; }
	/**
	 * Serves both as the lock in loadMapAsync and as the record that a loader task has been
	 * started, so two layout or ready events cannot start two tasks.
	 */
	final LoadState loadState = new LoadState();
	/**
	 * True after onResume forwards to the map view and false after onPause or onStop; it changes
	 * only when getMapView is non-null.
	 */
	protected boolean resumed = false;
	/**
	 * The last size given to loadMapAsync before a task started; reloadIfPending replays it only
	 * when both width and height are set, e.g. a layout of 1080 by 1500 reported before the Google
	 * map was ready.
	 */
	protected Integer pendingWidth;
	protected Integer pendingHeight;


	// map configuration parameters
	Float initMinX = null;
	/**
	 * These and initMinX hold the initial view read from map.properties in setupMap and used by
	 * applyInitialExtent; each stays null when its key is missing or does not parse.
	 */
	Float initMinY = null;
	Float initMaxX = null;
	Float initMaxY = null;
	String initSrs = null;
	Float initZoom = null;

	/**
	 * Runs setupMap off the UI thread and finishes on the UI thread. It holds the activity through
	 * a weak reference so a pending task does not keep a finished activity alive.
	 */
	static class MapLoaderTask extends AsyncTask<Void, Void, Void> {
		WeakReference<GenericMapActivity> activityRef;
		/**
		 * The container size captured when the task was created; onPostExecute compares it with
		 * the map's current size.
		 */
		int width;
		int height;
		
		MapLoaderTask(GenericMapActivity activity,
                      int finalWidth, int finalHeight) {
			this.activityRef = new WeakReference<>(activity);
			width = finalWidth;
			height = finalHeight;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// setupMap posts its own view changes to the UI thread; any exception here is
				// printed, and the task still goes on to onPostExecute.
				activityRef.get().setupMap(width, height);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task neither requests location nor touches the map.
			if(!isCancelled()) {
				try {
					activityRef.get().requestLocation();
					Map map = activityRef.get().getMap();
					if (map != null) {
						// The map is resized only when its size differs from the captured one,
						// e.g. a map still at 0 by 0 from onCreate with a task for 1080 by 1500 is
						// resized; either way its loading state is then switched off.
						if (map.getWidth() != width
								|| map.getHeight() != height) {
							map.resize(width, height);
						}
						map.setMapLoading(false);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs on the loader thread. In order it calls the start hook, sets the size, reads map
	 * servers and extents, applies the initial extent, adds touch and loading controls, calls
	 * onMapConfigured and finally posts the main view into the container.
	 */
	private void setupMap(final int width, final int height) {
		
		// Called before anything touches the map, so a subclass can prepare state that setupMap or
		// the hooks rely on.
		onLoadStarted();
		
		loading = true;
		map.setCandidateSize(height, width);
		
		// Layout params may only be changed on the UI thread, so the height change is posted there
		// instead of being made from this background thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mapContainer.getLayoutParams().height = height;
			}
		});

		AssetManager assetManager = getAssets();
		Properties wmsClientProperties = new Properties();



		// Add map servers
		try {
			// Keys take a base name from a string resource plus "_<server>" or "_<server>_<n>". An
			// IOException from opening or reading the asset skips all servers, but extents,
			// controls and the main view are still set up.
			wmsClientProperties.load(assetManager.open(getString(R.string.constant_wmsclient_wmsPropertiesPath)));

			if (wmsClientProperties.keySet().size() > 0) {
				int mapServerIndex = 0;
				ArrayList<Layer> layers = new ArrayList<Layer>();
				
				// Servers are read at index 0, 1, 2 and onward until one has neither a name nor
				// the image service type, so a gap in the numbering ends the scan.
				while (true) {
					String serviceValue = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerServiceType) + "_" + mapServerIndex);
					// Image servers need no server name; every other service type is recognised
					// only by having one.
					boolean image = getString(R.string.constant_wmsclient_serviceType_Image).equals(serviceValue);
					String mapServerName = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerName) + "_" + mapServerIndex);
					if (mapServerName != null || image ) {
						String mapServerTitle = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerTitle) + "_" + mapServerIndex);
						String mapServerVersion = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerVersion) + "_" + mapServerIndex);

						// Get layer info for this Map Server

						String layerNames = "";
						String layerStyles = "";
						
						if (!image) {
							int layerIndex = 0;
							// Layer entries are read at _<server>_0, _1 and onward until a name is
							// missing. An entry is joined in only when both name and style are
							// non-empty, but skipped entries still advance the index: name a with
							// style s, then b with no style, then c with style t gives layers
							// "a,c" and styles "s,t".
							while (true) {
								String layerName = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_layerName) + "_" + mapServerIndex + "_" + layerIndex);
								String layerStyleName = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_layerStyleName) + "_" + mapServerIndex + "_" + layerIndex);
								
								if (layerName != null) {
									if (layerName.length() > 0) {
										if (layerStyleName != null) {
											if (layerStyleName.length() > 0) {
												layerNames += (layerNames.length() > 0 ? "," : "") + layerName;
												layerStyles += (layerStyles.length() > 0 ? "," : "") + layerStyleName;
											}					
										}
									}
									
									layerIndex++;
								} else {
									break;
								}
							}
							
							// Logs only when not even entry 0 exists; entries dropped for an empty
							// style do not trigger it.
							if(0 == layerIndex) {
								Log.e("ApParca.GenMap", "wms.properties - Map Server "+mapServerIndex+" - No layers found");
							}
						}

						WMS wmsLayer = null;
						Image imageLayer = null;
						// Tiled server: a missing or non-integer access type makes Integer.valueOf
						// throw, which ends setupMap and is printed by MapLoaderTask.
						if (getString(R.string.constant_wmsclient_serviceType_WMSC).equals(serviceValue)) {
							// tiles
							int tileAccessMode = Integer.valueOf(wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_tileAccessType) + "_" + mapServerIndex));
							WMSC wmsLayerTiled = new WMSC(mapServerTitle, mapServerName, false, tileAccessMode);
							wmsLayerTiled.setPath(wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_tileLocalCachePath) + "_" + mapServerIndex));
							// The default_tile drawable is decoded once per tiled server and
							// passed to that layer.
							wmsLayerTiled.setDefaultTileImage(BitmapFactory.decodeResource(getResources(), R.drawable.default_tile));
							
							// Tile sets are read at _<server>_0, _1 and onward while the minX key
							// exists. A set is added only with its SRS, four bounds, resolutions,
							// tile size and format all present; the first incomplete set ends the
							// scan, so later sets are not read.
							int tileSetIndex = 0;
							tileSets:
							while (true) {
								
								if (wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetMinX) + "_" + mapServerIndex + "_" + tileSetIndex) != null) {
									
									Float tileSetMinX = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetMinX, mapServerIndex, tileSetIndex);
									Float tileSetMinY = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetMinY, mapServerIndex, tileSetIndex);
									Float tileSetMaxX = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetMaxX, mapServerIndex, tileSetIndex);
									Float tileSetMaxY = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetMaxY, mapServerIndex, tileSetIndex);
									String tileSetSrs = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetSRS) + "_" + mapServerIndex + "_" + tileSetIndex);
									
									if (tileSetSrs != null && tileSetMinX != null && tileSetMinY != null && tileSetMaxX != null && tileSetMaxY != null) {
										String tileSetResolutions = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetResolutions) + "_" + mapServerIndex + "_" + tileSetIndex);
										
										if (tileSetResolutions != null && tileSetResolutions.trim().length() > 0) {
											// Split on single spaces, so "156543.03 78271.52
											// 39135.76" gives three values; a token that fails to
											// parse, including the empty token between two spaces,
											// logs and leaves the tile set loop entirely.
											String[] resolutionsStringArray = tileSetResolutions.split(" ");
											ArrayList<Double> resolutions = new ArrayList<Double>();
											
											for (int resolutionIndex = 0; resolutionIndex < resolutionsStringArray.length; resolutionIndex++) {
												try {
													resolutions.add(Double.valueOf(resolutionsStringArray[resolutionIndex]));
												} catch (NumberFormatException nfe) {
													Log.e("ApParca.GenMap", "wms.properties - Map Server "+mapServerIndex+" - Tileset " + tileSetIndex + " - Error parsing resolution "+resolutionIndex+": " + resolutionsStringArray[resolutionIndex], nfe);
													break tileSets;
												}
											}
											
											// Read as floats and truncated, so "256.0" gives 256;
											// null means the key is missing or not numeric.
											Integer tileSetTileWidth = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetTileWidth, mapServerIndex, tileSetIndex);
											Integer tileSetTileHeight = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_tileSetTileHeight, mapServerIndex, tileSetIndex);
											
											if (tileSetTileWidth != null && tileSetTileHeight != null) {
												String tileSetFormat = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetFormat) + "_" + mapServerIndex + "_" + tileSetIndex);
												if (tileSetFormat!= null && tileSetFormat.trim().length() != 0) {
													Extent tileSetMaxExtent = new Extent(tileSetMinX, tileSetMinY, tileSetMaxX, tileSetMaxY, tileSetSrs);
													wmsLayerTiled.addTileSet(new TileSet(tileSetSrs, tileSetMaxExtent, resolutions, tileSetFormat, tileSetTileWidth, tileSetTileHeight));
													
													// Each added set's SRS is registered and made
													// current, so with several sets the last one added
													// wins.
													map.addProjection(tileSetSrs);													
													map.setProjectionFromList(tileSetSrs);
													
													tileSetIndex++;
													// Success moves to the next tile set; every other
													// path falls through to the break below.
													continue;
												} else {
													Log.e("ApParca.GenMap", "wms.properties - Map Server "+mapServerIndex+" - TileSet " + tileSetIndex + " - No tileSet format found");
												}
											}
										} else {
											Log.e("ApParca.GenMap", "wms.properties - Map Server "+mapServerIndex+" - TileSet " + tileSetIndex + " - No resolutions found");
										}
									}
									
									// Reached when a set exists but is incomplete, which ends the
									// scan.
									break;
								} else {
									// Logged only when tile set 0 itself is missing.
									if(0 == tileSetIndex) {
										Log.e("ApParca.GenMap", "wms.properties - No tiles found");
									}
									break;
								}
							}
							
							// The tiled layer takes the same WMS path below (version, buffer,
							// layer names) even when no tile set was added.
							wmsLayer = wmsLayerTiled;
						} else if (image){
							// image
							if(null == mapServerTitle) {
								Log.e("ApParca.GenMap", "wms.properties - Map Server "+mapServerIndex+" - No name found for image layer");
								// A titleless image server ends the whole server scan here, so it
								// and all later servers are left out, while servers already
								// collected are still added.
								break;
							}

							Integer imageResource = null;
							// The property names a drawable in this package; getIdentifier returns
							// 0, not null, when no such drawable exists.
							if (getString(R.string.constant_wmsclient_propertyName_imageResource) != null && wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + mapServerIndex) != null) {
								imageResource = getResources().getIdentifier(wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + mapServerIndex), "drawable", getPackageName());
							}
							
							Float imageExtentMinX = null;
							Float imageExtentMinY = null;
							Float imageExtentMaxX = null;
							Float imageExtentMaxY = null;

							// All four bounds must be non-empty; a value that fails to parse is
							// logged by parseFloatProperty and becomes null, which leaves
							// imageExtent null below.
							if (
									getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) + "_" + mapServerIndex) 
									
									&& getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) + "_" + mapServerIndex) 
									
									&& getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) + "_" + mapServerIndex) 
									
									&& getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) + "_" + mapServerIndex) ) {

								try {
									imageExtentMinX = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageExtentMinX, mapServerIndex, null);
									imageExtentMinY = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageExtentMinY, mapServerIndex, null);
									imageExtentMaxX = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageExtentMaxX, mapServerIndex, null);
									imageExtentMaxY = getIndexedFloatProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageExtentMaxY, mapServerIndex, null);
								} catch (Exception ignorable) {}

							}
							
							String imageExtentSrs = null;
							
							if (getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) != null) {
								imageExtentSrs = wmsClientProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) + "_" + mapServerIndex);
							}
							
							Extent imageExtent = null;
							
							// The SRS is optional: without it the four-argument Extent is built.
							if (imageExtentMinX != null && imageExtentMinY != null && imageExtentMaxX != null && imageExtentMaxY != null) {
								if (imageExtentSrs != null) {
									imageExtent = new Extent(imageExtentMinX, imageExtentMinY, imageExtentMaxX, imageExtentMaxY, imageExtentSrs);
								} else {
									imageExtent = new Extent(imageExtentMinX, imageExtentMinY, imageExtentMaxX, imageExtentMaxY);
								}
							}
							
							Integer imageWidth = null;
							Integer imageHeight = null;
							if (getString(R.string.constant_wmsclient_propertyName_imageWidth) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageWidth) + "_" + mapServerIndex)
									&& getString(R.string.constant_wmsclient_propertyName_imageHeight) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageHeight) + "_" + mapServerIndex)) {
								try {
									imageWidth = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageWidth, mapServerIndex, null);
									imageHeight = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageHeight, mapServerIndex, null);
								} catch (Exception ignorable) {}
							}
							
							// The full image layer is built only when resource, extent, width and
							// height are all known; otherwise only the title is given.
							if (imageResource != null && imageExtent != null && imageWidth != null && imageHeight != null) {
								imageLayer = new Image(mapServerTitle, imageResource, imageExtent, imageWidth, imageHeight);
							} else {
								imageLayer = new Image(mapServerTitle);
							}
							
							
							// Zoom levels and the reference zoom below are applied only when
							// present and numeric, truncated by intValue, e.g. "5.7" gives 5.
							Integer imageZoomLevels = null;
							if (getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) + "_" + mapServerIndex)) {
								try {
									imageZoomLevels = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_imageZoomLevels, mapServerIndex, null);
								} catch (Exception ignorable) {}
							}
							
							if (imageZoomLevels != null) {
								imageLayer.setZoomLevels(imageZoomLevels);
							}
							
							Integer refZoom = null;
							if (getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) != null 
									&& hasNonEmptyProperty(wmsClientProperties, getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) + "_" + mapServerIndex)) {
								try {
									refZoom = getIntProperty(wmsClientProperties, R.string.constant_wmsclient_propertyName_referenceZoomLevel, mapServerIndex, null);
								} catch (Exception ignorable) {}
							}
							
							if (refZoom != null) {
								imageLayer.setRelativeZoomLevelForMaxResolution(refZoom);
							}
							
							// Like a tile set SRS, the image SRS is registered and made the
							// current projection.
							if (imageExtentSrs != null) {
								map.addProjection(imageExtentSrs);													
								map.setProjectionFromList(imageExtentSrs);
							}
						} else {
							// Any other service type with a server name becomes a plain WMS layer.
							wmsLayer = new WMS(mapServerTitle, mapServerName);
						}
						
						// At most one of the two layers is set per server: image layers become
						// base layers, other layers get the joined names and styles.
						if (wmsLayer != null) {
							wmsLayer.setVersion(mapServerVersion);
							wmsLayer.setBuffer(0);
						
							wmsLayer.setLayers(layerNames, layerStyles);
							layers.add(wmsLayer);						
						} else if (imageLayer != null) {
							imageLayer.setIsBaseLayer(true);
							layers.add(imageLayer);
						}
						
						mapServerIndex++;
					} else {
						if(0 == mapServerIndex) {
							Log.e("ApParca.GenMap", "wms.properties - No map servers found");
						}
						break;
					}
				}


				// All collected layers go to the map in one call, in server order, and only if at
				// least one was built.
				if ( !layers.isEmpty() ) {
					this.map.addLayers(layers);
				}
			}
		} catch (IOException e) {
			Log.e("ApParca.GenMap", "Error loading wms.properties", e);
		}

		// map.properties uses plain keys with no index suffix.
		Float mapMaxminX = null, mapMaxminY = null, mapMaxmaxX = null, mapMaxmaxY = null;
		
		// Get maximum and initial extents and initial zoom for current map 
		Properties mapProperties = new Properties();
		try {
			mapProperties.load(assetManager.open(getString(R.string.constant_wmsclient_mapPropertiesPath)));

			if (mapProperties.keySet().size() > 0) {
				mapMaxminX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMinX);
				mapMaxminY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMinY);
				mapMaxmaxX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMaxX);
				mapMaxmaxY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_maxMaxY);
				// Stored on the activity rather than in locals so applyInitialExtent, which
				// subclasses may override, can read them.
				initMinX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMinX);
				initMinY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMinY);
				initMaxX = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMaxX);
				initMaxY = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initMaxY);
				initSrs = mapProperties.getProperty(getString(R.string.constant_wmsclient_propertyName_initSRS));
				initZoom = getFloatProperty(mapProperties, R.string.constant_wmsclient_propertyName_initZoom);
			}
		} catch (IOException e) {
			Log.e("ApParca.GenMap", "Error loading map.properties", e);
		}
		
		// The maximum extent needs initSrs as well as all four maximum bounds, and uses initSrs as
		// its SRS.
		if (initSrs != null && mapMaxminX != null && mapMaxminY != null && mapMaxmaxX != null && mapMaxmaxY != null) {
			map.setMaxExtent(new Extent(mapMaxminX, mapMaxminY, mapMaxmaxX, mapMaxmaxY, initSrs));
			maxExtent = map.getMaxExtent().clone();
		}

		// Runs after layers, projections and the maximum extent are in place.
		applyInitialExtent();

		// Add controls
		pinchEnabled = false;
		// When a subclass returns true here, no pan or gesture control is added at all.
		if (!isDragPanOnly()) {
			try {
				// Multitouch devices get the pinch-capable gesture control; an Error thrown by the
				// check or the control falls back to a plain drag pan.
				if (map.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {

					// Multitouch is available
					GestureControl gestureControl = new GestureControl(true, mapContainer);
					gestureControl.setMinDisplacement(10.0);
					gestureControl.setDisplacementPrecision(5.0);
					gestureControl.setMinDiferenceBetweenPinchMoves(20.0f);
					map.addControl(gestureControl);
					pinchEnabled = true;

				} else {
					// Drag Pan
					DragPan moveControl = new DragPan(true, mapContainer);
					moveControl.setMinDisplacement(10.0);
					map.addControl(moveControl);
				}

			} catch (Error e) {
				// Drag Pan			
				DragPan moveControl = new DragPan(true, mapContainer);
				moveControl.setMinDisplacement(10.0);		
				map.addControl(moveControl);
			}
		}

		
		// Enabled only when the config string is exactly "1".
		if (getString(R.string.config_wmsclient_addloadingcontrol).compareTo("1") == 0) {
			// the control creates its dialog: on the UI thread, before going on
			FutureTask<Void> addLoadingControl = new FutureTask<>(new Runnable() {
				@Override
				public void run() {
					map.addControl(new LoadingMap(getResources().getString(R.string.map_loading_layers)));
				}
			}, null);
			runOnUiThread(addLoadingControl);
			try {
				// Blocks the loader thread until the UI thread has run the task; a failure or
				// interrupt is logged and setup goes on.
				addLoadingControl.get();
			} catch (Exception e) {
				Log.e("ApParca.GenMap", "Error adding the loading control", e);
			}
			// The error message is set only when the loading control is enabled.
			map.setErrorLoadingLayersMsg(getResources().getString(R.string.map_error_loading_layers));
		}

		// Hook to adjust configuration after the map is configured.
		onMapConfigured(map);

		// Add map view


		if (mapContainer.findViewById(R.id.map_main_view) == null) {
			// The main view is added only if the container has no view with the map_main_view id
			// yet; the add is posted to the UI thread and may run after setupMap returns.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mapContainer.addView(map.getMainView(), new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
		}



	}
	
	/**
	 * Trims the value before parsing, so " 2.5 " gives 2.5; a missing key gives null silently, and
	 * an unparsable value gives null and logs under fileName plus ".properties".
	 */
	private Float parseFloatProperty(Properties properties, String key, String fileName) {
		String value = "";
		try {
			value = properties.getProperty(key);

			if (value != null) {
				return Float.parseFloat(value.trim());
			}
		} catch (Exception e) {
			Log.e("ApParca.GenMap", fileName + ".properties - Error parsing " + key +": " + value, e);
		}

		return null;
	}

	/**
	 * Reads a plain, unindexed key from map.properties.
	 */
	private Float getFloatProperty(Properties properties, int keyResId) {
		return 	parseFloatProperty(properties, getString(keyResId), "map"); 
	}

	/**
	 * Builds "<key>_<server>_<tileset>", leaving out a null index, so key k with 0 and 2 gives
	 * "k_0_2"; the float is truncated toward zero, so "256.9" gives 256 and "-1.5" gives -1.
	 */
	private Integer getIntProperty(Properties properties, int keyResId, Integer mapServerIndex, Integer tileSetIndex) {
		Float v = parseFloatProperty(properties, getString(keyResId) + (mapServerIndex != null ? "_" + mapServerIndex : "") + (tileSetIndex != null ? "_" + tileSetIndex : ""), "wms");
		return v != null ? v.intValue() : null;
	}

	/**
	 * Same key scheme as getIntProperty, without truncation.
	 */
	private Float getIndexedFloatProperty(Properties properties, int keyResId, Integer mapServerIndex, Integer tileSetIndex) {
		return 	parseFloatProperty(properties, getString(keyResId) + (mapServerIndex != null ? "_" + mapServerIndex : "") + (tileSetIndex != null ? "_" + tileSetIndex : ""), "wms"); 
	}
	
	/**
	 * Only a missing key or an exact empty string counts as absent; a value of spaces counts as
	 * present and then fails to parse.
	 */
	private boolean hasNonEmptyProperty(Properties properties, String key) {
		String value = properties.getProperty(key);
		return value != null && value.compareTo("") != 0;
	}

	/**
	 * Zoom bounds come from config strings, and Integer.parseInt throws on a non-integer value.
	 * googleLayer is set before getMapAsync, so configureGoogleMap can reach it when the callback
	 * fires; until then loadMapAsync only records sizes.
	 */
	protected void createGoogleLayer(Bundle savedInstanceState) {
		int minZoom = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
		int maxZoom = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
		googleLayer = new Google("Google Maps", "", minZoom, maxZoom, false);
		OnMapReadyCallback callback = new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				configureGoogleMap(googleMap);
				onGoogleMapReady();
			}
		};
		googleLayer.setOnMapReadyCallback(callback);
		// The view is attached to the layer before onCreate and getMapAsync, so configureGoogleMap
		// finds it through getGoogleMapObject.
		GSLMapView googleMapView = new GSLMapView(this);
		googleLayer.setGoogleMapObject(googleMapView);
		googleMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		googleMapView.onCreate(savedInstanceState);
		googleMapView.getMapAsync(callback);
	}

	protected Google getGoogleLayer() {
		return googleLayer;
	}

	protected GSLMapView getMapView() {
		return mapView;
	}

	/**
	 * Does nothing until loadMapAsync has recorded a size.
	 */
	public void reloadIfPending() {
		if (pendingHeight != null && pendingWidth != null) {
			loadMapAsync(pendingWidth,pendingHeight);
		}
	}

	/**
	 * Under the loadState lock, and only if no task has started, records the size and starts a
	 * task when there is no Google layer or it is ready and loading is false. Once a task has
	 * started, later calls change nothing, not even the pending size. From API 11 the task goes to
	 * the thread pool executor rather than the default serial one.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public void loadMapAsync(final int finalWidth, final int finalHeight) {
		synchronized (loadState) {
			if (!loadState.loading) {
				pendingHeight = finalHeight;
				pendingWidth = finalWidth;

				if ((googleLayer == null || mapReady) && !loading) {
					loadState.loading = true;
					loading = true;
					AsyncTask<Void, Void, Void> loaderTask = new MapLoaderTask(this,
							finalWidth, finalHeight);
					if (Build.VERSION.SDK_INT >= 11) {
						loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						loaderTask.execute();
					}
				}
			}
		}
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Read once per setupMap; see the control setup there.
	 */
	protected boolean isDragPanOnly() {
		return false;
	}

	/**
	 * Marks the Google map ready, then replays the pending size, so a layout that arrived earlier
	 * now starts loading.
	 */
	protected void onGoogleMapReady() {
		setMapReady(true);
		reloadIfPending();
	}

	// Hook to adjust configuration after the map is configured.
	protected void onMapConfigured(Map map) {}

	// Hook to take some action before map is configured.
	protected void onLoadStarted() {}

	protected void setMapReady(boolean isReady) {
		mapReady = isReady;
	}

	/**
	 * Uses the configured view only when initSrs and all four bounds are set; initZoom is applied
	 * after the extent and truncated, so 12.8 zooms to 12. Otherwise the whole-world EPSG:4326
	 * extent is used with no zoom.
	 */
	protected void applyInitialExtent() {
		if ((initSrs != null)
				&& (initMinX != null)
				&& (initMinY != null)
				&& (initMaxX != null)
				&& (initMaxY != null)) {
			map.setExtent(new Extent(initMinX, initMinY, initMaxX, initMaxY, initSrs));
			if (initZoom != null) {
				map.zoomTo(initZoom.intValue());
			}
		} else {
			// Default: the whole world as the initial view.
			Extent extent = new Extent(-180, -90, 180, 90, "EPSG:4326");
			map.setExtent(extent);
		}
	}

	public Map getMap() {
		return map;
	}

	/**
	 * Width and height are 0 until the container is laid out, so loading waits for a global layout
	 * callback. Nothing is registered when the activity is destroyed, or when a map exists and a
	 * load is running.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		if (!destroyed && (map == null || !loading)) {
			mapContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
			if (mapContainer != null) {
				mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						loadMapAsync(mapContainer.getWidth(), mapContainer.getHeight());
						// only try to run this once
						if (Build.VERSION.SDK_INT >= 16) {
							// From API 16 the removal method is removeOnGlobalLayoutListener;
							// older versions only have removeGlobalOnLayoutListener.
							mapContainer.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mapContainer.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});
			}
		}
	}

	// Create the GSL map with no size yet; it is sized once the layout is known.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The zoom level count comes from an integer resource; the map's Google view is added but
		// kept hidden here.
		int numZoomLevels = getResources().getInteger(R.integer.config_numZoomLevels);
		map = new Map(this, 0, 0, numZoomLevels);
		map.addGoogleView();
		map.getGoogleView().setVisibility(View.INVISIBLE);
	}

	/**
	 * Both map views are destroyed before the shared state is released; gc is only a request.
	 * Every field is then reset, including the init values and pending size.
	 */
	@Override
	protected void onDestroy() {
		if (getMapView() != null) {
			getMapView().onDestroy();
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onDestroy();
		}
		googleLayer = null;
		destroyed  = true;
		if(null != map) {
			map.destroy();
			Runtime.getRuntime().gc();
		}
		map = null;
		mapContainer = null;
		if (containerViews != null) {
			containerViews.clear();
		}
		googleLayer = null;
		mapReady = false;
		mapView = null;
		pendingHeight = null;
		pendingWidth = null;
		maxExtent = null;
		initMinX = null;
		initMinY = null;
		initMaxX = null;
		initMaxY = null;
		initSrs = null;
		initZoom = null;
		super.onDestroy();
	}

	/**
	 * Forwards the low-memory signal to both map views after the framework handles it.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (getMapView() != null) {
			getMapView().onLowMemory();
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onLowMemory();
		}
	}

	/**
	 * Both views are paused before super.onPause.
	 */
	@Override
	protected void onPause() {
		if (getMapView() != null) {
			getMapView().onPause();
			resumed = false;
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onPause();
		}
		super.onPause();
	}

	/**
	 * Both views resume before super.onResume; resumed is set only when getMapView exists.
	 */
	@Override
	protected void onResume() {
		if (getMapView() != null) {
			getMapView().onResume();
			resumed = true;
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onResume();
		}
		super.onResume();
	}

	/**
	 * Both views write into the same outState bundle before the framework saves its own state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getMapView() != null) {
			getMapView().onSaveInstanceState(outState);
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Both views are started before super.onStart.
	 */
	@Override
	protected void onStart() {
		if (getMapView() != null) {
			getMapView().onStart();
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onStart();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (getMapView() != null) {
			getMapView().onStop();
			resumed = false;
		}
		if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
			googleLayer.getGoogleMapObject().onStop();
		}
		super.onStop();
	}

	@Override
	protected void requestLocation() {
		super.requestLocation();
	}

	// Keeps track of a view added to the map container.
	protected void addContainerView(View view) {
		containerViews.add(view);
	}

	/**
	 * Hands the GoogleMap to the layer's view object, marks that object ready and turns off
	 * buildings and indoor maps; it relies on googleLayer already being set by createGoogleLayer.
	 */
	protected void configureGoogleMap(GoogleMap gm) {
		googleLayer.getGoogleMapObject().setGoogleMap(gm);
		googleLayer.getGoogleMapObject().setMapReady(true);
		googleLayer.getGoogleMapObject().setBuildingsEnabled(false);
		googleLayer.getGoogleMapObject().setIndoorEnabled(false);
	}

}
