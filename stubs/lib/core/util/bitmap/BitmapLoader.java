// Stand-in for the maker's core library (not served by any registry): loads drawable bitmaps scaled by a
// factor (through BitmapUtils).
package lib.core.util.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;

import lib.core.app.utils.BitmapUtils;

public final class BitmapLoader {

    private BitmapLoader() {
    }

    public static Bitmap loadScaled(int resId, float scale, Resources resources) {
        return BitmapUtils.loadScaledBitmap(resId, scale, resources);
    }

    public static Bitmap decodeScaled(int resId, float scale, Resources resources) {
        return loadScaled(resId, scale, resources);
    }
}
