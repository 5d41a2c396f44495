package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.IntBuffer;

/**
 * A bitmap drawn at a pixel position. clear and the draw overloads that take a canvas and offsets
 * or a canvas, matrix and paint are synchronized on the instance.
 */
public class GraphicObject {
    protected Bitmap _bitmap;
    protected Pixel _pixel;
    protected boolean _visibility = true;
    protected boolean _drawing = false;
    protected boolean _clearing = false;

    public GraphicObject(Bitmap bitmap) {
        this._bitmap = bitmap;
        this._pixel = new Pixel();
    }

    public GraphicObject(Bitmap bitmap, int pX, int pY) {
        this._bitmap = bitmap;
        this._pixel = new Pixel(pX, pY);
    }

    /**
     * Clears the Bitmap, recycling it.
     */
    public void clear() {
        clear(true);
    }

    public synchronized void clear(boolean recycle) {
        // While _clearing is set, the offset and matrix draw overloads skip drawing.
        _clearing = true;
        if(_bitmap != null && !_bitmap.isRecycled()) {
            while (_drawing) { /* Wait until drawing finishes */ }
            // With recycle false, only the reference is dropped and the bitmap stays usable by
            // other holders.
            if (recycle) _bitmap.recycle();
            _bitmap = null;
        }
        _clearing = false;
    }

    /**
     * Copies the GraphicObject and all its attributes.
     */
    public GraphicObject copy() {
        Bitmap bitmap = null;
        // The copied bitmap is mutable. A null or recycled source gives a copy with a null bitmap.
        if(_bitmap != null && !_bitmap.isRecycled()) bitmap = _bitmap.copy(_bitmap.getConfig(), true);
        GraphicObject newGraficObj = new GraphicObject(bitmap, _pixel.getX(), _pixel.getY());
        newGraficObj.setVisibility(_visibility);
        return newGraficObj;
    }

    /**
     * Copies the Bitmap object. This copy is performed using pixel to pixel method, as a result, it
     * is slower.
     */
    public Bitmap copyBitmap() {
        int width = 0, height = 0;
        Bitmap bm = null;

        try {
            if(_bitmap != null && !_bitmap.isRecycled()) {
                width = _bitmap.getWidth();
                height = _bitmap.getHeight();

                bm = Bitmap.createBitmap(width, height, _bitmap.getConfig());

                // One int per pixel holds 4 bytes per pixel. For example, 256x256 gives 65536
                // ints, which is 262144 bytes, enough for an ARGB_8888 bitmap.
                IntBuffer pixelBuffer = IntBuffer.wrap(new int[width * height]);
                _bitmap.copyPixelsToBuffer(pixelBuffer);
                // Rewound so copyPixelsFromBuffer reads from the start of the buffer.
                pixelBuffer.rewind();
                bm.copyPixelsFromBuffer(pixelBuffer);
                pixelBuffer.clear();
            }
        }
        catch(OutOfMemoryError e) {
            // Any failure, including running out of memory, yields null instead of a partial copy.
            bm = null;
        }
        catch(Exception e) {
            bm = null;
        }

        return bm;
    }

    /**
     * Destroys the graphic object. Cleans the memory allocated by the Bitmap and Pixel objects.
     */
    public void destroy() {
        clear();
        _pixel = null;
    }

    /**
     * Draws the Bitmap into the canvas based on the received Pixel.
     *
     * @param canvas
     */
    public synchronized void draw(Canvas canvas) {
        _drawing = true;
        if(_visibility) {
            // This overload does not check _clearing.
            Bitmap bm = getGraphic();
            Pixel pixel = getPixel();

            if (bm != null && !bm.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bm) {
                        // The pixel must be non-null; after destroy it is null until setPixel is
                        // called.
                        canvas.drawBitmap(bm, (float) pixel.getX(), (float) pixel.getY(), null);
                    }
                }
            }
        }
        _drawing = false;
    }

    /**
     * Draws the Bitmap into the canvas based on the received pixel coordinate and its displacement.
     *
     * @param canvas
     * @param xDisplacement
     * @param yDisplacement
     */
    public synchronized void draw(Canvas canvas, int xDisplacement, int yDisplacement) {
        _drawing = true;
        if(_visibility && !_clearing) {
            Bitmap bm = getGraphic();
            Pixel pixel = getPixel();
            if (bm != null && !bm.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bm) {
                        canvas.drawBitmap(bm, (float) (pixel.getX() + xDisplacement), (float) (pixel.getY() + yDisplacement), null);
                    }
                }
            }
        }
        _drawing = false;
    }

    /**
     * Draws the Bitmap into the canvas based on the received matrix.
     *
     * @param canvas
     * @param matrix
     */
    public void draw(Canvas canvas, Matrix matrix) {
        draw(canvas, matrix, null);
    }

    /**
     * Draws the Bitmap into the canvas based on the received matrix.
     *
     * @param canvas
     * @param matrix
     * @param paint
     */
    public synchronized void draw(Canvas canvas, Matrix matrix, Paint paint) {
        _drawing = true;
        if(_visibility && !_clearing) {
            Bitmap bm = getGraphic();
            if (bm != null && !bm.isRecycled()) {
                synchronized (canvas) {
                    synchronized (bm) {
                        canvas.drawBitmap(bm, matrix, paint);
                    }
                }
            }
        }
        _drawing = false;
    }

    /**
     * @return the bitmap that represents the graphic element.
     */
    public Bitmap getGraphic() {
        return _bitmap;
    }

    /**
     * @return the pixel coordinates of the graphic element.
     */
    public Pixel getPixel() {
        return _pixel;
    }

    /**
     * @return the boolean that represents the visibility status of the graphic element.
     */
    public boolean getVisibility() {
        return _visibility;
    }

    /**
     * Configures the bitmap attribute based on the received Bitmap object.
     *
     * @param bm
     */
    public void setBitmap(Bitmap bm) {
        setBitmap(bm, true);
    }

    public void setBitmap(Bitmap bm, boolean recycle) {
        // Passing the bitmap already held, with recycle true, recycles it before storing it again,
        // so draws then skip it.
        if(this._bitmap != null)
            clear(recycle);
        this._bitmap = bm;
    }

    /**
     * Configures the Pixel coordinate based on the received integers.
     *
     * @param pX
     * @param pY
     */
    public void setPixel(int pX, int pY) {
        // Recreates the pixel when destroy has set it to null.
        if(this._pixel == null) {
            this._pixel = new Pixel(pX, pY);
        }
        else {
            this._pixel.setValues(pX, pY);
        }
    }

    /**
     * Configures the pixel coordinate based on the received pixel object.
     *
     * @param pixel
     */
    public void setPixel(Pixel pixel) {
        // Stores the given object itself, so later changes the caller makes to it move the
        // graphic.
        this._pixel = pixel;
    }

    public void setVisibility(boolean visibility) {
        this._visibility = visibility;
    }
}
