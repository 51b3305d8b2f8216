// Stand-in for the maker's core library (not served by any registry): a View that reads its attributes when
// built, tells its subclass when it has a size, and lets the subclass draw on its canvas; the drawing base of
// lib.core.ui.view under the names this package's views use.
package lib.core.views.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public abstract class CanvasView extends lib.core.ui.view.CanvasView {

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void drawCanvas(Canvas canvas);

    protected abstract void initAttributes(AttributeSet attrs);

    /** Called whenever the view gets a new, non-empty size. */
    protected abstract void onCanvasSizeReady();

    @Override
    protected void initView(AttributeSet attrs) {
        initAttributes(attrs);
    }

    @Override
    protected void drawForeground(Canvas canvas) {
        drawCanvas(canvas);
    }

    @Override
    protected void onCanvasSizeChanged() {
        onCanvasSizeReady();
    }
}
