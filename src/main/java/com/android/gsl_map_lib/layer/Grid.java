/*
 * Keeps a map layer as a matrix of tiles, where the outer list holds columns from left to right
 * and each inner list holds that column's tiles from top to bottom. refresh picks one of three
 * paths. initSingleTile covers the whole map view with one tile. initTileMatrix rebuilds the grid
 * from the map's extent and resolution. moveGriddedTiles pans the existing tiles by pixels and
 * recycles whole columns or rows from one edge to the other through shiftColumn and shiftRow. Both
 * gridded paths end in spiralTileLoad, which updates the tiles. draw paints the base layer and
 * then every non-null tile, and a separate preload matrix is managed alongside.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

import java.util.ArrayList;

public class Grid extends Layer {
    /**
     * Indexed as [column][row]. getNumTileMatrixRows and getTile read the row count from column 0
     * only, so every column is kept at the same length.
     */
    protected ArrayList<ArrayList<Tile>> _tileMatrix = new ArrayList<>();
    /**
     * isSingleTile also returns true when there is no max extent, because initTileMatrix measures
     * tile offsets from that extent.
     */
    protected boolean _isSingleTile = true;
    protected int _tileWidth = 256;
    protected int _tileHeight = 256;
    /**
     * Extra tiles kept beyond the visible area. initTileMatrix adds (buffer + 1) * 2 tiles per
     * axis, and moveGriddedTiles keeps the top-left tile between -buffer and -(buffer - 1) tile
     * sizes.
     */
    protected int _buffer = 1;

    protected Pixel intitialResizePosition = null;
    protected ArrayList<ArrayList<Tile>> _preloadTileMatrix = new ArrayList<>();
    protected Extent preloadExtent = null;
    protected Integer preloadZoomLevel = null;
    /**
     * When true, initTileMatrix, shiftColumn and shiftRow call clear on a tile before moving it to
     * a new place.
     */
    protected boolean clearOnRefresh = true;

    public Grid(String name) {
        super(name);
    }

    public Grid(String name, boolean singleTile) {
        super(name);
        _isSingleTile = singleTile;
    }

    public Grid(boolean singleTile) {
        super();
        _isSingleTile = singleTile;
    }

    /**
     * moveGriddedTiles calls this before its shift loop and _unblockTiles after it, so every tile
     * is blocked for the whole shift.
     */
    protected void _blockTiles() {
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            int rows = col.size();
            for (int j = 0; j < rows; j++) {
                col.get(j).block();
            }
        }
    }

    protected void _unblockTiles() {
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            int rows = col.size();
            for (int j = 0; j < rows; j++) {
                col.get(j).unblock();
            }
        }
    }

    // method to add additional preload tiles
    public void addPreloadTile(int colIndex, int rowIndex) {
        // ArrayList.add(index, ...) throws IndexOutOfBoundsException when colIndex is greater than
        // the current column count (or rowIndex greater than the column's size), so columns and
        // rows must be added in increasing order.
        if (colIndex >= _preloadTileMatrix.size() || _preloadTileMatrix.get(colIndex) == null) {
            _preloadTileMatrix.add(colIndex, new ArrayList<Tile>());
        }
        if (rowIndex >= _preloadTileMatrix.get(colIndex).size() || _preloadTileMatrix.get(colIndex).get(rowIndex) == null) {
            Tile tile = this.createPreloadTile(this.getTileWidth(), this.getTileHeight(), new Pixel(0, 0));
            tile.setPosition(colIndex, rowIndex);
            _preloadTileMatrix.get(colIndex).add(rowIndex, tile);
        }
    }

    /**
     * Same insertion rule as addPreloadTile. The tile also gets its column and row index here.
     * initTileMatrix calls this with j equal to the column's size, so the new tile is appended.
     */
    public void addTile(int colIndex, int rowIndex) {
        if (colIndex >= _tileMatrix.size() || _tileMatrix.get(colIndex) == null) {
            _tileMatrix.add(colIndex, new ArrayList<Tile>());
        }
        if (rowIndex >= _tileMatrix.get(colIndex).size() || _tileMatrix.get(colIndex).get(rowIndex) == null) {
            Tile tile = this.createTile(this.getTileWidth(), this.getTileHeight(), new Pixel(0, 0));
            tile.setPosition(colIndex, rowIndex);
            tile.setColIndex(colIndex);
            tile.setRowIndex(rowIndex);
            _tileMatrix.get(colIndex).add(rowIndex, tile);
        }
    }

    @Override
    public void changeProjection(String projection) {
        // The tiles' extents were computed in the old projection, so the layer is refreshed after
        // the base class switches.
        super.changeProjection(projection);
        this.refresh();
    }

    public void clearPreloadTileMatrix() {
        // Zoom level -1 with a null extent marks that no preload area is set.
        preloadZoomLevel = -1;
        preloadExtent = null;
        _preloadTileMatrix.clear();
    }

    public Tile createPreloadTile(int width, int height, Pixel pixel) {
        Tile tile = new Tile(width, height, pixel, this);
        return tile;
    }

    public Tile createTile(int width, int height, Pixel pixel) {
        Tile tile = new Tile(width, height, pixel, this);
        return tile;
    }

    /**
     * Adds (x, y) to every tile's pixel. Tiles are read through getTile, so each access is
     * bounds-checked against column 0's row count.
     */
    public void displaceTiles(int x, int y) {
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            int rows = _tileMatrix.get(i).size();
            for (int j = 0; j < rows; j++) {
                Pixel tilePixel = getTile(i, j).getPixel();
                getTile(i, j).setPixel(new Pixel(tilePixel.getX() + x, tilePixel.getY() + y));
            }
        }
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        // The base layer draws first and the tiles go on top, column by column, with the same (x,
        // y) offset passed to each tile.
        super.draw(canvas, x, y);

        if (_visibility && inRange && _tileMatrix != null) {
            for (int q = 0; q < _tileMatrix.size(); q++) {
                ArrayList tiles = _tileMatrix.get(q);
                if (tiles != null) {
                    for (int i = 0; i < tiles.size(); i++) {
                        Tile tile = (Tile) tiles.get(i);
                        if (tile != null) {
                            tile.draw(canvas, x, y);
                        }
                    }
                }
            }
        }
    }

    public int getBuffer() {
        return _buffer;
    }

    public boolean getClearOnRefresh() {
        return clearOnRefresh;
    }

    /**
     * One tile's width in map units is found by converting pixels (0,0) and (tileWidth,0) to
     * coordinates. The max extent's height is divided by it, truncated by the int cast, and a
     * buffer is added on each side. Example: 10000 units / 500 per tile + 1 * 2 = 22.
     */
    public int getMaxExtentTileColumns() {
        int numOfColumns = 0;

        if (_maxExtent != null) {
            // find first column bounds
            Coordinates coordsLT = this.getMap().getCoordFromPixel(new Pixel(0, 0), false);
            Coordinates coordsTR = this.getMap().getCoordFromPixel(new Pixel(_tileWidth, 0), false);
            numOfColumns = (int) (_maxExtent.getHeight() / (coordsTR.getX() - coordsLT.getX())) + _buffer * 2;
        }

        return numOfColumns;
    }

    /**
     * Pixel Y grows downward, so the top-left Y minus the Y one tile lower gives a positive tile
     * height in map units. Example: extent height 9000, tile 450 units, buffer 2 gives 20 + 4 =
     * 24.
     */
    public int getMaxExtentTileRows() {
        int numOfColumns = 0;

        if (_maxExtent != null) {
            // find first row bounds
            Coordinates coordsLT = this.getMap().getCoordFromPixel(new Pixel(0, 0), false);
            Coordinates coordsBT = this.getMap().getCoordFromPixel(new Pixel(0, _tileHeight), false);
            numOfColumns = (int) (_maxExtent.getHeight() / (coordsLT.getY() - coordsBT.getY())) + _buffer * 2;
        }

        return numOfColumns;
    }

    public int getNumTileMatrixColumns() {
        return _tileMatrix.size();
    }

    public int getNumTileMatrixRows() {
        return _tileMatrix.size() == 0 ? 0 : _tileMatrix.get(0).size();
    }

    /**
     * The bounds are checked against the main matrix's size. Any exception from the preload lists,
     * such as a missing column, is swallowed, and null is returned.
     */
    public Tile getPreloadTile(int column, int row) {
        Tile tile = null;

        try {
            if (column >= 0 && column < this.getNumTileMatrixColumns() && row >= 0 && row < this.getNumTileMatrixRows()) {
                tile = _preloadTileMatrix.get(column).get(row);
            }
        } catch (Exception e) {
        }

        return tile;
    }

    /**
     * Returns null instead of throwing for negative or out-of-range indices. Any exception from
     * the lists is swallowed, and null is returned.
     */
    public Tile getTile(int column, int row) {
        Tile tile = null;

        try {
            if (column >= 0 && column < this.getNumTileMatrixColumns() && row >= 0 && row < this.getNumTileMatrixRows()) {
                tile = _tileMatrix.get(column).get(row);
            }
        } catch (Exception e) {
        }

        return tile;
    }

    public int getTileHeight() {
        return _tileHeight;
    }

    public int getTileWidth() {
        return _tileWidth;
    }

    /**
     * Builds the union of the grid from the top-left tile's minX/maxY and the bottom-right tile's
     * minY/maxX, in the top-left tile's projection. On an empty matrix getTile returns null, the
     * resulting exception is caught, and null is returned.
     */
    public Extent getTilesExtent() {
        try {
            Tile topTile = getTile(0, 0);
            Tile bottomTile = getTile(this.getNumTileMatrixColumns() - 1, this.getNumTileMatrixRows() - 1);
            Extent topExtent = topTile.getExtent();
            Extent bottomExtent = bottomTile.getExtent();
            return new Extent(topExtent.getMinX(), bottomExtent.getMinY(), bottomExtent.getMaxX(), topExtent.getMaxY(), topExtent.getProjection());
        } catch (Exception e) { }

        return null;
    }

    /**
     * Same union up to the given tile, but with no catch, so an out-of-range column or row makes
     * getTile return null and throws NullPointerException.
     */
    public Extent getTilesExtent(int column, int row) {
        Tile topTile = getTile(0, 0);
        Tile bottomTile = getTile(column, row);
        Extent topExtent = topTile.getExtent();
        Extent bottomExtent = bottomTile.getExtent();
        return new Extent(topExtent.getMinX(), bottomExtent.getMinY(), bottomExtent.getMaxX(), topExtent.getMaxY(), topExtent.getProjection());
    }

    public void initPreloadTileMatrix(Extent extent, int zoom) {

    }

    // single tile methods
    public void initSingleTile() {
        // The single tile is as large as the map view in pixels and covers the layer extent from
        // pixel (0,0). The matrix is emptied first, so addTile(0,0) creates a fresh tile instead
        // of reusing one.
        this.setExtent(this.getMap().getExtent());
        this.setTileWidth(this.getMap().getWidth());
        this.setTileHeight(this.getMap().getHeight());

        if (_tileMatrix != null) {
            for (int i = 0; i < _tileMatrix.size(); i++) {
                if (_tileMatrix.get(i) != null) {
                    _tileMatrix.get(i).clear();
                }
            }
            _tileMatrix.clear();
        }

        addTile(0, 0);

        Tile tile = getTile(0, 0);
        tile.moveTo(this.getExtent(), new Pixel(0, 0));

        // Fired after the tile is placed but before update, so listeners run before the tile's
        // content is refreshed.
        Event event = new Event("beforeupdatingtiles");
        _events.trigger(event);

        tile.update();
    }

    /**
     * Rebuilds the grid so that it is snapped to tile boundaries measured from the max extent's
     * lower-left corner, reusing existing tile objects where they exist. Requires a non-null
     * _maxExtent, which refresh guarantees by calling this only when isSingleTile is false.
     */
    public void initTileMatrix() {
        int numTilesToLoadZ;
        int numTilesToLoadX;

        this.setExtent(this.getMap().getExtent());

        Event event = new Event("beforetilematrixload");
        _events.trigger(event);

        // Minimum tiles per axis: the view size in tiles plus buffer + 1 on each side. Example: a
        // 768-pixel-high map, 256-pixel tiles and buffer 1 give 3 + 4 = 7 rows.
        numTilesToLoadZ = (int)Math.ceil(this.getMap().getHeight() / _tileHeight) + ((_buffer + 1) * 2);
        numTilesToLoadX = (int)Math.ceil(this.getMap().getWidth() / _tileWidth) + ((_buffer + 1) * 2);

        Extent mapMaxExtent = _maxExtent;
        Extent mapExtent = this.getExtent();
        Pixel tilePixel;
        double resolution = this.getMap().getResolution();
        double tileMapWidth = _tileWidth * resolution;
        double tileMapHeight = _tileHeight * resolution;
        Extent posExtent;
        // tileOffsetX is how many tile widths the view's left edge lies right of the max extent's
        // left edge. col floors it and backs off by the buffer, and tileOffsetPixelX is the
        // negative pixel X of that first column. Example: offset 1300 units, 500 units per tile,
        // 256 px, buffer 1 gives 2.6, col 1, pixel -409.6, and map X 500.
        double maxExtentDiffX = mapExtent.getMinX() - mapMaxExtent.getMinX();
        double tileOffsetX = maxExtentDiffX / tileMapWidth;
        double col = Math.floor(tileOffsetX) - _buffer;
        double tileOffsetPixelX = -(tileOffsetX - col) * _tileWidth;
        double tileOffsetX2 = mapMaxExtent.getMinX() + col * tileMapWidth;
        // Rows count from one tile above the max extent's minY. Example: minY 0, view maxY 2200,
        // tile 500 units, 256 px, buffer 1 gives tileOffsetY 3.4, row 5, pixel Y -409.6, and the
        // first row spans map Y 2500 to 3000.
        double minMaxDiffY = mapMaxExtent.getMinY() + tileMapHeight;
        double maxExtentDiffY = mapExtent.getMaxY() - minMaxDiffY;
        double tileOffsetY = maxExtentDiffY / tileMapHeight;
        double row = Math.ceil(tileOffsetY) + _buffer;
        double tileOffsetPixelY = -(row - tileOffsetY) * _tileHeight;
        double tileOffsetY2 = mapMaxExtent.getMinY() + row * tileMapHeight;
        int tileOffsetPixelY_int = (int)tileOffsetPixelY;
        double currentPosX = tileOffsetX2;

        int i = 0;
        while (true) {
            // The column at i is taken out and put back at the same index, so a null entry is
            // replaced by a new list while an existing column keeps its tiles for reuse.
            ArrayList currentColTiles = (i < _tileMatrix.size()) ? _tileMatrix.remove(i) : null;

            if (currentColTiles == null)
                currentColTiles = new ArrayList<Tile>();

            _tileMatrix.add(i, currentColTiles);
            double currentPosY = tileOffsetY2;
            // every column starts again at the top pixel offset
            int currentPixelY = tileOffsetPixelY_int;

            int j = 0;
            while (true) {
                posExtent = new Extent(currentPosX, currentPosY, currentPosX + tileMapWidth, currentPosY + tileMapHeight, this.getProjection());
                tilePixel = new Pixel((int)tileOffsetPixelX, currentPixelY);

                Tile currentTile = null;
                if (j < currentColTiles.size())
                    currentTile = (Tile)currentColTiles.get(j);

                // Tiles missing from the reused column are created here. Tiles that already exist
                // are kept and only moved.
                if (currentTile == null)
                    this.addTile(i, j);

                currentTile = this.getTile(i, j);
                // Reused tiles may carry indices from the previous layout, so both indices are set
                // again.
                currentTile.setColIndex(i);
                currentTile.setRowIndex(j);

                if (this.getClearOnRefresh())
                    currentTile.clear();

                currentTile.moveTo(posExtent, tilePixel);

                // One row down means lower map Y but higher pixel Y.
                currentPosY -= tileMapHeight;
                currentPixelY += _tileHeight;
                j++;

                // stop once the column covers the extent plus buffer and holds enough tiles
                if (currentPosY < (mapExtent.getMinY() - _buffer * tileMapHeight) && j >= numTilesToLoadZ)
                    break;
            }

            tileOffsetPixelX += _tileWidth;
            currentPosX += tileMapWidth;
            i++;

            // Columns stop when they pass the view's right edge plus the buffer and the minimum
            // count is reached. removeExcessTiles then trims columns and rows left over from a
            // larger earlier grid, using the final i and the last column's j.
            if (currentPosX > mapExtent.getMaxX() + (_buffer * tileMapWidth) && i >= numTilesToLoadX) {
                this.removeExcessTiles(i, j);

                this.spiralTileLoad();

                break;
            }
        }
    }

    @Override
    public boolean isLoaded() {
        // True only when every tile reports loaded, and also true for an empty matrix.
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            int rows = col.size();
            for (int j = 0; j < rows; j++) {
                if (!col.get(j).isLoaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSingleTile() {
        return (_isSingleTile || _maxExtent == null);
    }

    /**
     * The tiles move by the pixel difference between the old layer extent's top-left corner and
     * the new extent's top-left corner, both measured with the map's current transform. The layer
     * extent is updated only after that, because the old extent is needed for the measurement.
     */
    public void moveGriddedTiles(Extent extent) {

        int bufferMultiple;
        Extent mapExtent = this.getExtent();
        Pixel mapExtentTopLeft = this.getMap().getPixelFromCoord(new Coordinates(mapExtent.getMinX(), mapExtent.getMaxY(), mapExtent.getProjection()));
        Pixel extentTopLeft   = this.getMap().getPixelFromCoord(new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection()));

        this.displaceTiles(mapExtentTopLeft.getX() - extentTopLeft.getX(),
                mapExtentTopLeft.getY() - extentTopLeft.getY());

        this.setExtent(this.getMap().getExtent());

        bufferMultiple = _buffer;
        // Forces at least 1, so that even with buffer 0 the allowed range for the top-left tile is
        // one tile wide.
        if(bufferMultiple <= 0) {
            bufferMultiple = 1;
        }

        //shift tiles
        if(this.getTile(0,0) != null) {
            this._blockTiles();
            while(true){
                Tile currentTile = this.getTile(0,0);
                if (currentTile.getX() > (-_tileWidth * (bufferMultiple - 1))) {
                    this.shiftColumn(true);
                } else if (currentTile.getX() < (-_tileWidth * bufferMultiple)) {
                    this.shiftColumn(false);
                } else if (currentTile.getY() > (-_tileHeight * (bufferMultiple - 1))) {
                    this.shiftRow(true);
                } else if (currentTile.getY() < (-_tileHeight * bufferMultiple)) {
                    this.shiftRow(false);
                } else {
                   this.spiralTileLoad();
                    break;
                }
            }
            _unblockTiles();
        }
    }

    @Override
    public void onBeforeRemove() {
        // Every tile is cleared before the base class handles the removal.
        int cols = this._tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            int rows = col.size();
            for (int j = 0; j < rows; j++) {
                col.get(j).clear();
            }
        }

        super.onBeforeRemove();
    }

    @Override
    public void refresh() {
        // Nothing happens without a map and a map extent. The || chain short-circuits on an empty
        // matrix before getTile(0,0) is read, so the zoom comparison only runs when that tile
        // exists, and the else-if branch only reaches getTilesExtent with a non-empty grid.
        if (this.getMap() != null && this.getMap().getExtent() != null) {
            if (this.isSingleTile()) {
                this.initSingleTile();
            } else {

                int numColumns = this.getNumTileMatrixColumns();
                int numRows = this.getNumTileMatrixRows();

                if (this.getLoadAlwaysAllTiles()
                        || numColumns == 0
                        || numRows == 0
                        || (numColumns > 0
                        && numRows > 0
                        && this.getMap().getZoomForExtent(this.getMap().getExtent()) != this.getMap().getZoomForExtent(this.getTile(0,0).getExtent(), this.getTile(0,0).getWidth(), this.getTile(0,0).getHeight()))) {

                    this.initTileMatrix();
                } else if (!this.getMap().getExtent().intersects(this.getTilesExtent())
                        || this.getMap().getZoomChanged()
                        || this.getMap().getReloadLayers()) {
                    this.initTileMatrix();
                } else {
                    this.moveGriddedTiles(this.getMap().getExtent());
                }
            }
        }
    }

    /**
     * Trailing columns beyond numColumns are removed with destroyTile called on each tile, and
     * then every remaining column is trimmed from the bottom to numRows, destroying the tiles it
     * drops.
     */
    public void removeExcessTiles(int numColumns, int numRows) {

        // remove excess columns
        while (_tileMatrix.size() > numColumns) {
            ArrayList<Tile> col = _tileMatrix.remove(_tileMatrix.size() - 1);
            int tiles = col.size();

            for (int i = 0; i < tiles; i++) {
                Tile tile = col.get(0);
                tile.destroyTile();
                col.remove(0);
            }
        }

        // remove excess rows
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            while (col.size() > numRows) {
                Tile tile = col.get(col.size() - 1);
                tile.destroyTile();
                col.remove(col.size() - 1);
            }
        }
    }

    /**
     * Same trimming as removeExcessTiles, but the tiles are only dropped from the lists and not
     * destroyed.
     */
    public void removePreloadExcessTiles(int numColumns, int numRows) {

        // remove excess columns
        while (_preloadTileMatrix.size() > numColumns) {
            ArrayList<Tile> col = _preloadTileMatrix.remove(_preloadTileMatrix.size() - 1);
            int tiles = col.size();

            for (int i = 0; i < tiles; i++) {
                col.remove(0);
            }
        }

        // remove excess rows
        int cols = _preloadTileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _preloadTileMatrix.get(i);
            while (col.size() > numRows) {
                col.remove(col.size() - 1);
            }
        }
    }

    public void removeTile(int col, int row) {
        ArrayList<Tile> column = _tileMatrix.get(col);
        column.remove(row);

        // An emptied column is removed, which shifts every later column down by one index.
        if (column.size() == 0) {
            _tileMatrix.remove(col);
        }
    }

    public void setBuffer(int buffer) {
        _buffer = buffer;
    }
    public void setClearOnRefresh(boolean value) {
        clearOnRefresh = value;
    }
    public void setTileHeight(int height) {
        _tileHeight = height;
    }
    public void setTileWidth(int width) {
        _tileWidth = width;
    }

    public void shiftColumn(boolean prepend) {
        // The model is the edge column next to which the recycled column lands. Its index is taken
        // before any removal, and the reference stays valid after the removal.
        int modelIColumnIndex = prepend ? 0 : _tileMatrix.size() - 1;
        ArrayList<Tile> modelColumn = _tileMatrix.get(modelIColumnIndex);
        int modelRows = modelColumn.size();
        double resolution, mapShiftAmount = 0;
        Tile modelTile;

        resolution = this.getMap().getResolution();
        // Example: resolution 2 and 256-pixel tiles move the extents by 512 map units, negative
        // when prepending.
        mapShiftAmount = resolution * (prepend ? -_tileWidth : _tileWidth);

        // take the last column when prepending, the first one when appending
        ArrayList<Tile> shiftColumn = prepend ? _tileMatrix.remove(_tileMatrix.size() - 1) : _tileMatrix.remove(0);

        // Iterates over the model column's rows, so the recycled column must have at least as many
        // tiles as the model.
        for (int q = 0; q < modelRows; q++) {
            modelTile = modelColumn.get(q);
            Extent modelTileExtent = modelTile.getExtent().clone();
            Pixel modelTilePixel = modelTile.getPixel().clone();

            modelTileExtent.setMinX(modelTileExtent.getMinX() + mapShiftAmount);
            modelTileExtent.setMaxX(modelTileExtent.getMaxX() + mapShiftAmount);
            modelTilePixel.setX(modelTilePixel.getX() + (prepend ? -_tileWidth : _tileWidth));

            if (this.getClearOnRefresh()) {
                // clear out the shifted tile if supposed to clear on refresh
                shiftColumn.get(q).clear();
            }

            // move the tile
            shiftColumn.get(q).moveTo(modelTileExtent, modelTilePixel);

            // After the removal, _tileMatrix.size() equals the index the column will have once
            // appended.
            shiftColumn.get(q).setColIndex(prepend ? 0 : _tileMatrix.size());
        }

        if (prepend) {
            // prepend shifted column
            _tileMatrix.add(0, shiftColumn);

            // iterate all columns starting from the second column(index = 1)
            for (int q = 1, s = _tileMatrix.size(); q < s; q++) {
                // iterated rows
                for (int i = 0, r = modelColumn.size(); i < r; i++) {
                    _tileMatrix.get(q).get(i).setColIndex(q);
                }
            }
        } else {
            // append shifted column
            _tileMatrix.add(shiftColumn);

            // iterate all columns until the second to last one since the last one was appended(index->length-1)
            for (int q = 0, s = _tileMatrix.size() - 1; q < s; q++) {
                // iterated rows
                for (int i = 0, r = modelColumn.size(); i < r; i++) {
                    _tileMatrix.get(q).get(i).setColIndex(q);

                }
            }
        }
    }

    /**
     * Recycles one tile per column: the bottom tile moves above the top when prepending, and the
     * top tile moves below the bottom when appending. Pixel Y and map Y move in opposite
     * directions. Example: prepend with 256-pixel tiles at resolution 2 gives pixel -256 and map
     * +512.
     */
    public void shiftRow(boolean prepend) {

        int mod = prepend ? -_tileHeight : _tileHeight;
        double mapShiftAmount = (-1 * mod) * this.getMap().getResolution();
        ArrayList<Tile> col;
        Tile modelTile;
        Tile shiftTile;
        int cols = _tileMatrix.size();

        for (int i = 0; i < cols; i++) {
            col = _tileMatrix.get(i);
            // Each column uses its own edge tile as the model, so columns keep their own X
            // extents.
            modelTile = col.get(prepend ? 0 : col.size() - 1);

            // move the position one row up or down
            Pixel modelTilePixel = modelTile.getPixel().clone();
            modelTilePixel.setY(modelTilePixel.getY() + (mod));

            // same move in map coordinate space
            Extent modelTileExtent = modelTile.getExtent().clone();
            modelTileExtent.setMinY(modelTileExtent.getMinY() + (mapShiftAmount));
            modelTileExtent.setMaxY(modelTileExtent.getMaxY() + (mapShiftAmount));

            // take the last tile (or the first one when appending) out of the column
            shiftTile = _tileMatrix.get(i).remove(prepend ? _tileMatrix.get(i).size() - 1 : 0);

            if (this.getClearOnRefresh())
                shiftTile.clear();

            shiftTile.moveTo(modelTileExtent, modelTilePixel);

            if (prepend) {
                // add shifted tile to front of the column, update row index
                _tileMatrix.get(i).add(0, shiftTile);

                // change row index
                shiftTile.setRowIndex(0);

                // All tiles below the new top tile shift down one row, so their row indices are
                // renumbered.
                for (int q = 1, r = _tileMatrix.get(i).size(); q < r; q++) {
                    _tileMatrix.get(i).get(q).setRowIndex(q);
                }
            } else {
                // append shifted tile to the end, update the index
                _tileMatrix.get(i).add(shiftTile);

                // update col so that the 0th index is top, n-1 index is bottom
                shiftTile.setRowIndex(_tileMatrix.get(i).size() - 1);

                // Update intitial row tiles (existing ones)
                for (int q = 0, r = _tileMatrix.get(i).size() - 1; q < r; q++) {
                    _tileMatrix.get(i).get(q).setRowIndex(q);
                }
            }
        }
    }

    /**
     * The walk starts just above tile (0,0), so the first move fails and the walk turns down into
     * column 0. It stops after four blocked turns in a row, meaning no unvisited neighbour is
     * left. Row bounds come from column 0's size.
     */
    public void spiralTileLoad()
    {
        // walks the matrix in a spiral from the outside in; each tile is put in front,
        // so the updates run from the centre outwards
        ArrayList<Tile> queue = new ArrayList<>();
        ArrayList<String> directions = new ArrayList<>();
        directions.add("right");
        directions.add("down");
        directions.add("left");
        directions.add("up");
        int directionIndex = directions.indexOf("right");

        // visited flags, one list per column
        ArrayList<ArrayList<Boolean>> visited = new ArrayList<>();
        // Visited flags have the same shape as the matrix, so they can be indexed [column][row].
        int cols = _tileMatrix.size();
        for (int i = 0; i < cols; i++) {
            ArrayList<Tile> col = _tileMatrix.get(i);
            ArrayList<Boolean> colVisited = new ArrayList<>();
            int rows = col.size();
            for (int j = 0; j < rows; j++) {
                colVisited.add(Boolean.FALSE);
            }
            visited.add(colVisited);
        }

        int row = -1;
        int column = 0;
        int turns = 0;
        while (turns < directions.size()) {
            String direction = directions.get(directionIndex);
            int nextColumn = column;
            int nextRow = row;
            if (direction.equals("right")) {
                nextColumn = column + 1;
            } else if (direction.equals("down")) {
                nextRow = row + 1;
            } else if (direction.equals("left")) {
                nextColumn = column - 1;
            } else if (direction.equals("up")) {
                nextRow = row - 1;
            }

            Tile tile = null;
            if (nextColumn < _tileMatrix.size() && nextColumn >= 0 && nextRow < _tileMatrix.get(0).size() && nextRow >= 0) {
                tile = getTile(nextColumn, nextRow);
            }

            // Out-of-range cells give a null tile and count as blocked.
            boolean isVisited = tile != null ? visited.get(nextColumn).get(nextRow) : false;
            if (tile != null && !isVisited) {
                queue.add(0, tile);
                visited.get(nextColumn).set(nextRow, Boolean.TRUE);
                turns = 0;
                column = nextColumn;
                row = nextRow;
                continue;
            }

            // blocked: turn clockwise
            directionIndex++;
            directionIndex %= 4;
            turns++;
        }

        // Each tile in the matrix is visited once, so each gets exactly one update call.
        int queued = queue.size();
        for (int i = 0; i < queued; i++) {
            queue.get(i).update();
        }
    }
}
