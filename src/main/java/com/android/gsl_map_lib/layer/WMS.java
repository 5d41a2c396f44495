package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Style;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.WMSLayer;
import com.android.gsl_map_lib.tile.ResizeTransitionWMSTile;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;

/**
 * WMS service specific layer
 * 
 * <p>
 * This layer can contain a number of <code>WMSLayer</code> sub-layers. You can refer to them 
 * by their position within the list. The WMS layer uses this list 
 * to create the parameters to send to the service for obtaining the imagery, refreshing 
 * the tiles or whenever required.
 * </p>
 * 
 * <p>
 * The WMS layer uses a list of parameters which are then used to create the statements sent
 * to the service. You can add new parameters or change existing ones directly, using 
 * <code>setRequestParam()</code>.
 * </p>
 * <p>
 * You should bare in mind that when modifying existing parameters, if those parameters are related
 * with the WMS layer, they can cause different issues. Example: modifying the "SERVICE" parameter's 
 * value, to a value different from "WMS".
 * </p>
 *   
 * @see WMSLayer
 */
public class WMS extends Grid implements ActionListener
{
  /** Type of the WMS layer */
  protected String _name = "OGC:WMS";
  /** Version of the service protocol */
  private String _version = "1.1.0";
  /** List of request parameters */
  private ArrayList<String> _requestParamNames = new ArrayList<String>();
  /** Values of the request parameters */
  private ArrayList<String> _requestParamValues = new ArrayList<String>();
  /** List of layers from the WMS service */
  private ArrayList<WMSLayer> _layers = new ArrayList<WMSLayer>();
  /** Flag to let refresh layer */
  private boolean _letRefreshing = true;
  /** Default map bitmap to use */
  protected Bitmap _defaultTileImage = null;
  /** URL to the service */
  protected String _url;
  /** Flag indicating that the layer is loading tiles */
  private boolean _loadingTiles = false;  
  /** Flag for each tile requests' response */
  private boolean _removeRequestOnFirstTile = true;
  
  /** Creates a new instance of WMS */
  public WMS(String name, String url)
  {
    super(name);
    _url = url;
    _initDefaultRequestParams();
    init();
  }
  
  /**
   * Only the supplied parameters are set and the defaults are not added, so VERSION must be
   * supplied for compareVersion and getRequest to work. requestParamValues must be at least as
   * long as requestParamNames. Pairs with a null value are skipped.
   */
  public WMS(String name, String url, ArrayList<String> requestParamNames, ArrayList<String> requestParamValues)
  {
    super(name);
    _url = url;
    for (int n = 0; n < requestParamNames.size(); n++)
    {
      String value = requestParamValues.get(n);
      if(value!=null)
      {
        setRequestParam(requestParamNames.get(n), value);
      }
    }
    init();
  }

  public WMS(String name, String url, boolean isTransparent)
  {
    super(name, isTransparent);
    _url = url;
    _initDefaultRequestParams();
    init();
  }

  public WMS(String name, String url, boolean isTransparent, ArrayList<String> requestParamNames, ArrayList<String> requestParamValues)
  {
    super(name, isTransparent);
    _url = url;
    for (int n = 0; n < requestParamNames.size(); n++)
    {
      String value = requestParamValues.get(n);
      if(value!=null)
      {
        setRequestParam(requestParamNames.get(n), value);
      }
    }
    init();
  }

  /** Sets the list of default request parameters */
  private void _initDefaultRequestParams()
  {
    // These are the defaults for the two-argument constructors. VERSION takes the initial _version
    // of "1.1.0".
    setRequestParam("TRANSPARENT", "true");
    setRequestParam("VERSION", _version);
    setRequestParam("BGCOLOR", "0xFFFFFF");
    setRequestParam("SERVICE", "WMS");
    setRequestParam("REQUEST", "GetMap");
    setRequestParam("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
    setRequestParam("FORMAT", "image%2Fpng");
  }
  
  public boolean actionPerformed(Event event)
  {
    if (event.getType().compareTo("tileloaded") == 0)
    {
      // This runs once per loaded tile, so "layerloaded" fires for every tile, not once per layer.
      _events.trigger(new Event ("layerloaded", this));
      
      // When the flag is set, pending requests are removed on every loaded tile. Otherwise they
      // are removed only once the whole layer is loaded.
      if(_removeRequestOnFirstTile && getMap() != null)
      {
        getMap().removePendingLayerRequests();
      }
      
      if (isLoaded())
      {
        if(!_removeRequestOnFirstTile && getMap() != null)
        {
          getMap().removePendingLayerRequests();
        }
        
        _events.trigger(new Event ("alltilesloaded", this));
        if (getMap() != null)
        {
          getMap().getEvents().trigger(
              new Event("alltilesloaded"));
        }
        setLoadingTiles(false);
      }
    }
    // Always returns false.
    return false;
  }
  
  /**
   * Adds a WMS sub-layer into this WMS layer
   * 
   * @param layer WMS sub layer to add
   * @return int Index of the added sub-layer
   */
  public int addLayer(WMSLayer layer)
  {
    return addLayer(layer, true);
  }
  
  /**
   * Adds a WMS sub-layer into this WMS layer
   * 
   * @param layer WMS sub layer to add
   * @param refresh Boolean flag indicating whether the map should be refreshed or not
   * @return int Index of the added sub-layer 
   */
  public int addLayer(WMSLayer layer, boolean refresh)
  {
    _layers.add(layer);
    layer.setService(this);
    // refresh() rebuilds LAYERS and STYLES from the sub-layer list, so the new sub-layer reaches
    // the request even when the map is not redrawn.
    refresh();
    if (refresh && _map != null)
    {
      _map.refreshMap();      
    }
    return _layers.size() - 1;
  }
  
  /**
   * Adds a list of WMS sub-layers into this WMS layer
   * 
   * @param layers ArrayList<WMSLayer> List of layers
   * @return int Index of the last added sub-layer 
   */
  public int addLayers(ArrayList<WMSLayer> layers)
  {
    boolean prevlet = _letRefreshing;
    // The caller's list is emptied, since each sub-layer is removed from it as it is added.
    while (layers.size() > 0)
    {
      addLayer(layers.remove(0), false);
    }
    _letRefreshing = prevlet;
    refresh();    
    if (_map != null)
    {
      _map.refreshMap();      
    }
    return _layers.size() - 1;
  }
  
  /**
   * Changes the position of a sub-layer.
   * 
   * @param layer WMSLayer Sub-layer instance to change position
   * @param position int Position to which the sub-layer is moved
   * @return int New position of the sub-layer
   */
  public int changeLayerPosition(WMSLayer layer, int position)
  {
    int index = _layers.indexOf(layer);
    if (index > -1)
    {
      WMSLayer win = _layers.remove(index);
      // The position applies to the list after removal and must be from 0 to the list size.
      // Otherwise add throws IndexOutOfBoundsException.
      _layers.add(position, win);
      if (_map != null)
      {
        _map.refreshMap();
      }
      return _layers.indexOf(win);
    }
    return -1;
  }
  
  public void changeProjection(String newProjection)
  {
    super.changeProjection(newProjection);
  }
  
  /**
   * Compares two versions of WMS protocol.
   * 
   * @param version String Version to compare with the current version.
   * @return int -1 if the current version is larger, 1 if this parameter's version is larger, 0 if they are equal
   */
  public int compareVersion(String version)
  {
    int ret = 0;
    // VERSION is read from the request parameters, not from _version. It must be present and hold
    // three dot-separated integers. "1.3" fails on the missing part, and a non-numeric part throws
    // NumberFormatException.
    String[] arr = this.getRequestParamValue("VERSION").split("\\.");
    int major1 = Integer.parseInt(arr[0]);
    int minor1 = Integer.parseInt(arr[1]);
    int rev1 = Integer.parseInt(arr[2]);
    arr = version.split("\\.");
    int major2 = Integer.parseInt(arr[0]);
    int minor2 = Integer.parseInt(arr[1]);
    int rev2 = Integer.parseInt(arr[2]);
    // Parts are compared numerically, so "1.10.0" is newer than "1.9.0". With VERSION "1.1.0",
    // compareVersion("1.3.0") returns 1.
    if(major1 > major2)
    {
      ret = -1;
    }
    else if(major1 < major2)
    {
      ret = 1;
    }
    else
    {
      if(minor1 > minor2)
      {
        ret = -1;
      }
      else if(minor1 < minor2)
      {
        ret = 1;
      }
      else
      {
        if(rev1 > rev2)
        {
          ret = -1;
        }
        else if(rev1 < rev2)
        {
          ret = 1;
        }
      }
    }
    
    return ret;
  }
  
  public WMSTile createTile(int col, int row, Pixel position)
  {
    WMSTile tile;
    if (_transitionEffect != null && _transitionEffect.compareTo("resize") == 0)
    {
      tile = new ResizeTransitionWMSTile(col, row, position, this);
    }
    else
    {
      tile = new WMSTile(col, row, position, this);
    }
    // This registration is what makes actionPerformed receive this tile's "tileloaded" events.
    tile.getEvents().register(this, "tileloaded");
    return tile;
  }
  
  /**
   * Gets the default image to show when a tile is loading
   * 
   * @return Bitmap Default image for map tile loading.
   */
  public Bitmap getDefaultTileImage()
  {
    return _defaultTileImage;
  }

  /**
   * Gets the sub-layer using a position number
   * 
   * @param layerPos int Position of the sub-layer within the list
   * @return WMSLayer WMS sub-layer
   */
  public WMSLayer getLayer(int layerPos)
  {
    return _layers.get(layerPos);
  }

  /**
   * Gets the position of a WMS sub-layer within the sub-layer list
   * 
   * @param layer WMSLayer Object instance of the WMS sub-layer to look for
   * @return int Position of the sub-layer within the internal list
   */
  public int getLayerPosition(WMSLayer layer)
  {
    return _layers.indexOf(layer);    
  }

  /**
   * Gets the names of the WMS sub-layers as a comma separated string
   *  
   * @return String Layer names
   */
  public String getLayersNames()
  {
    String namesString = "";
    String n;
    for (int c = 0; c < _layers.size(); c++)
    {
      // Names keep sub-layer order, and sub-layers returning null contribute nothing. For example,
      // "roads" and "rivers" give "roads,rivers".
      n = _layers.get(c).getNamesString();
      if (n != null)
      {
        if (namesString.compareTo("") != 0)
        {
          namesString += ",";
        }
        namesString += n;
      }
    }    
    return namesString;
  }
  
  /**
   * Gets the styles of all WMS sub-layers as a comma separated string
   *  
   * @return String List of styles
   */
  public String getLayersStyles()
  {
    String stylesString = "";
    String s;
    for (int c = 0; c < _layers.size(); c++)
    {
      s = _layers.get(c).getStylesString();
      if (s != null)
      {
        if (stylesString.compareTo("") != 0)
        {
          stylesString += ",";
        }
        stylesString += s;
      }
    }    
    return stylesString;
  }
  
  /**
   * Gets the number of sub-layers contained within this WMS layer
   * 
   * @return int Number of the WMS sub-layer instances
   */
  public int getNumLayers()
  {
    return _layers.size();
  }
  
  /**
   * Gets the map image request for a map portion
   * 
   * This function composes the request URL that will be sent to the service to get the map portion or image
   *  
   * @param width Integer Width of the requested map
   * @param height Integer Height of the requested map
   * @param extent Extent Area to be imaged using WMS constraints
   * @return String GetMap Request statement
   */
  public String getRequest(int width, int height, Extent extent)
  {
    String rect = _url + (_url.contains("?") ? "&" : "?");
    String paramName;
    String paramValue;
    for (int c = 0; c < _requestParamNames.size(); c++)
    {
      paramName = getRequestParamName(c);
      paramValue = getRequestParamValue(paramName);
      if (paramName != null && paramName.compareTo("") != 0)
      {
        // Values are appended without encoding, which is why the defaults already hold escaped
        // text such as "image%2Fpng". Entries with a null or empty name are skipped.
        rect += paramName + "=" + paramValue + "&";
      }
    }
    // The caller's extent is reprojected in place when its projection differs from the layer's.
    if(getProjection().compareTo(extent.getProjection()) != 0)
    {
      extent.changeProjection(getProjection());
    }
    // The axes are swapped only for version 1.3.0 or later combined with one of the geographic
    // codes. For example, minX 2, minY 40, maxX 3, maxY 41 gives BBOX=40.0,2.0,41.0,3.0.
    if(isLatLon())
    {
      // Version 1.3.0 order in Lat-Lon System
      rect += "BBOX=" + extent.getMinY() + "," + extent.getMinX() + "," + extent.getMaxY() + "," + extent.getMaxX() + "&";
    }
    else
    {
      // Other versions, order in Lon-Lat System
      rect += "BBOX=" + extent.getMinX() + "," + extent.getMinY() + "," + extent.getMaxX() + "," + extent.getMaxY() + "&";
    }
    //different statement for version 1.3.0 or higher
    if(compareVersion("1.3.0") <= 0)
    {
      rect += "CRS=" + getProjection() + "&";
    }
    else
    {
      rect += "SRS=" + getProjection() + "&";
    }
    rect += "WIDTH=" + width + "&";
    // HEIGHT is appended last so the URL does not end with "&".
    rect += "HEIGHT=" + height;
    return rect;
  }

  /**
   * Gets a request's parameter name given its index.
   * 
   * <p>
   * The function is more useful when dealing with internal operations,
   * where the developer uses its position rather than its value.
   * </p>
   * 
   * @param position int Position of the parameter name searched.
   * @return String Parameter name.
   */
  public String getRequestParamName(int position)
  {
    return _requestParamNames.get(position);
  }

  /**
   * Gets a request's parameter value given its parameter name.
   * 
   * <p>
   * Every parameter in the names list has a value that matches its position within the
   * values list.
   * </p>
   * 
   * @param name String Name of the parameter which value is searched.
   * @return String Value of the requested parameter.
   */
  public String getRequestParamValue(String name)
  {
    int pos = _requestParamNames.indexOf(name);
    if (pos >= 0)
    {
      return _requestParamValues.get(pos);
    }
    return null;
  }

  /**
   * Gets a request's parameter value given its position within the parameters list.
   * 
   * <p>
   * Every parameter in the names list has a value that matches its position within the
   * values list.
   * </p>
   * 
   * @param position int Position of the values list where the parameter value is located.
   * @return String Value of the requested parameter.
   */
  public String getRequestParamValueBtIndex(int position)
  {
    return _requestParamValues.get(position);
  }
  
  /**
   * Gets the URL to the service.
   * 
   * @return String Service URL.
   */
  public String getUrl()
  {
    return _url;
  }
  
  /**
   * Gets the version of the WMS protocol set in the service.
   * 
   * @return String Version of the WMS protocol.
   */
  public String getVersion()
  {
    return _version;
  }

  public void  init()
  {
    setType("WMS");
  }

  
  /** 
   * Initializes the tile matrix. The tile matrix is a ArrayList of ArrayList. The first one is the column position, the second one the row position, and the object is the Tile.
   */
  public void initTileMatrix() 
  {
    setExtent(getMap().getExtent());
    _events.trigger(new Event("beforetilematrixload"));
    // Each side gets one tile plus _buffer more, so with _buffer 0 the grid is two tiles wider and
    // taller than the view. getMap() and _maxExtent must be non-null here.
    int extraTiles = (_buffer + 1) * 2;
    int rows = (int) Math.ceil(getMap().getHeight() / _tileHeight) + extraTiles;
    int cols = (int) Math.ceil(getMap().getWidth() / _tileWidth) + extraTiles;
    Extent maxExt = _maxExtent;
    Extent mapExt = this.getExtent();
    double res = getMap().getResolution();
    double w = _tileWidth * res;
    double h = res * _tileHeight;
    // Tile columns are counted from the left edge of _maxExtent. With res 10 and _tileWidth 256, w
    // is 2560; a view starting 6400 units right of that edge gives abs_x 2.5, firstCol 2 (with
    // _buffer 0), x -128 px and minx at edge + 5120.
    double abs_x = (mapExt.getMinX() - maxExt.getMinX()) / w;
    double firstCol = Math.floor(abs_x) - _buffer;
    double x = -(abs_x - firstCol) * _tileWidth;
    double minx = maxExt.getMinX() + firstCol * w;
    // Rows are counted upward from the bottom of _maxExtent, but the matrix is filled top-down.
    // firstRow rounds up so the first row starts at or above the view top, and y0 is the negative
    // pixel offset of that row.
    double abs_y = (mapExt.getMaxY() - (maxExt.getMinY() + h)) / h;
    double firstRow = Math.ceil(abs_y) + _buffer;
    double y0 = -(firstRow - abs_y) * _tileHeight;
    // lower bound of the topmost tile row
    double topMinY = maxExt.getMinY() + firstRow * h;
    int startY = (int) y0;
    int cur_col = 0;
    while (true)
    {
      int new_col = cur_col + 1;
      ArrayList<Tile> column;
      if (cur_col < _tileMatrix.size())
      {
        // An existing column is reused, then reinserted at the same index, so a null column slot
        // becomes an empty list and the matrix keeps one list per column.
        column = _tileMatrix.remove(cur_col);
        if (column == null)
        {
          column = new ArrayList<Tile>();
        }
      }
      else
      {
        column = new ArrayList<Tile>();
      }
      _tileMatrix.add(cur_col, column);
      double y = startY;
      double miny = topMinY;
      int cur_row = 0;
      while (true)
      {
        double maxx = minx + w;
        Extent te = new Extent(new Double(minx).doubleValue(), new Double(miny).doubleValue(), new Double(maxx).doubleValue(), new Double(miny + h).doubleValue(), this.getProjection());
        Pixel wp = new Pixel((int) x, (int) y);
        int new_row = cur_row + 1;
        if (cur_row >= column.size() || column.get(cur_row) == null)
        {
          addTile(cur_col, cur_row);
        }
        Tile tile = getTile(cur_col, cur_row);
        tile.setColIndex(cur_col);
        tile.setRowIndex(cur_row);
        // Tiles with the "resize" transition keep their current image when moved. Other tiles are
        // cleared only when getClearOnRefresh() is set.
        if ((_transitionEffect == null || _transitionEffect.compareTo("resize") != 0) && getClearOnRefresh())
        {
          tile.clear();
        }
        tile.moveTo(te, wp);
        miny -= h;
        y += _tileHeight;
        // A column is finished once it reaches below the view bottom plus the buffer and has at
        // least the computed row count. The column loop ends the same way against the right edge
        // and the column count.
        if (!(miny >= mapExt.getMinY() - _buffer * h) && new_row >= rows)
        {
          x += _tileWidth;
          if (!(maxx <= mapExt.getMaxX() + w * _buffer) && new_col >= cols)
          {
            // Only tiles beyond the final column and row counts are dropped. Loading starts only
            // after every tile has been moved to its new extent.
            removeExcessTiles(new_col, new_row);
            spiralTileLoad();
            return;
          }
          minx = maxx;
          cur_col = new_col;
          break;
        }
        cur_row = new_row;
      }
    }
  }
  
  /**
   * Checks whether the projection of the service is a geographical one or not.
   * 
   * <p>
   * Unfortunately the library lacks a more flexible option taking ino account all possible 
   * geographical and projected systems.
   * </p>
   * 
   * @return boolean True if the service is geographical.
   */
  public boolean isGeographicalProjection()
  {
    // Only these three exact codes count as geographic. Any other string, including lowercase
    // variants, counts as projected.
    return  (getProjection().compareTo("EPSG:4258") == 0 ||
        getProjection().compareTo("EPSG:4326") == 0 ||
        getProjection().compareTo("EPSG:4230") == 0);
  }

  /**
   * Checks whether the order of the coordinates is Lat-Lon or Lon-Lat.
   * 
   * <p>
   * This check is made according to the specifications of the WMS protocol. Version numbers 
   * equal or greater than 1.3.0 accept both Lat-Lon and Lon-Lat geographical projections. 
   * While previous versions only accept Lon-Lat for all projections.
   * </p>
   * 
   * <p>
   * The difference between Lat-Lon and Lon-Lat is that the coordinates of the first system's are inverted 
   * according to a Cartesian coordinate system.
   * </p>
   * 
   * @return boolean True if the coordinates order is Lat-Lon.
   */
  public boolean isLatLon()
  {
    // A positive result means the configured version is older than 1.3.0, which always uses
    // Lon-Lat order.
    if(compareVersion("1.3.0") > 0)
    {
      return false;
    }
    else
    {
      return isGeographicalProjection();
    }
  }
  
  /**
   * Checks if this layer is in the process of loading its tiles.
   * 
   * @return boolean True if this layer is loading tiles at the moment.
   */
  public boolean isLoadingTiles()
  {
    return _loadingTiles;
  }

  /**
   * Refreshes or updates the request of this WMS layer
   */
  public void refresh()
  {
    if(_letRefreshing)
    {
      // LAYERS and STYLES are recomputed here so that the request parameters follow the current
      // sub-layer list.
      this.setRequestParam("LAYERS", getLayersNames());
      this.setRequestParam("STYLES", getLayersStyles());
      super.refresh();
    }
  }
  
  /**
   * Removes a WMS sub-layer from the WMS layer
   * 
   * @param layer WMSLayer WMS sub-layer instance to remove
   * @return boolean True if the sub-layer was removed
   */
  public boolean removeLayer(WMSLayer layer)
  {
    int index = _layers.indexOf(layer);
    if (index >= 0)
    {
      _layers.remove(index);
      if (_map != null)
      {
        _map.refreshMap();      
      }
      return true;
    }
    return false;
  }
  
  /**
   * Sets the default image for this WMS layer
   * 
   * @param defaultTileImage Default tile image put into all tiles while the image is downloading
   */
  public void setDefaultTileImage(Bitmap defaultTileImage)
  {
    this._defaultTileImage = defaultTileImage;
  }
  
  /**
   * Sets the list of layers that comprise the GetMap request sent to the service
   * <p>
   * All current sub-layers are removed and a new sub-layer is added for each layer name,
   * with the style at the same position when one is given.
   * </p>
   * 
   * @param layerNames String List of layer names of the service.
   * @param styleNames String List of styles of the service.
   */
  public void setLayers(String layerNames, String styleNames)
  {
    int num;
    // Every existing sub-layer is removed first, and each removal redraws the map when one is
    // attached.
    while((num = getNumLayers()) > 0)
    {
      removeLayer(getLayer(0));
    }
    // layerNames must be non-null. A null styleNames, or fewer styles than names, leaves the
    // remaining sub-layers without a style.
    String[] layerArrNames = layerNames.split(",");
    String[] styleArrNames = null;
    ArrayList<Style> styles = new ArrayList<Style>();
    WMSLayer layer;
    if(styleNames!=null)
    {
      styleArrNames = styleNames.split(",");
    }
    for(int c=0;c<layerArrNames.length;c++)
    {
      if(styleArrNames!=null && c < styleArrNames.length)
      {
        styles.clear();
        styles.add(new Style(styleArrNames[c]));
        layer = new WMSLayer(layerArrNames[c], layerArrNames[c], styles);
      }
      else
      {
        layer = new WMSLayer(layerArrNames[c]);
      }
      addLayer(layer);
    }
  }
  
  /** 
   * Sets flag to show if the tile matrix of the layer is currently being loaded.
   * 
   * @param loadingTiles boolean True if the layer is loading its tiles. False if it is not.
   */
  public void setLoadingTiles(boolean loadingTiles)
  {
    this._loadingTiles = loadingTiles;
  }
  
  /** 
   * Sets a flag that indicates whether the current pending requests to the server must be
   * removed when the current layer loads at least one tile.
   * 
   * @param removeRequestOnFirstTile boolean Flag setting to remove all requests to the service when the current layers loads one tile.
   */
  public void setRemoveRequestOnFirstTile(boolean removeRequestOnFirstTile)
  {
    this._removeRequestOnFirstTile = removeRequestOnFirstTile;
  }
  
  /**
   * Sets a parameter for the request URL
   * 
   * <p>
   * This function can be used for adding new request parameters, changing or adding 
   * custom parameters.
   * </p>
   * 
   * @param name Name of the parameter
   * @param value Value for the parameter
   */
  public void setRequestParam(String name, String value)
  {
    // Names and values are index-aligned lists, and lookup by name is case-sensitive. An existing
    // name is updated in place, so parameter order in the URL does not change.
    int pos = _requestParamNames.indexOf(name);
    if (pos >= 0)
    {
      _requestParamValues.set(pos, value);
    }
    else
    {
      _requestParamNames.add(name);
      _requestParamValues.add(value);
    }
  }
  
  /**
   * Sets the URL to the service.
   * 
   * @param url String URL to the service
   */
  public void setUrl(String url)
  {
    _url = url;
  }
  
  /**
   * Sets the version of the WMS protocol to be used.
   * 
   * @param version Version of the WMS protocol in the format "major.minor.revision".
   */
  public void setVersion(String version)
  {
    _version = version;
    // _version and the VERSION parameter are both updated here. setRequestParam("VERSION", ...)
    // alone leaves getVersion() returning the old value.
    setRequestParam("VERSION", version);
  }
  
  /**
   * Stops all requests of each tile.
   */
  public void stopRequests()
  {
    ArrayList<Tile> aux;
    WMSTile tile;
    int num = _tileMatrix.size();
    int num2;
    for(int col=0;col<num;col++)
    {
      aux = _tileMatrix.get(col);
      num2 = aux.size();
      for(int row=0;row<num2;row++)
      {
        // Every tile must be a WMSTile. createTile only ever creates WMSTile instances.
        tile = (WMSTile)aux.get(row);
        tile.stopRequest();
      }
    }
  }
}
