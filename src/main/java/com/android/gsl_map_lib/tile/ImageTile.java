/*
 * Wraps one bitmap as a map tile. setGraphicObject stores the bitmap in a GraphicObject placed at
 * the tile's pixel and records scale factors that stretch it to the tile's width and height. It
 * then marks the tile loaded and can fire "tileloaded" on the tile and on its map. Both draw
 * overloads build a fresh Matrix from those factors, the graphic's pixel and the caller's offset,
 * so setSize and setPixel keep scaleX, scaleY and the graphic's position in step with the tile.
 * show, hide and clear pass visibility and clearing on to the wrapped graphic.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;

public class ImageTile extends Tile {

    /**
     * Null until the first non-null bitmap arrives, and set back to null when a null bitmap is
     * passed.
     */
    protected GraphicObject _graphicObject = null;

    /**
     * Ratio of tile size to bitmap size; while either is null the bitmap is drawn at its own size.
     * Example: a 512x512 bitmap on a 256x256 tile gives 0.5 on each axis.
     */
    protected Float scaleX = null;
    protected Float scaleY = null;

    public ImageTile(int tileWidth, int tileHeight, Layer layer) {
        super(tileWidth, tileHeight, layer);
    }

    public ImageTile(int tileWidth, int tileHeight, Pixel pixel, Layer layer) {
        super(tileWidth, tileHeight, pixel, layer);
    }

    public ImageTile(Layer layer) {
        // The layer is cast to WMS before it reaches the superclass constructor, so a layer of any
        // other type throws ClassCastException here.
        super((WMS) layer);
    }

    public ImageTile(Pixel pixel, Layer layer) {
        super(pixel, layer);
    }

    @Override
    public void clear() {
        super.clear();

        // Only the bitmap is cleared; the GraphicObject itself is kept so a later setGraphicObject
        // can reuse it.
        if (_graphicObject != null && _graphicObject.getGraphic() != null) {
            _graphicObject.clear(false);
        }
    }

    @Override
    public void draw(Canvas canvas, int translateX, int translateY) {
        super.draw(canvas, translateX, translateY);

        GraphicObject graphic = this.getGraphicObject();

        if (graphic != null) {
            Matrix matrix = new Matrix();
            matrix.reset();

            // Scaling goes in before the translation, so the offset stays in canvas pixels.
            // Example: scale 0.5, graphic pixel (100, 40) and translate (10, 0) shrink the bitmap
            // to half size with its corner at (110, 40).
            if (scaleX != null && scaleY != null) {
                matrix.postScale(scaleX, scaleY);
            }
            matrix.postTranslate(graphic.getPixel().getX() + translateX, graphic.getPixel().getY() + translateY);
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);

            graphic.draw(canvas, matrix, paint);
        }
    }

    @Override
    public void draw(Canvas canvas, int translateX, int translateY, Matrix matrix) {
        super.draw(canvas, translateX, translateY);

        GraphicObject gr = this.getGraphicObject();

        if (gr != null) {
            Matrix m = new Matrix();
            m.reset();

            if (scaleX != null && scaleY != null) {
                m.postScale(scaleX, scaleY);
            }

            // With a non-identity matrix, translateX and translateY are ignored and the graphic's
            // pixel position is mapped through the caller's matrix after scaling.
            if (matrix != null && !matrix.isIdentity()) {
                m.postTranslate(gr.getPixel().getX(), gr.getPixel().getY());
                m.postConcat(matrix);
            } else {
                m.postTranslate(gr.getPixel().getX() + translateX, gr.getPixel().getY() + translateY);
            }

            // Unlike the other overload, no Paint with dithering and anti-aliasing is passed here.
            gr.draw(canvas, m);
        }
    }

    public GraphicObject getGraphicObject() {
        return _graphicObject;
    }

    @Override
    public void hide() {
        super.hide();

        if (_graphicObject != null) {
            _graphicObject.setVisibility(false);
        }
    }

    public void setGraphicObject(Bitmap bitmap) {
        setGraphicObject(bitmap, true);
    }

    /**
     * Passing trigger false swaps the bitmap without firing any "tileloaded" event.
     */
    public void setGraphicObject(Bitmap bitmap, boolean trigger) {
        if (bitmap != null) {
            if (_graphicObject != null) {
                _graphicObject.setBitmap(bitmap, false);
                if (_pixel != null) {
                    _graphicObject.setPixel(_pixel);
                }
            } else {
                // A first bitmap needs _pixel to be non-null because its coordinates are read
                // directly; the reuse branch above tolerates a null pixel.
                _graphicObject = new GraphicObject(bitmap, _pixel.getX(), _pixel.getY());
            }
            scaleX = (float) getWidth() / _graphicObject.getGraphic().getWidth();
            scaleY = (float) getHeight() / _graphicObject.getGraphic().getHeight();

            _isLoaded = true;
            if (trigger) {
                getEvents().trigger(new Event("tileloaded", this));
                if (_layer != null && _layer.getMap() != null) {
                    _layer.getMap().getEvents().trigger(new Event("tileloaded", this));
                }
            }
            // The graphic takes the tile's current visibility, so a bitmap loaded into a hidden
            // tile stays hidden until show is called.
            _graphicObject.setVisibility(_visibility);
        } else {
            // A null bitmap releases the graphic; scaleX and scaleY keep their old values, but
            // draw skips them while the graphic is null.
            if (_graphicObject != null) {
                _graphicObject.clear(false);
                _graphicObject = null;
            }
        }
    }

    @Override
    public void setPixel(Pixel pixel) {
        super.setPixel(pixel);
        if (_graphicObject != null) {
            _graphicObject.setPixel(pixel);
        }
    }

    @Override
    public void setSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);

        // Scales are recomputed only when a bitmap exists; otherwise the next setGraphicObject
        // sets them from the new width and height.
        if (_graphicObject != null && _graphicObject.getGraphic() != null) {
            try {
                scaleX = (float) width / _graphicObject.getGraphic().getWidth();
                scaleY = (float) height / _graphicObject.getGraphic().getHeight();
            } catch (Exception e) {
                Log.e("[ImageTile]", "Error setting new tile size");
            }
        }
    }

    @Override
    public void show() {
        super.show();

        if (_graphicObject != null) {
            _graphicObject.setVisibility(true);
        }
    }

    @Override
    public void update() {
        super.update();
    }
}
