/*
 * Turns text into a black-and-white ARGB barcode bitmap with ZXing and remembers recent results.
 * getBarcode builds a key from size, height, format and text, looks it up in a static map of weak
 * references, and calls encodeBitmap only when the entry is missing or its bitmap has been
 * collected. encodeBitmap sets a charset hint, uses isLinearFormat to choose the height and white
 * margins, and copies the encoded bit matrix into a pixel array.
 */
package es.valnerix.apparca;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeGenerator {

    /**
     * Encodes contents into a barcode bitmap; linear formats get a white margin.
     *
     * @param contentsToEncode an input to encode
     * @param format format to generate
     * @param hqWidth requested width
     * @param hqHeight requested height
     * @return Bitmap of encoded contents
     * @throws WriterException if encoding fails
     */
    public static Bitmap encodeBitmap(String contentsToEncode, BarcodeFormat format, int hqWidth, int hqHeight) throws WriterException {
        if (contentsToEncode == null)
            return null;

        Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
        // The hint is set only for text with a character above 0xFF; otherwise the writer's
        // default charset is used.
        String encoding = chooseCharset(contentsToEncode);
        if (null != encoding)
            hints.put(EncodeHintType.CHARACTER_SET, encoding);

        int outHeight;
        int offX = 0, offY = 0;

        if (isLinearFormat (format)) {
            double ratio = 16.0/9.0;
            // Both margins come from the width. For hqWidth 400 this gives offX 20 and offY 40, so
            // 40 white pixels are added across and 80 down.
            offX = Double.valueOf(0.05 * hqWidth).intValue();
            offY = Double.valueOf(0.10 * hqWidth).intValue();

            // A portrait or square request gets a 16:9 strip: hqWidth 900 gives 900 / 1.777… =
            // 506.25, truncated to 506.
            if (hqWidth <= hqHeight)
                outHeight = Double.valueOf(hqWidth / ratio).intValue();
            else
                outHeight = hqHeight;
        }
        else {
            // Two-dimensional formats ask for the smaller side, so the requested area is square.
            outHeight = (hqHeight > hqWidth)
                    ? hqWidth : hqHeight;
        }
        BitMatrix result = (new MultiFormatWriter()).encode(contentsToEncode, format, hqWidth, outHeight, hints);

        // The matrix size can differ from the request, so the margins are added to what the writer
        // actually returned.
        int HQwidth = result.getWidth();
        int HQheight = result.getHeight();
        int newWidth = HQwidth + offX*2;
        int newHeight = HQheight + offY*2;
        int[] pixels = new int[newWidth * newHeight];

        for (int y = 0; y < newHeight; y++) {
            int offset = y * newWidth;
            for (int x = 0; x < newWidth; x++) {
                // margin pixels stay white; inside it the matrix bits are drawn
                boolean outWhitePadding = ( (offX <= 0 && offY <= 0) || ( x >= offX && y >= offY && x < HQwidth+offX && y < HQheight+offY) );
                // With no margins the condition is true for every pixel and the matrix is read
                // directly at (x, y).
                pixels[offset + x] = !outWhitePadding
                        ? Color.WHITE
                        : result.get(x - offX, y - offY) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
        return bitmap;

    }

    private static Map<String, WeakReference<Bitmap>> barcodeCache;

    public static Bitmap getBarcode(String gen, BarcodeFormat resultFormat, int size, int displayHeight) {
        if (barcodeCache == null)
            barcodeCache = new HashMap<String, WeakReference<Bitmap>>();

        if (resultFormat == null || gen == null || gen.length() == 0)
            return null;

        // Each parameter is part of the key, e.g. "400x200#CODE_128#ABC", so another size or
        // format makes a separate entry.
        String cacheKey = size + "x" + displayHeight + "#" + resultFormat.toString() + "#" + gen;
        WeakReference<Bitmap>   wr = barcodeCache.get(cacheKey);
        Bitmap bitmap;

        // A weak reference lets the bitmap be collected while the key stays mapped; a cleared
        // reference is treated like a miss and re-encoded.
        if (wr == null || wr.get() == null) {
            try {
                bitmap = encodeBitmap(gen, resultFormat, size, displayHeight);
                wr = new WeakReference<Bitmap>(bitmap);
                barcodeCache.put(cacheKey, wr);

            } catch (Exception ex) {
                // Any encoding error is logged and yields null, and nothing is stored, so the next
                // call retries.
                Log.e(BarcodeGenerator.class.getSimpleName(), "Barcode generation failed: " + gen, ex);
                return null;
            }
        }
        else
            bitmap = wr.get();

        return bitmap;
    }

    private static String chooseCharset(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // Characters above 0xFF lie outside Latin-1, so a single one switches the whole text
            // to UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static boolean isLinearFormat (BarcodeFormat format) {
        // Only the listed one-dimensional formats are true; every other format, such as QR_CODE,
        // is false.
        switch (format) {
            case CODE_128:
            case CODE_39:
            case CODE_93:
            case CODABAR:
            case EAN_13:
            case UPC_A:
            case EAN_8:
            case UPC_EAN_EXTENSION:
            case RSS_14:
            case RSS_EXPANDED:
            case ITF:
                return true;

            default:
                return false;
        }
    }
}
