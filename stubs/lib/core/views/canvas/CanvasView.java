// Stand-in for the maker's core library (not served by any registry): a View that reads its attributes when
// built, tells its subclass when it has a size, and lets the subclass draw on its canvas.
package lib.core.views.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public abstract class CanvasView extends View {
    private float canvasWidth;
    private float canvasHeight;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    protected abstract void drawCanvas(Canvas canvas);

    protected abstract void initAttributes(AttributeSet attrs);

    /** Called whenever the view gets a new, non-empty size. */
    protected abstract void onCanvasSizeReady();

    public float getCanvasWidth() {
        return canvasWidth;
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvasWidth = w;
        canvasHeight = h;
        if (w > 0 && h > 0) {
            onCanvasSizeReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The subclass draws only once it has been told of a size.
        if (canvasWidth > 0 && canvasHeight > 0) {
            drawCanvas(canvas);
        }
    }
}
