// Stand-in for the maker's core library (not served by any registry): turns a view's touch events into
// press, touch and release calls on a CanvasTouchCallback.
package lib.core.ui.view;

import android.view.MotionEvent;
import android.view.View;

public class CanvasTouchListener implements View.OnTouchListener {
    private final CanvasTouchCallback callback;

    public CanvasTouchListener(CanvasTouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callback.onPressAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                callback.onTouchAt(event.getX(), event.getY());
                callback.onRelease();
                break;
            default:
                break;
        }
        return true;
    }
}
