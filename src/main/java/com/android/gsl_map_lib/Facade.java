/*
 * Keeps one configuration for styling features by type and applies it to the vector layers of the
 * wrapped Map, along with helpers for adding points and lines, extents, selection and layer
 * removal. A load call picks a target Vector layer: either the first one in the map, or one found
 * by name and created if absent. It hands the layer's loadData the configured type lists, then
 * usually runs _assignFeatureIconsAndStyleValues, which walks every feature of every Vector layer
 * and attaches markers, styles and map tips by type index. There are two ways to configure types:
 * parallel lists indexed by position in _FeatureTypes, or a FeatureTypeGraphicConf list with a
 * mirrored name list. The second takes over in the assignment pass whenever _featureTypeList is
 * non-null. Almost every public method first returns a default value when the map reports it is
 * being destroyed.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import com.android.gsl_map_lib.control.FeatureSelector;
import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.Curve;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

import org.json.JSONObject;

public class Facade {
	
	/**
	 * Map that every operation reads its layers, controls, projection and Android context from;
	 * set once by the constructor.
	 */
	protected  Map _map = null;
	/**
	 * Warning logged under the tag "[Facade]" when a method that targets the first vector layer
	 * finds no Vector layer in the map.
	 */
	protected String _noVectorLayer = "No hay ninguna capa vectorial asignada al mapa donde representar la geometr\ufffda";
	
	/**
	 * Attribute key whose value names a feature's type; both configuration modes read it, and the
	 * assignment pass casts the value to String.
	 */
	protected String _FeatureTypePropertyName = null;
	/**
	 * Type names for the parallel-list mode: the position of a feature's type name here is the
	 * index used in every per-type list and array below. For example, with types ["bus","stop"]
	 * and resources [r1,r2], a feature whose type attribute is "stop" gets index 1 and so r2.
	 */
	protected ArrayList<String> _FeatureTypes = null;
	/**
	 * Drawable resource ids for the normal icon, decoded with BitmapFactory against the map
	 * context's resources.
	 */
	protected ArrayList<Integer> _FeatureResources = null;
	/**
	 * Per-index anchor keywords (RIGHT, LEFT, TOP, BOTTOM, anything else centres) that take
	 * precedence over the pixel anchors in the next field.
	 */
	protected String[] _FeatureResourcesPosition = null;
	/**
	 * Per-index pixel anchor points, used for an index only when no keyword anchor is set there.
	 */
	protected Pixel[] _FeatureResourcesPixelPosition = null;
	protected ArrayList<Integer> _SelectedFeatureResources = null;
	protected String[] _SelectedFeatureResourcesPosition = null;
	protected Pixel[] _SelectedFeatureResourcesPixelPosition = null;
	/**
	 * Paint per type index that is added to a feature and made its current style.
	 */
	protected ArrayList<Paint> _FeatureStyles = null;
	/**
	 * Paint per type index used while a feature is selected; applied only when the matching normal
	 * style was applied too.
	 */
	protected ArrayList<Paint> _SelectedFeatureStyles = null;
	protected String _FeatureSelectablePropertyName = null;
	protected String _FeatureNavigablePropertyName = null;
	protected String _FeatureLabelPropertyName = null;
	/**
	 * Per-entry draw flags and segment styles that are only forwarded to the layer's loadData; the
	 * setters ignore null so an earlier array stays.
	 */
	protected boolean[] _FeatureGeometryDrawSegments = null;
	protected Geometry.GeometrySegmentStyle[] _FeatureGeometryDrawStyle = null;
	/**
	 * Bitmap sources consulted by type index when no resource id covers that index; the second one
	 * serves selected icons.
	 */
	protected IconFactory _FeatureIconFactory = null;
	protected IconFactory _SelectedFeatureIconFactory = null;

	/**
	 * Type configurations for the conf mode; while non-null they replace the parallel lists in the
	 * assignment pass and in the overloads that test this field.
	 */
	protected ArrayList<FeatureTypeGraphicConf> _featureTypeList = null;
	/**
	 * Type names kept at the same positions as _featureTypeList, so indexOf on this list gives the
	 * index into _featureTypeList; every method that changes one list changes the other.
	 */
	protected ArrayList<String> _featureTypeNameList = null;
	
	/**
	 * When false, the centerData overloads skip the assignment pass after loading; the other load
	 * overloads run it in every case.
	 */
	protected boolean _overrideFeatureStyles = true;
	
	public Facade (Map parentMap) {
		_map = parentMap;
	}
	
	/**
	 * Scans layers in map order and returns the first one that is a Vector, or null when there is
	 * none or the map is being destroyed.
	 */
	private Vector _getVectorLayer( ) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		int n = _map.getNumLayers();
		int i = 0;

		while(i<n && !(_map.getLayer(i) instanceof Vector)) i++;
		if (i<n)
			return (Vector)_map.getLayer(i);
		else
			return null;
	}
	
	/**
	 * Walks every feature of every Vector layer and resolves its type index from the type
	 * attribute, then attaches a normal and a selected Marker (Point geometries only), normal and
	 * selected Paint styles and, in conf mode, map tip content. Features whose type attribute is
	 * missing or unknown are left unchanged.
	 */
	protected void _assignFeatureIconsAndStyleValues() {
		if (_map != null && _map.isDestroyingMap()) return;
		
		int nLays = _map.getNumLayers();
		
		for( int i = 0; i < nLays; i++) {
			if (_map.getLayer(i) instanceof Vector) {
				Vector layer = (Vector)_map.getLayer(i);
				int n = layer.getNumFeatures();
				
				for (int j = 0; j < n; j++) {
					Feature f = layer.getFeature(j);
					String fType;
					int typeIndex;
					
					// Parallel-list mode; it needs a geometry and a configured type list,
					// otherwise the feature is skipped.
					if(_featureTypeList == null) { 
						if (f.getGeometry() != null && _map != null && _FeatureTypes != null) {
							// The type value is cast to String, so a non-String attribute value
							// fails the cast instead of being skipped.
							fType = (String)f.getAttributeValue(_FeatureTypePropertyName);
							if (fType != null) {
								// indexOf returns the first match, so when a name appears twice
								// the later configuration is never used; -1 skips the feature.
								typeIndex = _FeatureTypes.indexOf(fType);
								if (typeIndex >= 0) {
									if (f.getGeometry() instanceof Point) {
										//Asignación de icono
										Bitmap bImg = null;
										// A resource id wins over the factory; the size check
										// sends indexes beyond the resource list to the factory.
										// For example, with 3 types and 2 resources, index 2 falls
										// through to _FeatureIconFactory.
										if (_FeatureResources != null && typeIndex < _FeatureResources.size()) 
											bImg = BitmapFactory.decodeResource(_map.getContext().getResources(), _FeatureResources.get(typeIndex));
										else if(_FeatureIconFactory != null) 
											bImg = _FeatureIconFactory.get(typeIndex);
										
										if (bImg != null) {
											Marker mkrIcon = new Marker(bImg);
											// A keyword anchor wins over a pixel anchor; with
											// neither, the Marker keeps whatever gravity point its
											// constructor gave it.
											if(_FeatureResourcesPosition != null && _FeatureResourcesPosition.length > typeIndex && _FeatureResourcesPosition[typeIndex] != null) {
												_setMarkerPosition(mkrIcon, _FeatureResourcesPosition[typeIndex]);
											}
											else if(_FeatureResourcesPixelPosition != null && _FeatureResourcesPixelPosition.length > typeIndex && _FeatureResourcesPixelPosition[typeIndex] != null)
												mkrIcon.setGravityPoint(_FeatureResourcesPixelPosition[typeIndex]);
											
											f.setIconImage(mkrIcon);
										}
										// Cleared so a missing selected icon does not reuse the
										// normal bitmap decoded above.
										bImg = null;
										
										if (_SelectedFeatureResources != null && typeIndex < _SelectedFeatureResources.size()) 
											bImg = BitmapFactory.decodeResource(_map.getContext().getResources(), _SelectedFeatureResources.get(typeIndex));
										else if(_SelectedFeatureIconFactory != null) 
											bImg = _SelectedFeatureIconFactory.get(typeIndex);
										
										if (bImg != null) {
											Marker mkrIcon = new Marker(bImg);
											if(_SelectedFeatureResourcesPosition != null && _SelectedFeatureResourcesPosition.length > typeIndex && _SelectedFeatureResourcesPosition[typeIndex] != null) 
												_setMarkerPosition(mkrIcon, _SelectedFeatureResourcesPosition[typeIndex]);
											else if(_SelectedFeatureResourcesPixelPosition != null && _SelectedFeatureResourcesPixelPosition.length > typeIndex && _SelectedFeatureResourcesPixelPosition[typeIndex] != null)
												mkrIcon.setGravityPoint(_SelectedFeatureResourcesPixelPosition[typeIndex]);
											
											f.setSelectedIconImage(mkrIcon);
										}
									}
									//Asignación del estilo del Feature
									if (_FeatureStyles != null && typeIndex >= 0 && typeIndex < _FeatureStyles.size()) {
										f.addStyle(_FeatureStyles.get(typeIndex));
										f.selectStyle(f.getNumStyles() - 1);							
										
										// The selected style is nested, so it is only applied to
										// features that also received a normal style.
										if( _SelectedFeatureStyles != null && typeIndex >= 0 && typeIndex < _SelectedFeatureStyles.size()) {
											f.addStyle(_SelectedFeatureStyles.get(typeIndex));
											f.selectStyleWhenSelected(f.getNumStyles() - 1);
										}
									}
								}
							}
						}
					}
					else {
						// Conf mode: there is no null-geometry check here, but a null geometry
						// fails the instanceof Point test and gets no icon, only styles and map
						// tip.
						fType = (String)f.getAttributeValue(_FeatureTypePropertyName);
						if (fType != null) {
							typeIndex = _featureTypeNameList.indexOf(fType);
							if (typeIndex >= 0) {
								//Asignación de icono
								if (f.getGeometry() instanceof Point) {
									
									Bitmap bImg = null;
									// The conf's resource wins; otherwise the shared factory is
									// asked with the conf's position in _featureTypeList, not a
									// position in _FeatureTypes.
									if (_featureTypeList.get(typeIndex).getResource() != null) 
										bImg = BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(typeIndex).getResource());
									else if(_FeatureIconFactory != null) 
										bImg = _FeatureIconFactory.get(typeIndex);
									
									if (bImg != null) {
										Marker mkrIcon = new Marker(bImg);
										// Same precedence as the list mode: keyword anchor first,
										// then pixel anchor, then the Marker default.
										if(_featureTypeList.get(typeIndex).getResourcePosition() != null) 
											_setMarkerPosition(mkrIcon, _featureTypeList.get(typeIndex).getResourcePosition());
										else if(_featureTypeList.get(typeIndex).getResourcePixelPosition() != null)
											mkrIcon.setGravityPoint(_featureTypeList.get(typeIndex).getResourcePixelPosition());
										
										f.setIconImage(mkrIcon);
									}
									bImg = null;
									
									if (_featureTypeList.get(typeIndex).getSelectedResource() != null) 
										bImg = BitmapFactory.decodeResource(_map.getContext().getResources(), _featureTypeList.get(typeIndex).getSelectedResource());
									else if(_SelectedFeatureIconFactory != null) 
										bImg = _SelectedFeatureIconFactory.get(typeIndex);
									
									if (bImg != null) {
										Marker mkrIcon = new Marker(bImg);
										if(_featureTypeList.get(typeIndex).getSelectedResourcePosition() != null) 
											_setMarkerPosition(mkrIcon, _featureTypeList.get(typeIndex).getSelectedResourcePosition());
										else if(_featureTypeList.get(typeIndex).getSelectedResourcePixelPosition() != null)
											mkrIcon.setGravityPoint(_featureTypeList.get(typeIndex).getSelectedResourcePixelPosition());
										
										f.setSelectedIconImage(mkrIcon);
									}
								}
								//Asignación del estilo del Feature
								if (_featureTypeList.get(typeIndex).getStyle() != null) {
									f.addStyle(_featureTypeList.get(typeIndex).getStyle());
									f.selectStyle(f.getNumStyles() - 1);
									
									if( _featureTypeList.get(typeIndex).getSelectedStyle() != null) {
										f.addStyle(_featureTypeList.get(typeIndex).getSelectedStyle());
										f.selectStyleWhenSelected(f.getNumStyles() - 1);
									}
								}
								
								//Asignación del MapTip
								if(_featureTypeList.get(typeIndex).getMapTipContent() != null) {
									if(_featureTypeList.get(typeIndex).getMapTipOffset() != null && _featureTypeList.get(typeIndex).getMapTipOptions() != null)
										f.setMapTipContent(_featureTypeList.get(typeIndex).getMapTipContent(), _featureTypeList.get(typeIndex).getMapTipOffset(), _featureTypeList.get(typeIndex).getMapTipOptions());
									else if(_featureTypeList.get(typeIndex).getMapTipOffset() != null)
										f.setMapTipContent(_featureTypeList.get(typeIndex).getMapTipContent(), _featureTypeList.get(typeIndex).getMapTipOffset()); 
									else if(_featureTypeList.get(typeIndex).getMapTipOptions() != null)
										f.setMapTipContent(_featureTypeList.get(typeIndex).getMapTipContent(), _featureTypeList.get(typeIndex).getMapTipOptions()); 
									else
										f.setMapTipContent(_featureTypeList.get(typeIndex).getMapTipContent()); 
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first FeatureSelector among the map's controls (the loop stops once one is
	 * found), or null when there is none.
	 */
	protected FeatureSelector _getSelector() {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = null;
		
		for (int i = 0; i < _map.getNumControls() && selector == null; i++) {
			if (_map.getControl(i) instanceof FeatureSelector)
				selector = (FeatureSelector)_map.getControl(i);
		}
		return selector;
	}
	
	/**
	 * Marks each feature of every Vector layer selectable when the named attribute is Boolean true
	 * or a String equal to "true" ignoring case. For example "TRUE" gives true, while "yes", a
	 * missing attribute or any other type gives false.
	 */
	protected void _setFeatureSelectableValues(String featureSelectabelPropertyName) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		int nLays = _map.getNumLayers();
		
		for( int i = 0; i < nLays; i++) {
			if (_map.getLayer(i) instanceof Vector) {
				Vector layer = (Vector)_map.getLayer(i);
				int n = layer.getNumFeatures();
				
				for (int j = 0; j < n; j++) {
					Feature f = layer.getFeature(j);
					
					f.setSelectable((f.getAttributeValue(featureSelectabelPropertyName) instanceof Boolean && (Boolean)f.getAttributeValue(featureSelectabelPropertyName)) ||
									(f.getAttributeValue(featureSelectabelPropertyName) instanceof String && ((String)f.getAttributeValue(featureSelectabelPropertyName)).toLowerCase().compareTo("true") == 0));
					
				}
			}
		}
	}
	
	/**
	 * Maps a keyword, ignoring case, to a Marker gravity point; any other text, including an empty
	 * string, centres the icon. The keyword must be non-null because toUpperCase is called on it.
	 */
	protected void _setMarkerPosition(Marker mkr, String mkrPosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if(mkrPosition.toUpperCase().compareTo("RIGHT") == 0) 
			mkr.setRightGravityPoint();
		else if(mkrPosition.toUpperCase().compareTo("LEFT") == 0) 
			mkr.setLeftGravityPoint();
		else if(mkrPosition.toUpperCase().compareTo("TOP") == 0) 
			mkr.setTopGravityPoint();
		else if(mkrPosition.toUpperCase().compareTo("BOTTOM") == 0) 
			mkr.setBottomGravityPoint();
		else
			mkr.setCenterGravityPoint();
	}
	
	/**
	 * Loads features into the first Vector layer using the parallel lists whatever
	 * _featureTypeList holds, then runs the assignment pass. Returns loadData's result, false with
	 * a warning when no Vector layer exists, and true when the map is being destroyed.
	 */
	public boolean addFeatureList(ArrayList<Feature> features) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Vector layer = _getVectorLayer();
		if (layer != null) {
			ok = layer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			_assignFeatureIconsAndStyleValues();
		}
		else
			Log.w("[Facade]", _noVectorLayer);
		return ok;
	}
	
	/**
	 * Replaces the contents of the named layer, or creates and adds a new Vector with that name; a
	 * found layer is cast to Vector, so a non-Vector layer with that name fails the cast. Always
	 * uses the parallel lists, runs the assignment pass and then refreshes the map.
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String vectorLayerName) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);
		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			_map.addLayer(v, false);
		}
		
		ok = v.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		_assignFeatureIconsAndStyleValues();
		
		if(_map != null) _map.refreshMap();
		return ok;
	}
	
	/**
	 * Named-layer load that honours the conf mode and _overrideFeatureStyles, and sets the layer's
	 * centring flag for this load only.
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String vectorLayerName, boolean centerData) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);
		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			_map.addLayer(v, false);

		}
		
		// The layer's own centring flag is saved and restored around loadData, so centerData
		// affects only this load.
		boolean bCenter = v.getCenterInNewAddedData();
		v.setCenterInNewAddedData(centerData);
		// The conf mode calls the loadData overload that takes the conf and name lists plus the
		// label property name instead of the parallel lists.
		if(_featureTypeList == null)
			ok = v.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			ok = v.loadData(features, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		
		v.setCenterInNewAddedData(bCenter);
		 
		if (_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		
		if(_map != null) _map.refreshMap();
		return ok;
	}
	
	/**
	 * Like the centerData overload; scaleLimit is applied only when the layer is created here, and
	 * an existing layer keeps its own limit.
	 */
	public boolean addFeatureList(ArrayList<Feature> features, String vectorLayerName, boolean centerData, double scaleLimit)  {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);
		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			v.setScaleLimit(scaleLimit);
			_map.addLayer(v, false);
		}
		
		_map.addLayer(v, false);

		boolean bCenter = v.getCenterInNewAddedData();
		v.setCenterInNewAddedData(centerData);
		if(_featureTypeList == null)
			ok = v.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			ok = v.loadData(features, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		v.setCenterInNewAddedData(bCenter);
		
		if (_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		
		if(_map != null) _map.refreshMap();
		return ok;
	}
		
	/**
	 * First-vector-layer load with a temporary centring flag; it uses the parallel lists and runs
	 * the assignment pass regardless of _overrideFeatureStyles.
	 */
	public boolean addFeatureList(ArrayList<Feature> features, boolean centerData) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Vector layer = _getVectorLayer();
		if (layer != null) {
			boolean bCenter = layer.getCenterInNewAddedData();
			layer.setCenterInNewAddedData(centerData);
			ok = layer.loadData(features, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			layer.setCenterInNewAddedData(bCenter);
			_assignFeatureIconsAndStyleValues();
		}
		else
			Log.w("[Facade]", _noVectorLayer);
		return ok;
	}
	
	/**
	 * Both lists are created together on first use and appended together, which keeps names
	 * aligned with confs.
	 */
	public void addFeatureType( FeatureTypeGraphicConf featureType) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if (_featureTypeList == null) {
			_featureTypeList = new ArrayList<FeatureTypeGraphicConf>();
			_featureTypeNameList = new ArrayList<String>();
		}
		_featureTypeList.add(featureType);
		_featureTypeNameList.add(featureType.getTypeName());
	}
	
	/**
	 * With no list yet, the caller's list object itself becomes _featureTypeList, so later
	 * addFeatureType or removeFeatureType calls change the caller's list as well.
	 */
	public void addFeatureTypes( ArrayList<FeatureTypeGraphicConf> featureTypeList) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if (_featureTypeList != null) {
			_featureTypeList.addAll(featureTypeList);
			for (int i = 0, n = featureTypeList.size(); i < n; i++)
				_featureTypeNameList.add(featureTypeList.get(i).getTypeName());
		}
		else 
		{
			_featureTypeList = featureTypeList;
			_featureTypeNameList = new ArrayList<String>();
			for (int i = 0, n = featureTypeList.size(); i < n; i++)
				_featureTypeNameList.add(featureTypeList.get(i).getTypeName());
		}
	}
	
	/**
	 * Parses GeoJSON into the first Vector layer. A new GeoJSON format is installed first, with
	 * its external projection set to the layer's projection or to the map's when the layer has
	 * none, so loadData parses with it.
	 */
	public boolean addGeoJSON(JSONObject GeoJSON) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Format jfmt = new GeoJSON();
			jfmt.setExternalProjection(layer.getProjection() != null ? layer.getProjection() : _map.getProjection());
			layer.setFormat(jfmt);
			ok = layer.loadData(GeoJSON, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			_assignFeatureIconsAndStyleValues();
		}
		else
			Log.w("[Facade]", _noVectorLayer);
		return ok;
	}
	
	/**
	 * Named-layer GeoJSON load: clears or creates the layer, installs the GeoJSON format, loads
	 * with the parallel lists, runs the assignment pass and refreshes the map.
	 */
	public boolean addGeoJSON(JSONObject GeoJSON, String vectorLayerName) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);
		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			_map.addLayer(v, false);
		}
		
		
		Format jfmt = new GeoJSON();
		jfmt.setExternalProjection(v.getProjection() != null ? v.getProjection() : _map.getProjection());
		v.setFormat(jfmt);
		ok = v.loadData(GeoJSON, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		_assignFeatureIconsAndStyleValues();

		if(_map != null) _map.refreshMap();
		return ok;
	}

	/**
	 * Named-layer GeoJSON load that honours the conf mode, _overrideFeatureStyles and a one-off
	 * centring flag, in the same order as the feature-list version.
	 */
	public boolean addGeoJSON(JSONObject GeoJSON, String vectorLayerName, boolean centerData) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);

		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			_map.addLayer(v, false);
					
		}
		
		// The format is set after the centring flag and before loadData, because loadData is the
		// step that parses the JSON.
		boolean bCenter = v.getCenterInNewAddedData();
		v.setCenterInNewAddedData(centerData);
		Format jfmt = new GeoJSON();
		jfmt.setExternalProjection(v.getProjection() != null ? v.getProjection() : _map.getProjection());
		v.setFormat(jfmt);
		if(_featureTypeList == null)
			ok = v.loadData(GeoJSON, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			ok = v.loadData(GeoJSON, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		v.setCenterInNewAddedData(bCenter);
		
		if (_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		
		if(_map != null) _map.refreshMap();
		return ok;
	}
	
	/**
	 * Same as the previous overload, with scaleLimit applied only to a layer created here.
	 */
	public boolean addGeoJSON(JSONObject GeoJSON, String vectorLayerName, boolean centerData, double scaleLimit)  {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Layer l = _map.getLayerByName(vectorLayerName);
		
		Vector v;
		if( l != null) {
			v = (Vector)l;
			v.clearFeatureList();
		}
		else {
			v = new Vector();
			v.setName(vectorLayerName);
			v.setScaleLimit(scaleLimit);
			_map.addLayer(v, false);
		}
		
		_map.addLayer(v, false);

		boolean bCenter = v.getCenterInNewAddedData();
		v.setCenterInNewAddedData(centerData);
		Format jfmt = new GeoJSON();
		jfmt.setExternalProjection(v.getProjection() != null ? v.getProjection() : _map.getProjection());
		v.setFormat(jfmt);
		if(_featureTypeList == null)
			ok = v.loadData(GeoJSON, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
		else
			ok = v.loadData(GeoJSON, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureLabelPropertyName);
		v.setCenterInNewAddedData(bCenter);
		
		if (_overrideFeatureStyles)
			_assignFeatureIconsAndStyleValues();
		
		if(_map != null) _map.refreshMap();
		return ok;
	}
	
	/**
	 * First-vector-layer GeoJSON load with a temporary centring flag; it always uses the parallel
	 * lists and runs the assignment pass.
	 */
	public boolean addGeoJSON(JSONObject GeoJSON, boolean centerData) {
		if (_map != null && _map.isDestroyingMap()) return true;
		
		boolean ok = false;
		Vector layer = _getVectorLayer();
		if (layer != null) {
			boolean bCenter = layer.getCenterInNewAddedData();
			layer.setCenterInNewAddedData(centerData);
			Format jfmt = new GeoJSON();
			jfmt.setExternalProjection(layer.getProjection() == null ? _map.getProjection() : layer.getProjection());
			layer.setFormat(jfmt);
			ok = layer.loadData(GeoJSON, _FeatureTypePropertyName, _FeatureTypes, _FeatureResources, _SelectedFeatureResources, _FeatureStyles, _SelectedFeatureStyles, _FeatureSelectablePropertyName, _FeatureNavigablePropertyName, _FeatureGeometryDrawSegments, _FeatureGeometryDrawStyle);
			layer.setCenterInNewAddedData(bCenter);
			_assignFeatureIconsAndStyleValues();
		}
		else
			Log.w("[Facade]", _noVectorLayer);
		return ok;
	}
	
	/**
	 * Builds one Curve from the points in order, one Point per PointF x and y, wraps it in a
	 * Feature with the given style, and adds it to the first Vector layer. No refresh is requested
	 * here.
	 */
	public void addLine(ArrayList<PointF> points, Paint style) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			ArrayList<Geometry> lineCoordinates = new ArrayList<Geometry>();
			
			for (int i = 0, n = points.size(); i < n; i++)
				lineCoordinates.add(new Point(points.get(i).x, points.get(i).y));
			Curve lineGeom = new Curve(lineCoordinates);
			Feature f = new Feature(lineGeom);
			f.addStyle(style);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	/**
	 * Adds the line to the named layer only if that layer exists and is a Vector; unlike the named
	 * load methods it does not create the layer, it only logs the warning.
	 */
	public void addLine(ArrayList<PointF> points, String vectorLayerName, Paint style) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Layer namedLayer = _map.getLayerByName(vectorLayerName);
		Vector layer = (namedLayer instanceof Vector) ? (Vector)namedLayer : null;
		if (layer != null) {
			ArrayList<Geometry> lineCoordinates = new ArrayList<Geometry>();
			
			for (int i = 0, n = points.size(); i < n; i++)
				lineCoordinates.add(new Point(points.get(i).x, points.get(i).y));
			Curve lineGeom = new Curve(lineCoordinates);
			Feature f = new Feature(lineGeom);
			f.addStyle(style);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	/**
	 * The addPoint overloads create a Point feature with a Marker icon in the first Vector layer.
	 * They differ only in an optional label carried by the Point, an icon anchor keyword passed
	 * through _setMarkerPosition, and a touchable flag.
	 */
	public void addPoint(double x, double y, Bitmap icon) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x,y));
			f.setIconImage(new Marker(icon));
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	/**
	 * The anchor keyword must be non-null; unknown keywords centre the icon.
	 */
	public void addPoint(double x, double y, Bitmap icon, String iconPosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y));
			Marker m = new Marker(icon);
			_setMarkerPosition(m, iconPosition);
			f.setIconImage(m);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	public void addPoint(double x, double y, Bitmap icon, String iconPosition, boolean touchable) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y));
			Marker m = new Marker(icon);
			f.setTouchable(touchable);
			_setMarkerPosition(m, iconPosition);
			f.setIconImage(m);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	public void addPoint(double x, double y, Bitmap icon, boolean touchable) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y));
			f.setIconImage(new Marker(icon));
			f.setTouchable(touchable);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	/**
	 * Label overloads pass the text into the Point constructor rather than setting a feature
	 * attribute.
	 */
	public void addPoint(double x, double y, String label, Bitmap icon){
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y, label));
			f.setIconImage(new Marker(icon));
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	public void addPoint(double x, double y, String label, Bitmap icon, String iconPosition){
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y, label));
			Marker m = new Marker(icon);
			_setMarkerPosition(m, iconPosition);
			f.setIconImage(m);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}

	public void addPoint(double x, double y, String label, Bitmap icon, String iconPosition, boolean touchable){
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y, label));
			Marker m = new Marker(icon);
			_setMarkerPosition(m, iconPosition);
			f.setIconImage(m);
			f.setTouchable(touchable);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	public void addPoint(double x, double y, String label, Bitmap icon, boolean touchable) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		Vector layer = _getVectorLayer();
		if (layer != null) {
			Feature f = new Feature(new Point(x, y, label));
			f.setIconImage(new Marker(icon));
			f.setTouchable(touchable);
			layer.addFeature(f);
		}
		else
			Log.w("[Facade]", _noVectorLayer);
	}
	
	/**
	 * Joins the bounds of every feature in every Vector layer into one extent and shows it. The
	 * first bounds are cloned so no feature's extent is changed; a bounds in another projection is
	 * reprojected on a clone into the first one's projection. For example, (0,0,10,10) and
	 * (5,-2,20,8) give (0,-2,20,10). Returns whether any bounds were found.
	 */
	public boolean centerExtentInFeatures() {
		if (_map != null && _map.isDestroyingMap()) return false;
		
		int nLays = _map.getNumLayers();
		Extent globalExtent = null;
		Extent featureExtent;
		Vector featureLayer;

		for (int i = 0; i < nLays; i++) {
			if (_map.getLayer(i) instanceof Vector) {
				featureLayer = (Vector)_map.getLayer(i);
				int nFeats = featureLayer.getNumFeatures();
				
				for (int j = 0; j < nFeats; j++) {
					Feature f = featureLayer.getFeature(j);
					
					if(f != null && f.getGeometry() != null && f.getGeometry().getBounds() != null) {
						featureExtent = f.getGeometry().getBounds();
						if (featureExtent != null) {
							if (globalExtent == null)
								globalExtent = featureExtent.clone();
							else {
								if (featureExtent.getProjection().compareTo(globalExtent.getProjection()) != 0) {
									featureExtent = featureExtent.clone();
									featureExtent.changeProjection(globalExtent.getProjection());
								}
								if (featureExtent.getMinX() < globalExtent.getMinX())
									globalExtent.setMinX(featureExtent.getMinX());
								if (featureExtent.getMinY() < globalExtent.getMinY())
									globalExtent.setMinY(featureExtent.getMinY());
								if (featureExtent.getMaxX() > globalExtent.getMaxX())
									globalExtent.setMaxX(featureExtent.getMaxX());
								if (featureExtent.getMaxY() > globalExtent.getMaxY())
									globalExtent.setMaxY(featureExtent.getMaxY());
							}
						}
					}
				}
			}
		}
		if (globalExtent != null) {
			_map.setExtent(globalExtent);
			// If the map's extent after setExtent does not fully contain the union, the map zooms
			// out by one level so the features fit.
			if(!_map.getExtent().contains(globalExtent)) _map.zoomTo(_map.getZoomLvl() - 1);
		}
		return globalExtent != null;
	}
	
	/**
	 * Has no destroying guard, so it reaches Map.destroy(true) on every call.
	 */
	public void destroyMap(boolean invalidateView) {
		_map.destroy(true);
	}
	
	/**
	 * Android releases whose version string starts with "1." report no multitouch; otherwise the
	 * package manager's multitouch feature flag decides, and any exception gives false.
	 */
	public boolean deviceHasMultiTouchSupport() {
		if (_map != null && _map.isDestroyingMap()) return false;
		
		// Obtenemos la versión de Android
		String os = Build.VERSION.RELEASE;
		
		if (os.startsWith("1.")) {
			return false;
		} else {
			try {
				return _map.getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
			}
			catch (Exception ex) {
				return false;
			}
		}
	}
	
	public Extent getExtent() { 
		if (_map != null && _map.isDestroyingMap()) return null;
		
		return _map.getExtent(); 
	}
	
	public Map getMap() {
		return _map;
	}
	
	/**
	 * Returns the feature held by the first FeatureSelector control, or null when there is no
	 * selector.
	 */
	public Feature getSelectedFeatureInfo() {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();

		if (selector != null)
			return selector.getSelectedFeature();
		else
			return null;
	}
	
	/**
	 * Returns the selected feature's values for keyNames in the same order and count, or null when
	 * there is no selector or no feature is selected.
	 */
	public ArrayList<Object> getSelectedFeatureInfo(ArrayList<String> keyNames) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();
		if (selector != null) {
			Feature f = selector.getSelectedFeature();
			ArrayList<Object> values = null;
			
			if (f != null) {
				values = new ArrayList<Object>();
				for (int i = 0, n = keyNames.size(); i < n; i++)
					values.add(f.getAttributeValue(keyNames.get(i)));
			}
			return values;
		}
		else
			return null;
	}
	
	/**
	 * Position-based access to the map tips the map reports as visible; use getVisibleMapTipNumber
	 * for the count.
	 */
	public MapTip getVisibleMapTip(int position) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		return _map.getVisibleMapTip(position);
	}
	
	public int getVisibleMapTipNumber() {
		if (_map != null && _map.isDestroyingMap()) return 0;
		
		return _map.getVisibleMapTipCount();
	}
	
	/**
	 * Uses only the given extent; the map is consulted only for the destroying check.
	 */
	public boolean isLocationInExtent(Coordinates c, Extent e){
		if (_map != null && _map.isDestroyingMap()) return false;
		
		return e.contains(c);
	}
	
	/**
	 * Removes the first conf whose name matches, at the same index in both lists so they stay
	 * aligned; unknown names or conf mode not in use do nothing.
	 */
	public void removeFeatureType(String featureType) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if (_featureTypeList != null) {
			int i = _featureTypeNameList.indexOf(featureType);
			if (i >= 0) {
				_featureTypeList.remove(i);
				_featureTypeNameList.remove(i);
			}
		}
	}
	
	/**
	 * Delegates with invalidateView set to true.
	 */
	public boolean removeLayer(String layerName) {
		if (_map != null && _map.isDestroyingMap()) return false;
		
		return removeLayer(layerName, true);
	}
	
	/**
	 * Removes the first layer whose name matches exactly and case-sensitively, and reports whether
	 * one was found.
	 */
	public boolean removeLayer(String layerName, boolean invalidateView) {
		if (_map != null && _map.isDestroyingMap()) return false;
		
		int n = _map.getNumLayers();
		
		for(int i = 0; i < n; i++) {
			Layer l = _map.getLayer(i);
			if(l.getName().compareTo(layerName) == 0) {
				_map.removeLayer(l, invalidateView);
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Asks the first selector to select the feature with this id, then returns whatever feature
	 * the selector reports as selected afterwards.
	 */
	public Feature selectFeatureById(String id) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();

		if (selector != null) {
			selector.selectFeatureById(id);
			return selector.getSelectedFeature();
		}
		else 
			return null;
	}
	
	/**
	 * Steps the selector forward and returns the feature it then reports as selected; null without
	 * a selector.
	 */
	public Feature selectNextFeature() {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();

		if (selector != null) {
			selector.selectNextFeature();
			return selector.getSelectedFeature();
		}
		else 
			return null;		
	}

	/**
	 * Steps forward, then returns the new selection's values for keyNames in order, or null when
	 * there is no selector or nothing is selected.
	 */
	public ArrayList<Object> selectNextFeature(ArrayList<String> keyNames) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();
		if (selector != null) {
			selector.selectNextFeature();
			Feature f = selector.getSelectedFeature();
			ArrayList<Object> values = null;
			
			if (f != null) {
				values = new ArrayList<Object>();
				for (int i = 0, n = keyNames.size(); i < n; i++)
					values.add(f.getAttributeValue(keyNames.get(i)));
			}
			return values;
		}
		else
			return null;
	}
	
	/**
	 * Steps the selector backward and returns the feature it then reports as selected.
	 */
	public Feature selectPreviousFeature() {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();

		if (selector != null) {
			selector.selectPreviousFeature();
			return selector.getSelectedFeature();
		}
		else 
			return null;		
	}

	/**
	 * Steps backward, then returns the values for keyNames as in the forward variant.
	 */
	public ArrayList<Object> selectPreviousFeature(ArrayList<String> keyNames) {
		if (_map != null && _map.isDestroyingMap()) return null;
		
		FeatureSelector selector = _getSelector();
		if (selector != null) {
			selector.selectPreviousFeature();
			Feature f = selector.getSelectedFeature();
			ArrayList<Object> values = null;
			
			if (f != null) {
				values = new ArrayList<Object>();
				for (int i = 0, n = keyNames.size(); i < n; i++)
					values.add(f.getAttributeValue(keyNames.get(i)));
			}
			return values;
		}
		else
			return null;
	}
	
	/**
	 * Builds the extent without a projection argument, so the Extent constructor decides it; the
	 * next overload states one.
	 */
	public void setExtent(double minX, double minY, double maxX, double maxY) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_map.setExtent(new Extent(minX, minY, maxX, maxY));
	}

	public void setExtent(double minX, double minY, double maxX, double maxY, String projection) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_map.setExtent(new Extent(minX, minY, maxX, maxY, projection));
	}
	
	public void setFeatureIconFactory(IconFactory iconFactory) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureIconFactory = iconFactory;
	}

	public void setFeatureIconRelativePosition(Pixel[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureResourcesPixelPosition = iconRelativePosition;
	}
	
	public void setFeatureIconRelativePosition(String[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureResourcesPosition = iconRelativePosition;		
	}
	
	/**
	 * Setters like this one only store references; nothing is restyled until a later load or the
	 * assignment pass reads them.
	 */
	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = featureTypePropertyName;
		_FeatureTypes = featureTypes;
		_FeatureResources = featureResources;
	}
	
	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources, ArrayList<Integer> featureSelectedResources) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = featureTypePropertyName;
		_FeatureTypes = featureTypes;
		_FeatureResources = featureResources;
		_SelectedFeatureResources = featureSelectedResources;
	}
	
	/**
	 * Sets the lists through the four-list overload, then pixel anchors; a keyword anchor array
	 * set earlier still takes precedence.
	 */
	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources, ArrayList<Integer> featureSelectedResources,  Pixel[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIcons(featureTypePropertyName, featureTypes, featureResources, featureSelectedResources);
		_FeatureResourcesPixelPosition = iconRelativePosition;
	}

	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources, ArrayList<Integer> featureSelectedResources,  String[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIcons(featureTypePropertyName, featureTypes, featureResources, featureSelectedResources);
		_FeatureResourcesPosition = iconRelativePosition;		
	}

	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources,  Pixel[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIcons(featureTypePropertyName, featureTypes, featureResources);
		_FeatureResourcesPixelPosition = iconRelativePosition;
	}

	public void setFeatureIcons(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources,  String[] iconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIcons(featureTypePropertyName, featureTypes, featureResources);
		_FeatureResourcesPosition = iconRelativePosition;
	}

	/**
	 * Replaces all six parallel-list settings at once; indexes of every list must line up with
	 * featureTypes.
	 */
	public void setFeatureIconsAndStyles(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureIconResources, ArrayList<Integer> featureSelectedIconResources, ArrayList<Paint> featureStyles, ArrayList<Paint> featureSelectedStyles) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = featureTypePropertyName;
		_FeatureTypes = featureTypes;
		_FeatureResources = featureIconResources;
		_SelectedFeatureResources = featureSelectedIconResources;
		_FeatureStyles = featureStyles;
		_SelectedFeatureStyles = featureSelectedStyles;
	}
	
	/**
	 * Stores pixel anchors for normal and selected icons after the lists; keyword anchors set
	 * elsewhere still win in the assignment pass.
	 */
	public void setFeatureIconsAndStyles(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources, Pixel[] iconRelativePosition, ArrayList<Integer> featureSelectedResources,  Pixel[] selectediconRelativePosition, ArrayList<Paint> featureStyles, ArrayList<Paint> featureSelectedStyles) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIconsAndStyles(featureTypePropertyName, featureTypes, featureResources, featureSelectedResources, featureStyles, featureSelectedStyles);
		_FeatureResourcesPixelPosition = iconRelativePosition;
		_SelectedFeatureResourcesPixelPosition = selectediconRelativePosition;
	}
	
	public void setFeatureIconsAndStyles(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Integer> featureResources, String[] iconRelativePosition, ArrayList<Integer> featureSelectedResources,  String[] selectediconRelativePosition, ArrayList<Paint> featureStyles, ArrayList<Paint> featureSelectedStyles) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		setFeatureIconsAndStyles(featureTypePropertyName, featureTypes, featureResources, featureSelectedResources, featureStyles, featureSelectedStyles);
		_FeatureResourcesPosition = iconRelativePosition;
		_SelectedFeatureResourcesPosition = selectediconRelativePosition;
	}
	
	public void setFeatureLabelPropertyName(String propName) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureLabelPropertyName = propName;
	}
	
	public void setFeatureNavigablePropertyName(String propName) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureNavigablePropertyName = propName;
	}

	public void setFeatureResources(ArrayList<Integer> featureResourceValues) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureResources = featureResourceValues;
	}
	
	public void setFeatureSelectablePropertyName(String propName) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureSelectablePropertyName = propName;
	}
	
	/**
	 * Null is ignored, so the earlier array stays in use.
	 */
	public void setFeatureStyleDrawGeometryStyleOption(Geometry.GeometrySegmentStyle[] styleOption) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if (styleOption != null)
			_FeatureGeometryDrawStyle = styleOption;
	}
	
	/**
	 * Null is ignored; this setter has no destroying check.
	 */
	public void setFeatureStyleDrawSegmentsOption(boolean[] drawOption) {
		if (drawOption != null)
			_FeatureGeometryDrawSegments = drawOption;
	}
	
	public void setFeatureStyles(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Paint> featureStyles) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = featureTypePropertyName;
		_FeatureTypes = featureTypes;
		_FeatureStyles = featureStyles;
	}
	
	public void setFeatureStyles(String featureTypePropertyName, ArrayList<String> featureTypes,  ArrayList<Paint> featureStyles,  ArrayList<Paint> selectedFeatureStyles) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = featureTypePropertyName;
		_FeatureTypes = featureTypes;
		_FeatureStyles = featureStyles;
		_SelectedFeatureStyles = selectedFeatureStyles;
			
	}
	
	public void setFeatureStyles(ArrayList<Paint> featureStyleValues) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureStyles = featureStyleValues;
	}
	
	/**
	 * Changes one feature's type attribute in the named layer and restyles it through the layer
	 * using the conf lists. All three arguments must be non-blank, and the named layer is cast to
	 * Vector.
	 */
	public void setFeatureType(String layerName, String featureId, String featureType) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if(layerName == null || layerName.trim().length() == 0 || featureId == null || featureId.trim().length() == 0 || featureType == null || featureType.trim().length() == 0)
			return;
		
		Vector vLayer = (Vector)_map.getLayerByName(layerName);
		
		if(vLayer != null) {
			Feature feature = null;
			int n = vLayer.getNumFeatures();
			
			// Linear search for the first feature whose id equals featureId; every feature is
			// expected to have a non-null id, since equals is called on it. On no match, feature
			// ends as null.
			for(int i = 0; i < n; i++) {
				feature = vLayer.getFeature(i);
				if(feature.getId().equals(featureId)) break;
				feature = null;
			}
			
			if (feature == null) return;
			// Nothing is done when the type is already the same, so repeated calls do not restyle
			// again.
			if(!featureType.equals(feature.getAttributeValue(_FeatureTypePropertyName))) {
				feature.setAttribute(_FeatureTypePropertyName, featureType);
			
				vLayer.setFeatureStyle(feature, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList);
			}
		}
	}
	
	public void setFeatureTypePropertyName(String propName) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypePropertyName = propName;
	}
	
	public void setFeatureTypeValues(ArrayList<String> featureTypeValues) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_FeatureTypes = featureTypeValues;
	}
	
	/**
	 * Adopts the given conf list and rebuilds the name list from it. If a different list was held
	 * before, that old list object is cleared, which empties a caller's list adopted earlier;
	 * passing the same object builds a fresh name list instead of clearing the list being adopted.
	 */
	public void setFeatureTypes( ArrayList<FeatureTypeGraphicConf> featureTypeList) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		if (_featureTypeList != null && _featureTypeList != featureTypeList) {
			_featureTypeList.clear();
			_featureTypeNameList.clear();
		}
		else _featureTypeNameList = new ArrayList<String>();
		
		_featureTypeList = featureTypeList;

		for (int i = 0, n = featureTypeList.size(); i < n; i++)
			_featureTypeNameList.add(featureTypeList.get(i).getTypeName());
	}
	
	/**
	 * Read only by the load overloads that test it; the others run the assignment pass regardless.
	 */
	public void setOverrideFeatureStyles(boolean override) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_overrideFeatureStyles = override;
	}
	
	public void setSelectedFeatureIconFactory(IconFactory selectedIconFactory) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_SelectedFeatureIconFactory = selectedIconFactory;
	}

	public void setSelectedFeatureIconRelativePosition(Pixel[] selectediconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_SelectedFeatureResourcesPixelPosition = selectediconRelativePosition;
	}
	
	public void setSelectedFeatureIconRelativePosition(String[] selectediconRelativePosition) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_SelectedFeatureResourcesPosition = selectediconRelativePosition;
	}
	
	public void setSelectedFeatureResources(ArrayList<Integer> selectedFeatureResourceValues) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_SelectedFeatureResources = selectedFeatureResourceValues;
	}
	
	public void setSelectedFeatureStyles(ArrayList<Paint> selectedFeatureStyleValues) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		_SelectedFeatureStyles = selectedFeatureStyleValues;
	}
	
	/**
	 * Applies the pixel tolerance to every layer whose getType() equals "Vector", counting layers
	 * through getLayers().
	 */
	public void setTouchingTolerance(int pixels) {
		if (_map != null && _map.isDestroyingMap()) return;
		
		int i, n = _map.getLayers().size();
		Layer lay;
		
		for(i = 0; i < n; i++) {
			lay = _map.getLayer(i);
			if(lay.getType().compareTo("Vector") == 0) 
				((Vector)lay).setTouchingTolerance(pixels);
		}
	}
	
	/**
	 * Supplies an icon for a type index, used when no resource id covers that index; returning
	 * null leaves the feature without that icon.
	 */
	public static interface IconFactory {
		public Bitmap get(int i);
	}
	
}
