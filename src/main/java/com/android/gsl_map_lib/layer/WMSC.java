/*
 * A WMS-C map layer that holds a list of tile sets, one selected at a time, and applies the
 * selected set's extent, projection, format, tile size and resolutions to itself and its map. When
 * the layer is attached with setMap, it applies the selected tile set first. It then, unless the
 * requester type is HTTP, describes one tile matrix per map zoom level and passes
 * TileProviderRegistry a single tile source: app assets, external storage, a WMS server, or
 * storage chained with WMS. Tile sets must be added and the map attached before providers are
 * built, because the description reads both. The layer also lays out a preload grid of tiles for a
 * target extent and zoom level and hands those positions to the current tile matrix.
 */
package com.android.gsl_map_lib.layer;

import android.os.Environment;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;
import java.util.HashMap;

import asset.AssetWMSCTileProvider;
import asset.AssetWMTSTileProvider;
import registry.TileProviderRegistry;
import chain.TileProviderChain;
import sdcard.SdCardWMSCTileProvider;
import sdcard.SdCardWMTSTileProvider;
import wms.WmsTileSource;
import wmts.BaseTileSource;
import wmts.TileMatrix;
import wmts.TileMatrixSetInfo;

public class WMSC extends WMS
{
	/**
	 * Tile sets the layer can switch between. _selectedTileSet indexes into this list, with -1 for
	 * none, and any out-of-range index makes getSelectedTileSet return null.
	 */
	private ArrayList<TileSet>		_tileSetList				= new ArrayList<TileSet>();
	private int						_selectedTileSet			= -1;

	// HTTP request variables
	public static final int			HTTP_REQUESTER					= 0;
	public static final int			TILE_PROVIDER_REQUESTER			= 1;
	public static final int			SD_CARD_TILE_PROVIDER_REQUESTER	= 2;
	public static final int 		TILE_PROVIDER_REQUESTER_ONLINE	= 3;
	public static final int 		SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE	= 4;
	/**
	 * Chooses where tiles come from. Constructors only store it; tile sources are built from it
	 * when setMap calls _initRequesterType.
	 */
	protected int					_requesterType						= HTTP_REQUESTER;
	
	//  Tile Provider Variables
	private String	_tileMatrixSetInfoIdentifier	= null;
	private String	_tileMatrixSetInfoTitle			= null;
	private String	_tileMatrixSetInfoStyle			= "default";
	private String	_tileMatrixSetInfoCRS			= "EPSG:4326";

	/**
	 * Relative folder for the WMTS asset and storage providers. Assets use it as is, while storage
	 * prefixes it with the external storage directory.
	 */
	public String	_path			="tiles";

	public WMSC(String name, String url)
	{
		super(name, url);
		// Every constructor calls init last, after any requester type is stored, and builds no
		// tile sources itself.
		init();
	}
	
	public WMSC(String name, String url, int requesterType)
	{
		super(name, url);
		_requesterType = requesterType;
		init();
	}

	public WMSC(String name, String url, ArrayList<String> layers, ArrayList<String> styles)
	{
		super(name, url, layers, styles);
		init();
	}
	
	public WMSC(String name, String url, ArrayList<String> layers, ArrayList<String> styles, int requesterType)
	{
		super(name, url, layers, styles);
		_requesterType = requesterType;
		init();
	}

	public WMSC(String name, String url, boolean transparent)
	{
		super(name, url, transparent);
		init();
	}
	
	public WMSC(String name, String url, boolean transparent, int requesterType)
	{
		super(name, url, transparent);
		_requesterType = requesterType;
		init();
	}

	public WMSC(String name, String url, boolean transparent, ArrayList<String> layers, ArrayList<String> styles)
	{
		super(name, url, transparent, layers, styles);
		init();
	}
	
	public WMSC(String name, String url, boolean transparent, ArrayList<String> layers, ArrayList<String> styles, int requesterType)
	{
		super(name, url, transparent, layers, styles);
		_requesterType = requesterType;
		init();
	}
	
	/**
	 * Builds one TileMatrix per map zoom level, using the selected tile set's resolution at each
	 * index. It needs an attached map and a selected tile set with at least as many resolutions as
	 * the map has zoom levels.
	 */
	protected TileMatrixSetInfo _createTileMatrixSetInfo()
	{
		int nZoomLevels = this._map.getNumZoomLevels();
		TileMatrix[] tms = new TileMatrix[nZoomLevels];
		int zoomLevel = 0;
		double scale = 0;
		double pixelSize = 0;
		double[] topLeftCorner;
		long matrixWidth = 0;
		long matrixHeight = 0;

		double worldWidth = this._maxExtent.getMaxX() - this._maxExtent.getMinX();
		double worldHeight = this._maxExtent.getMaxY() - this._maxExtent.getMinY();

		// first create tile matrix
		for (int i = 0; i < nZoomLevels; i++)
		{
			zoomLevel = i;
			pixelSize = getSelectedTileSet().getResolutionList().get(i);
			// The cast truncates, so a partial column is dropped. For example, width 360 with
			// 256-pixel tiles at pixel size 0.703125 gives 360 / 180 = 2 columns.
			matrixWidth = (long) (worldWidth / (this._tileWidth * pixelSize));
			matrixHeight = (long) (worldHeight / (this._tileHeight * pixelSize));
			// Every level shares the same top-left corner: the max extent's minimum x and maximum
			// y.
			topLeftCorner = new double[]
			{ this._maxExtent.getMinX(), this._maxExtent.getMaxY() };
			// Reads the map's resolution list, not the tile set's; applySelectedTileSet copies the
			// tile set list into the map so index i matches in both.
			scale = this._map.getActualScaleFromResolution(this._map.getResolutions().get(i));

			// The matrix identifier is the zoom index as text, "0", "1" and so on.
			tms[i] = new TileMatrix("" + i, zoomLevel, scale, pixelSize, topLeftCorner, this._tileWidth, this._tileHeight,
					matrixWidth, matrixHeight, null);
		}

		// Tile matrix set properties
		double[] boundingBox = new double[]
		{ this._maxExtent.getMinX(), this._maxExtent.getMinY(), this._maxExtent.getMaxX(), this._maxExtent.getMaxY() };
		double[] wgs84BoundingBox = null;

		String format = null;
		String layersIDs = getLayersNames();
		String formatString = getSelectedTileSet().getFormat();
		// JPEG is tested before PNG, so any format text containing "jpeg" or "jpg" becomes
		// "image/jpeg". Text containing neither leaves format null.
		if (formatString.toLowerCase().contains("jpeg") || formatString.toLowerCase().contains("jpg"))
		{
			format = "image/jpeg";
		}
		else if (formatString.toLowerCase().contains("png"))
		{
			format = "image/png";
		}
		
	
		// For the asset requester only, the slash is replaced: "image/png" becomes "image_png".
		if(this._requesterType==TILE_PROVIDER_REQUESTER)
		{
			String s[] = format.split("/");
			if(s.length==2)
				format = s[0]+"_"+s[1];
		}

		TileMatrixSetInfo tileMatrixSetInfo = new TileMatrixSetInfo(getTileMatrixSetInfoIdentifier(),
				getTileMatrixSetInfoTitle(), layersIDs, getTileMatrixSetInfoStyle(), format, null, getTileMatrixSetInfoCRS(),
				boundingBox, wgs84BoundingBox, tms);
		
		return tileMatrixSetInfo;
	}
	
	/**
	 * Each non-HTTP type stores itself, builds tile sources and turns the loading icon control
	 * off. Any unrecognised value falls back to HTTP_REQUESTER.
	 */
	protected void _initRequesterType(int requesterType)
	{
		switch(requesterType) 
		{
		case HTTP_REQUESTER:
			_requesterType = requesterType;
			break;
			
		case TILE_PROVIDER_REQUESTER:
			_requesterType = requesterType;
			_initTileProvider();
			this.setActiveLoadingIconControl(false);
			break;
			
		case SD_CARD_TILE_PROVIDER_REQUESTER:
			_requesterType = requesterType;
			_initTileProvider();
			this.setActiveLoadingIconControl(false);
			break;
		
		case TILE_PROVIDER_REQUESTER_ONLINE:
			_requesterType = requesterType;
			_initTileProvider();
			this.setActiveLoadingIconControl(false);
			break;
		
		case SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE:
			_requesterType = requesterType;
			_initTileProvider();
			this.setActiveLoadingIconControl(false);
			break;
			
			default:
				_requesterType = HTTP_REQUESTER;
			break;
		}
	}
	
	/**
	 * HTTP_REQUESTER has no case here, so nothing is passed to the registry for it. The asset and
	 * plain storage types use the WMTS builders.
	 */
	protected void _initTileProvider()
	{
		switch(this._requesterType)
		{
		case TILE_PROVIDER_REQUESTER:
			this._initTileProvider_OfflineAssets_WMTS();
			break;
			
		case SD_CARD_TILE_PROVIDER_REQUESTER:
			this._initTileProvider_OfflineSD_WMTS();
			break;
			
		case TILE_PROVIDER_REQUESTER_ONLINE:
			this._initTileProvider_OnlineWMS();
			break;
			
		case SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE:
			this._initTileProvider_SDAndWMS();
			break;
		}
	}
	
	protected void _initTileProvider_OfflineAssets_WMSC()
	{
		// Each builder uses provider id "0" and passes the registry a one-element array.
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		// The asset folder here is fixed at "tiles/WMSC" rather than taken from _path.
		AssetWMSCTileProvider dataProvider = new AssetWMSCTileProvider(tileProviderID,
				tileMatrixSetInfo,
				false,
				-1,
				"tiles/WMSC",
				getSelectedTileSet().getFormat(),
				this._map.getContext().getAssets()
				);
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = new TileProviderChain(tileProviderID, tileMatrixSetInfo, dataProvider);
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	protected void _initTileProvider_OfflineAssets_WMTS()
	{
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		AssetWMTSTileProvider dataProvider = new AssetWMTSTileProvider(tileProviderID,
				tileMatrixSetInfo,
				false,
				-1,
				_path,
				getSelectedTileSet().getFormat(),
				this._map.getContext().getAssets()
				);
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = new TileProviderChain(tileProviderID, tileMatrixSetInfo, dataProvider);
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	protected void _initTileProvider_OfflineSD_WMSC()
	{
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		// The storage folder is the external storage directory plus "/tiles/WMSC".
		SdCardWMSCTileProvider dataProvider = new SdCardWMSCTileProvider(
				tileProviderID,
				tileMatrixSetInfo,
				false,
				-1,
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/tiles/WMSC",
				getSelectedTileSet().getFormat());
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = new TileProviderChain(tileProviderID,tileMatrixSetInfo, dataProvider);
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	protected void _initTileProvider_OfflineSD_WMTS()
	{
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		// With the default _path "tiles", tiles are read from the "tiles" folder under the
		// external storage directory.
		SdCardWMTSTileProvider dataProvider = new SdCardWMTSTileProvider(
				tileProviderID,
				tileMatrixSetInfo,
				false,
				-1,
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+this._path,
				getSelectedTileSet().getFormat()
				);
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = new TileProviderChain(tileProviderID,tileMatrixSetInfo, dataProvider);
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	protected void _initTileProvider_OnlineWMS()
	{
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		HashMap<String, String> pars = new HashMap<String, String>();
		pars.put("LAYERS", this.getLayersNames());
		// The WMS source is registered directly, without a chain. It uses the layer URL, with
		// LAYERS set to the layer's names.
		WmsTileSource dataProvider = new WmsTileSource(tileProviderID, tileMatrixSetInfo, this._url,pars);
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = dataProvider;
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	protected void _initTileProvider_SDAndWMS()
	{
		final String tileProviderID = "0";
		
		TileMatrixSetInfo tileMatrixSetInfo = _createTileMatrixSetInfo();
		HashMap<String, String> pars = new HashMap<String, String>();
		pars.put("LAYERS", this.getLayersNames());
		// The WMS source gets id "0", while the storage provider and the chain both get "1". Only
		// the chain is registered; it holds the WMS source through setWms.
		WmsTileSource wms = new WmsTileSource(tileProviderID, tileMatrixSetInfo, this._url,pars);
		SdCardWMTSTileProvider dataProvider = new SdCardWMTSTileProvider(
				"1",
				tileMatrixSetInfo,
				false,
				-1,
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+this._path,
				getSelectedTileSet().getFormat()
				);
		TileProviderChain chain = new TileProviderChain("1", tileMatrixSetInfo, dataProvider);
		chain.setWms(wms);
		BaseTileSource[] tileProviders = new BaseTileSource[1];
		tileProviders[0] = chain;
		TileProviderRegistry.setProviders(tileProviders);
	}
	
	/**
	 * Only the first tile set added is selected and applied automatically; later additions leave
	 * the selection as it is.
	 */
	public void addTileSet(TileSet tileSet)
	{
		_tileSetList.add(tileSet);

		if (_tileSetList.size() == 1)
		{
			setSelectedTileSet(0);
		}
	}
	
	public void addTileSetList(ArrayList<TileSet> tileSetList)
	{
		// The old list is emptied and the caller's list is kept by reference. An empty list gives
		// -1, which setSelectedTileSet ignores, but getSelectedTileSet then returns null because
		// any old index is out of range.
		_tileSetList.clear();
		_tileSetList = tileSetList;
		
		int selectedTileSetList = (tileSetList.size()>0)?0:-1;

		setSelectedTileSet(selectedTileSetList);
	}
	
	/**
	 * Returns without changes when no tile set is selected. The map-side steps run only once a map
	 * is attached.
	 */
	public void applySelectedTileSet()
	{
		Map map = this.getMap();
		TileSet selectedTS = this.getSelectedTileSet();
		if (selectedTS == null)
		{
			return;
		}

		setMaxExtent(selectedTS.getMaxExtent());
		changeProjection(selectedTS.getProjection());
		setRequestParam("FORMAT", selectedTS.getFormat());
		_tileWidth = selectedTS.getTileWidth();
		_tileHeight = selectedTS.getTileHeight();

		if (map != null)
		{
			// The map's zoom levels now map one to one onto the tile set's resolutions, which
			// _createTileMatrixSetInfo and initPreloadTileMatrix rely on.
			map.setResolutions(selectedTS.getResolutionList());
			
			if (map.getExtent() != null)
			{
				// Re-applies the current extent after the resolution list changes. This is skipped
				// while the map has no extent.
				map.setExtent(map.getExtent());
			}
		}
	}

	public int getNumTileSets()
	{
		return _tileSetList.size();
	}

	public String getPath()
	{
		return _path;
	}
	
	public int getRequesterType()
	{
		return _requesterType;
	}
	
	public TileSet getSelectedTileSet()
	{
		if (_selectedTileSet >= 0 && _selectedTileSet < _tileSetList.size())
		{
			return _tileSetList.get(_selectedTileSet);
		}

		return null;
	}

	public String getTileMatrixSetInfoCRS()
	{
		return this._tileMatrixSetInfoCRS;
	}

	public String getTileMatrixSetInfoIdentifier()
	{
		return this._tileMatrixSetInfoIdentifier;
	}

	public String getTileMatrixSetInfoStyle()
	{
		return this._tileMatrixSetInfoStyle;
	}

	public String getTileMatrixSetInfoTitle()
	{
		return this._tileMatrixSetInfoTitle;
	}
	
	public TileSet getTileSet(int index)
	{
		// Has no range check, so ArrayList.get throws IndexOutOfBoundsException for a bad index.
		return _tileSetList.get(index);
	}
	
	@Override
	public void init()
	{
		this.setType("WMSC");
		this.setIsBaseLayer(true);
		
		_tileMatrixSetInfoIdentifier = this.getType() + "_" + this.getName() + "_tileSetInfoID";
	}

	@Override
	public void initPreloadTileMatrix(Extent extent, int zoomLevel)
	{
		this.preloadZoomLevel = zoomLevel;
		this.preloadExtent = extent;
		// Border tiles added to the minimum grid size; _buffer 1 gives (1+1)*2 = 4.
		final int nTilesBorder = (_buffer+1)*2;
		final int minLinesNum = (int) Math.ceil(this.getMap().getHeight() / _tileHeight) + nTilesBorder;
		final int minCrossNum = (int) Math.ceil(this.getMap().getWidth() / _tileWidth) + nTilesBorder;
		final Extent refExtent = this._maxExtent;
		final Extent gridExtent = this.preloadExtent;
		final double resolution = this.getMap().getResolutions().get(zoomLevel);
		final double refWidth = (double) this._tileWidth * resolution;
		final double refHeight = (double) this._tileHeight * resolution;
		// gridWidth and gridHeight hold the preload extent's minimum x and y, not sizes.
		final double gridWidth = gridExtent.getMinX();
		final double gridHeight = gridExtent.getMinY();
		final double gridMaxX = gridExtent.getMaxX();
		final double gridMaxY = gridExtent.getMaxY();
		// Counts tile widths from the max extent's left edge to the preload extent's left edge.
		// With minX -180, extent minX -100 and refWidth 40, the offset is 2. With _buffer 1,
		// gridXiter is 1, initialX is -140 and currentX is -(2-1)*256 = -256 pixels.
		final double gridXOffset = (gridWidth - refExtent.getMinX()) / refWidth;
		final double gridXiter = Math.floor(gridXOffset) - (double) _buffer;
		double initialX = refExtent.getMinX() + (gridXiter * refWidth);
		// refMaxY is the top of the bottom tile row. With minY -90 and refHeight 40, refMaxY is
		// -50. An extent maxY of 30 gives offset 2, then gridYiter 3 with _buffer 1. That makes
		// initialY 30, the bottom of the first row, and initialPixelY -256.
		final double refMaxY = refExtent.getMinY() + refHeight;
		final double gridYOffset = (gridMaxY - refMaxY) / refHeight;
		final double gridYiter = Math.ceil(gridYOffset) + (double) _buffer;
		final double initialY = refExtent.getMinY() + (gridYiter * refHeight);
		double currentX, currentY, currentYf, currentPixelY;

		// pixel offsets of the first tile relative to the preload extent's top-left corner
		currentX = -(gridXOffset - gridXiter) * _tileWidth;
		final int initialPixelY = (int) (-(gridYiter - gridYOffset) * _tileHeight);

		int columnIter = 0;
		int rowIter;

		// Saving recorded tiles into a helping List<ArrayList<Tile>>
		if (this._preloadTileMatrix.size() > 0)
		{
			this._preloadTileMatrix.clear();
		}

		for (int col = 0, colLen = this.getNumTileMatrixColumns(); col < colLen; col++)
		{
			this._preloadTileMatrix.add(new ArrayList<Tile>());

			for (int lin = 0, linLen = this.getNumTileMatrixRows(); lin < linLen; lin++)
			{
				Tile currentTile = new Tile(null);
				// Requires getTile to return WMSTile instances, or the cast fails.
				currentTile.copyWMSTile((WMSTile) this.getTile(lin, col));

				this._preloadTileMatrix.get(col).add(currentTile);
			}
		}

		while (true)
		{
			ArrayList<Tile> line;
			// Takes column columnIter out, or makes an empty one past the end, and reinserts it at
			// the same index so the columns keep their order.
			if (columnIter < this._preloadTileMatrix.size())
			{
				line = this._preloadTileMatrix.remove(columnIter);

				if (line == null)
				{
					line = new ArrayList<Tile>();
				}
			}
			else
			{
				line = new ArrayList<Tile>();
			}
			this._preloadTileMatrix.add(columnIter, line); // creating new places if needed

			rowIter = 0;
			currentY = initialY;
			currentPixelY = initialPixelY;

			while (true)
			{
				currentYf = currentY + refHeight;
				final Extent e = new Extent(initialX, currentY, initialX + refWidth, currentYf, this.getProjection());
				final Pixel p = new Pixel((int) currentX, (int) currentPixelY);

				// Fills a missing slot before getPreloadTile reads it.
				if (rowIter >= line.size() || line.get(rowIter) == null)
				{
					addPreloadTile(columnIter, rowIter);
				}
				Tile t = getPreloadTile(columnIter, rowIter);
				t.clear();
				t.moveTo(e, p);

				// Rows run downward: y falls by one tile height in map units while the pixel y
				// rises by _tileHeight.
				currentY -= refHeight;
				currentPixelY += (double) _tileHeight;

				// Continues while the next row's bottom is still within _buffer rows below the
				// extent's minimum y, or while fewer than minLinesNum rows exist. Neither test
				// depends on the column, so every column gets the same row count.
				if (currentY >= gridHeight - (double) _buffer * refHeight || rowIter + 1 < minLinesNum)
				{
					rowIter++;
				}
				else
				{
					break;
				}
			}

			initialX += refWidth;
			currentX += _tileWidth;

			// Continues while the next column's left edge is within _buffer columns past the
			// extent's maximum x, or while fewer than minCrossNum columns exist.
			if (initialX <= gridMaxX + (double) _buffer * refWidth || columnIter + 1 < minCrossNum)
			{
				columnIter++;
			}
			else
			{
				break;
			}
		}

		// Passes counts, which are the last column and row indices plus one.
		this.removePreloadExcessTiles(columnIter + 1, rowIter + 1);

		// pass each preloaded tile's position on to the matching tile of the current tile matrix
		for (int col = 0, colLen = this.getNumTileMatrixColumns(); col < colLen; col++)
		{
			for (int lin = 0, linLen = this.getNumTileMatrixRows(); lin < linLen; lin++)
			{
				this._tileMatrix.get(col).get(lin).preloadTile(
						this.getPreloadTile(col, lin).getExtent(), this.getPreloadTile(col, lin).getWidth(),
						this.getPreloadTile(col, lin).getHeight(), this.getPreloadTile(col, lin).getPixel());
			}
		}
	}

	@Override
	public void setMap(Map map)
	{
		// applySelectedTileSet pushes resolutions onto the new map before tile sources are built,
		// because _createTileMatrixSetInfo reads the map's zoom levels and resolutions.
		super.setMap(map);
		this.applySelectedTileSet();
		this._initRequesterType(this._requesterType);
	}

	public void setPath(String path)
	{
		// Read only when a WMTS asset or storage provider is built, so a change applies the next
		// time tile sources are built.
		_path = path;
	}
	
	public void setSelectedTileSet(int selectedTileSet)
	{
		// An out-of-range index is ignored and keeps the previous selection. A valid index is
		// applied at once, even if it is already selected.
		if (selectedTileSet >= 0 && selectedTileSet < _tileSetList.size())
		{
			_selectedTileSet = selectedTileSet;
			applySelectedTileSet();
		}
	}

	public void setTileMatrixSetInfoCRS(String crs)
	{
		// Defaults to "EPSG:4326" and is passed only into the tile matrix set description, not
		// into the layer's projection.
		this._tileMatrixSetInfoCRS = crs;
	}

	public void setTileMatrixSetInfoIdentifier(String identifier)
	{
		this._tileMatrixSetInfoIdentifier = identifier;
	}

	public void setTileMatrixSetInfoStyle(String style)
	{
		// Defaults to "default" and goes into the tile matrix set description.
		this._tileMatrixSetInfoStyle = style;
	}

	public void setTileMatrixSetInfoTitle(String title)
	{
		// Null unless set, and passed as is into the tile matrix set description.
		this._tileMatrixSetInfoTitle = title;
	}
}
