// Stand-in for the maker's core library (not served by any registry): receives the touches on a canvas view.
package lib.core.ui.view;

public interface CanvasTouchCallback {
    void onTouchAt(float x, float y);

    void onPressAt(float x, float y);

    void onRelease();
}
