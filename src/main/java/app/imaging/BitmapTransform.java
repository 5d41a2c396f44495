package app.imaging;

import android.graphics.Bitmap;

/**
 * Generic bitmap transformation interface.
 */
public interface BitmapTransform {

    /**
     * Transform an image into another.
     *
     * @param source  source image
     * @return result image
     */
    public Bitmap transform(Bitmap source);
}
