// Stand-in for the maker's core library (not served by any registry): a line of text drawn centred on a point
// of a canvas, sized in pixels or relative to the canvas height.
package lib.core.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import lib.core.views.text.TextMeasure;

public class TextShape {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private float centerX;
    private float centerY;
    private float canvasHeight;
    private float relativeSize;

    public TextShape(Typeface typeface, int color) {
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setTextSize(float px) {
        relativeSize = 0;
        paint.setTextSize(px);
    }

    /**
     * Sizes the text as a fraction of the canvas height; it follows the height given by later placeAt calls.
     */
    public void setRelativeSize(float fractionOfCanvasHeight) {
        relativeSize = fractionOfCanvasHeight;
        applyRelativeSize();
    }

    /**
     * Centres the text at (relX * canvasWidth, relY * canvasHeight).
     */
    public void placeAt(float canvasWidth, float canvasHeight, float relX, float relY) {
        this.canvasHeight = canvasHeight;
        centerX = canvasWidth * relX;
        centerY = canvasHeight * relY;
        applyRelativeSize();
    }

    public void draw(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }
        float baseline = centerY + TextMeasure.getTextHeight(paint, paint.getTextSize()) / 2.0f;
        canvas.drawText(text, centerX, baseline, paint);
    }

    public void clear() {
        text = "";
    }

    private void applyRelativeSize() {
        if (relativeSize > 0 && canvasHeight > 0) {
            paint.setTextSize(relativeSize * canvasHeight);
        }
    }
}
