/*
 * Holds the geometry and state of one map tile: its size, top-left pixel, the extent it covers,
 * resolution, grid row and column, and a drawing offset. The base draw methods only record the
 * offset they are given, and getX and getY add that offset to the pixel position. The blocked flag
 * decides whether draw may update the offset. Changing the extent through moveTo or setExtent
 * clears the loaded flag, so the tile has to be loaded again. copyWMSTile and the four
 * constructors set up or reset all of this state together.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.tile.WMSTile;

public class Tile implements ActionListener {

    /**
     * Map area this tile covers; replacing it through setExtent or moveTo also sets _isLoaded back
     * to false.
     */
    protected Extent _extent;
    protected int _tileWidth = 256;
    protected int _tileHeight = 256;
    /**
     * Top-left position in pixels; getX and getY add _dispX and _dispY to it.
     */
    protected Pixel _pixel = new Pixel(0, 0);
    protected boolean _isLoaded = false;
    /**
     * Offset recorded by the last draw call made while unblocked; setPixel resets both values to
     * zero.
     */
    protected int _dispX = 0;
    protected int _dispY = 0;
    /**
     * While true, both draw methods leave _dispX and _dispY untouched.
     */
    protected boolean _drawingBlocked = false;
    protected boolean _visibility = true;
    protected double _resolution = 0;
    protected EventsManager _events = new EventsManager();
    protected Layer _layer;
    /**
     * Grid position, -1 until setPosition or the index setters assign one; every constructor
     * starts both at -1.
     */
    protected int rowIndex = -1;
    protected int colIndex = -1;

    public boolean actionPerformed(Event e) {
        return false;
    }

    public void block() {
        _drawingBlocked = true;
    }

    public void clear() {
        this._isLoaded = false;
    }

    /**
     * Takes the grid position, resolution, offset, size, layer and extent of the given tile,
     * sharing its Pixel and Extent objects rather than copying them. It then marks this tile
     * unloaded, blocked and hidden, so draw records no offset until unblock is called.
     */
    public void copyWMSTile(WMSTile wmsTile) {
        this.rowIndex = wmsTile.rowIndex;
        this.colIndex = wmsTile.colIndex;
        this._resolution = wmsTile._resolution;
        this._dispX = wmsTile._dispX;
        this._dispY = wmsTile._dispY;
        this._pixel = wmsTile._pixel;
        this._tileWidth = wmsTile._tileWidth;
        this._tileHeight = wmsTile._tileHeight;
        this._layer = wmsTile._layer;
        this._extent = wmsTile._extent;

        this._isLoaded = false;
        this._drawingBlocked = true;
        this._visibility = false;
    }

    /**
     * Destroys the events manager and drops the pixel, extent and layer references; getX and getY
     * dereference the pixel, so neither can be called afterwards.
     */
    public void destroyTile() {
        if (_events != null)
            _events.destroy();

        _events = null;
        _pixel = null;
        _extent = null;
        _layer = null;
    }

    /**
     * Only records where the tile was drawn: with pixel (256, 0), draw(canvas, 10, -5) makes getX
     * return 266 and getY return -5; the canvas is not used here.
     */
    public void draw(Canvas canvas, int x, int y) {

        if (!_drawingBlocked) {
            this._dispX = x;
            this._dispY = y;
        }
    }

    /**
     * Same offset bookkeeping as the other draw; the matrix is not used here.
     */
    public void draw(Canvas canvas, int x, int y, Matrix matrix) {

        if (!_drawingBlocked) {
            this._dispX = x;
            this._dispY = y;
        }

    }

    public int getColIndex() {
        return colIndex;
    }

    public EventsManager getEvents() {
        return _events;
    }

    public Extent getExtent() {
        return _extent;
    }

    public int getHeight() {
        return _tileHeight;
    }

    public Layer getLayer() {
        return _layer;
    }

    public Pixel getPixel() {
        return _pixel;
    }

    public double getResolution() {
        return _resolution;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getWidth() {
        return _tileWidth;
    }

    public int getX() {
        return this.getPixel().getX() + _dispX;
    }

    public int getY() {
        return this.getPixel().getY() + _dispY;
    }

    public void hide() {
        _visibility = false;
    }

    public boolean isLoaded() {
        return this._isLoaded;
    }

    /**
     * Repositions the tile for a new area; setPixel clears the drawing offset, and the tile must
     * be loaded again.
     */
    public void moveTo(Extent newExtent, Pixel newPixel) {
        this._extent = newExtent;
        this.setPixel(newPixel);
        this._isLoaded = false;
    }

    public void preloadTile(Extent extent, int row, int col, Pixel pixel) {

    }

    public void setColIndex(int index) {
        this.colIndex = index;
    }

    public void setExtent(Extent extent) {
        this._extent = extent;
        this._isLoaded = false;
    }

    public void setHeight(int height) {
        this._tileHeight = height;
    }

    /**
     * Always leaves the blocked flag false afterwards, even if block was called earlier. Zeroing
     * the offset keeps the old displacement from being applied at the new position.
     */
    public void setPixel(Pixel pixel) {
        this._drawingBlocked = true;
        this._pixel = pixel;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
    }

    public void setPosition(int col, int row) {
        this.rowIndex = row;
        this.colIndex = col;
    }

    public void setResolution(double resolution) {
        this._resolution = resolution;
    }

    public void setRowIndex(int index) {
        this.rowIndex = index;
    }

    public void setSize(int width, int height) {
        this._tileWidth = width;
        this._tileHeight = height;
    }

    public void setWidth(int width) {
        this._tileWidth = width;
    }

    public void show() {
        this._visibility = true;
    }

    public void unblock() {
        this._drawingBlocked = false;
    }

    /**
     * Copies the current resolution from the layer's map; with no layer or no map the previous
     * value stays, which is 0 after construction.
     */
    public void update() {
        if (_layer != null && _layer.getMap() != null)
            this._resolution = _layer.getMap().getResolution();
    }

    /**
     * The four constructors differ only in whether the size defaults to 256 by 256 and the pixel
     * to (0, 0). Each starts unloaded, unblocked, visible, with resolution 0 and no grid position.
     */
    public Tile(int width, int height, Pixel pixel, Layer layer) {

        this._tileWidth = width;
        this._tileHeight = height;
        this._pixel = pixel;
        this._layer = layer;

        this._isLoaded = false;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
        this._visibility = true;
        this._resolution = 0;
        this._events = new EventsManager();

        this.rowIndex = -1;
        this.colIndex = -1;
    }

    public Tile(int width, int height, Layer layer) {

        this._tileWidth = width;
        this._tileHeight = height;
        this._layer = layer;

        this._pixel = new Pixel(0, 0);
        this._isLoaded = false;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
        this._visibility = true;
        this._resolution = 0;
        this._events = new EventsManager();

        this.rowIndex = -1;
        this.colIndex = -1;
    }

    public Tile(Pixel pixel, Layer layer) {

        this._tileWidth = 256;
        this._tileHeight = 256;
        this._pixel = pixel;
        this._layer = layer;

        this._isLoaded = false;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
        this._visibility = true;
        this._resolution = 0;
        this._events = new EventsManager();

        this.rowIndex = -1;
        this.colIndex = -1;
    }

    public Tile(Layer layer) {

        this._tileWidth = 256;
        this._tileHeight = 256;
        this._layer = layer;

        this._pixel = new Pixel(0, 0);
        this._isLoaded = false;
        this._dispX = 0;
        this._dispY = 0;
        this._drawingBlocked = false;
        this._visibility = true;
        this._resolution = 0;
        this._events = new EventsManager();

        this.rowIndex = -1;
        this.colIndex = -1;
    }
}
