// Stand-in for the maker's core library (not served by any registry): measures text drawn with a Paint.
package lib.core.views.text;

import android.graphics.Paint;

public final class TextMeasure {

    private TextMeasure() {
    }

    public static float getTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /**
     * The height that centres a line of text at this size: a baseline half of it below a centre line
     * centres the glyphs on that line (ascent less descent, from the font metrics).
     */
    public static float getTextHeight(Paint paint, float textSize) {
        Paint sized = new Paint(paint);
        sized.setTextSize(textSize);
        Paint.FontMetrics metrics = sized.getFontMetrics();
        return -(metrics.ascent + metrics.descent);
    }
}
