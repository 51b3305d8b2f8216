// Stand-in for the maker's core library (not served by any registry): a filled circle of a given radius and
// colour, placed relative to a canvas's size.
package lib.core.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleShape {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;

    /**
     * Centres the circle at (relX * canvasWidth, relY * canvasHeight).
     */
    public void placeAt(float canvasWidth, float canvasHeight, float relX, float relY) {
        centerX = canvasWidth * relX;
        centerY = canvasHeight * relY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void render(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
