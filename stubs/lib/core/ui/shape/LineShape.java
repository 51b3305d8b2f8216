// Stand-in for the maker's core library (not served by any registry): a straight line of a given width and
// colour drawn on a canvas.
package lib.core.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LineShape {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startX;
    private float endX;
    private float startY;
    private float endY;

    public void setLine(float startX, float endX, float startY, float endY, float width) {
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
        paint.setStrokeWidth(width);
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void render(Canvas canvas) {
        canvas.drawLine(startX, startY, endX, endY, paint);
    }
}
