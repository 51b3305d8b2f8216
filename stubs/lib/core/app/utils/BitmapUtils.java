// Stand-in for the maker's core library (not served by any registry): loads drawable bitmaps at a given size
// or scale, and mirrors bitmaps.
package lib.core.app.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public final class BitmapUtils {

    public enum FlipDirection {
        HORIZONTAL
    }

    private BitmapUtils() {
    }

    /**
     * Loads the drawable resized to width x height (each at least 1 px).
     */
    public static Bitmap loadBitmapWithSize(int resId, int width, int height, Resources resources) {
        return Bitmap.createScaledBitmap(decode(resId, resources), Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * Loads the drawable with its pixel size times scale (each side at least 1 px).
     */
    public static Bitmap loadScaledBitmap(int resId, float scale, Resources resources) {
        Bitmap source = decode(resId, resources);
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)),
                true);
    }

    public static Bitmap flipBitmap(Bitmap bitmap, FlipDirection direction) {
        Matrix matrix = new Matrix();
        if (direction == FlipDirection.HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the image at its own pixel size, without density scaling, so scales refer to the image's pixels.
     */
    private static Bitmap decode(int resId, Resources resources) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
