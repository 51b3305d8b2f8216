// Stand-in for the maker's core library (not served by any registry): a rectangle on a canvas that tells
// whether a touch point falls in it.
package lib.core.ui.view;

public class TouchArea {
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public TouchArea(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(float x, float y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
