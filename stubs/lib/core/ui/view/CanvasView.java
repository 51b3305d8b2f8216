// Stand-in for the maker's core library (not served by any registry): a View that sets itself up when built,
// tells its subclass when its size changes, and draws a background then a foreground on its canvas.
package lib.core.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public abstract class CanvasView extends View {
    private float canvasWidth;
    private float canvasHeight;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /** Hook: the view's own background already shows, so by default nothing more is drawn under the foreground. */
    protected void drawBackground(Canvas canvas) {
    }

    protected abstract void drawForeground(Canvas canvas);

    protected abstract void initView(AttributeSet attrs);

    /** Called whenever the view gets a new, non-empty size. */
    protected abstract void onCanvasSizeChanged();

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
            onCanvasSizeChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The subclass draws only once it has been told of a size.
        if (canvasWidth > 0 && canvasHeight > 0) {
            drawBackground(canvas);
            drawForeground(canvas);
        }
    }
}
