/*
 * Draws a custom canvas button: a centred start or stop label in the app font, with three animated
 * arrows on each side while tuning has not started. onCanvasSizeReady builds the paint, measures
 * the text and loads three arrow frames scaled to the canvas width, plus their horizontal mirror
 * images. Each draw measures the label first, because the arrow positions depend on its width.
 * While not stopped, the arrow pass schedules another redraw 240 ms later, which keeps the
 * animation running. showStopLabel and showStartLabel switch the text and the animation together.
 */
package pl.weldevo.simpleguitartuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import lib.core.app.utils.BitmapUtils;
import lib.core.views.canvas.CanvasView;
import lib.core.views.text.TextMeasure;

import pl.weldevo.simpleukuleletuner.R;

public class StartTuneView extends CanvasView {
    private String text;
    private Paint paint;
    private float textWidth;
    private float textHeight;
    private int arrowWidth;
    private int arrowHeight;
    /**
     * A ping-pong order over the three bitmaps. Arrow i uses entry (3i + frameIndex) % 5, so with
     * frameIndex 0 the arrows show frames 0, 1 and 1, and with frameIndex 1 they show 1, 0 and 2.
     */
    private int[] arrowFrameIds = {0, 1, 2, 1, 0};
    private int frameIndex = 0;
    private long lastFrameTime;
    private Bitmap[] arrowBitmaps;
    private Bitmap[] mirroredArrowBitmaps;
    private boolean stopped;

    public StartTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawArrows(Canvas canvas) {
        for (int i = 0; i < 3; i++) {
            // The left arrows step outward from the text by 2 × arrowWidth each. The extra −
            // arrowWidth puts each bitmap's right edge where the matching mirrored arrow's left
            // edge would be. With arrowWidth 30, arrow 0 ends 19.8 px before the text.
            Bitmap bitmap = arrowBitmaps[arrowFrameIds[(i * 3 + frameIndex) % 5]];
            float xPos = getCanvasWidth() / 2.0f - textWidth / 2.0f - 2.0f * arrowWidth * (i + 0.33f) - arrowWidth;
            float yPos = getCanvasHeight() / 2.0f - arrowHeight / 2;
            canvas.drawBitmap(bitmap, xPos, yPos, paint);
        }

        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = mirroredArrowBitmaps[arrowFrameIds[(i * 3 + frameIndex) % 5]];
            float xPos = getCanvasWidth() / 2.0f + textWidth / 2.0f + 2.0f * arrowWidth * (i + 0.33f);
            float yPos = getCanvasHeight() / 2.0f - arrowHeight / 2;
            canvas.drawBitmap(bitmap, xPos, yPos, paint);
        }

        // frameIndex advances only when more than 240 ms have passed since the last advance, so a
        // redraw from another cause does not speed up the animation.
        if ((System.currentTimeMillis() - lastFrameTime) > 240) {
            lastFrameTime = System.currentTimeMillis();
            frameIndex++;
        }

        // Calling this from the draw pass keeps the loop going. In the stopped state drawArrows is
        // not reached, so the loop ends by itself.
        postInvalidateDelayed(240);
    }

    private void drawLabel(Canvas canvas) {
        // Measured on every draw, because the text changes between the start and stop strings.
        // drawArrows reads this width, so the label must be drawn first.
        textWidth = TextMeasure.getTextWidth(paint, text);
        float xPos = getCanvasWidth() / 2.0f - textWidth / 2.0f;
        // The baseline sits half the text height below the canvas centre, which centres the glyphs
        // vertically.
        float yPos = textHeight / 2.0f + getCanvasHeight() / 2.0f;
        canvas.drawText(text, xPos, yPos, paint);
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        drawLabel(canvas);
        if (!stopped) {
            drawArrows(canvas);
        }
    }

    @Override
    protected void initAttributes(AttributeSet attrs) {
        text = getResources().getString(R.string.start_tune);
    }

    @Override
    protected void onCanvasSizeReady() {
        // In the layout editor no paint or bitmaps are created, so drawing code that needs them
        // must not run there.
        if (isInEditMode()) {
            return;
        }

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.yellow_light));
        float textSize = getCanvasHeight() * 0.4f;
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "font.ttf");
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);

        textHeight = TextMeasure.getTextHeight(paint, textSize);

        arrowBitmaps = new Bitmap[3];
        mirroredArrowBitmaps = new Bitmap[3];
        // Bitmaps are scaled relative to a 1080 px wide canvas. A 540 px canvas, for example,
        // gives scale 0.5.
        float scale = getCanvasWidth() / 1080.0f;

        arrowBitmaps[0] = BitmapUtils.loadScaledBitmap(R.drawable.arrow_1, scale, getResources());
        arrowBitmaps[1] = BitmapUtils.loadScaledBitmap(R.drawable.arrow_2, scale, getResources());
        arrowBitmaps[2] = BitmapUtils.loadScaledBitmap(R.drawable.arrow_3, scale, getResources());

        // The mirrored set is built from the loaded bitmaps, so it must come after the three loads
        // above.
        for (int i = 0; i < mirroredArrowBitmaps.length; i++) {
            mirroredArrowBitmaps[i] = BitmapUtils.flipBitmap(arrowBitmaps[i], BitmapUtils.FlipDirection.HORIZONTAL);
        }

        // All arrow positions use the size of frame 0, on the assumption that the three frames
        // share one size.
        arrowWidth = arrowBitmaps[0].getWidth();
        arrowHeight = arrowBitmaps[0].getHeight();
    }

    /**
     * Replaces the text and turns off the arrows. postInvalidate makes this safe to call from a
     * thread other than the UI thread.
     */
    public void showStopLabel() {
        text = getResources().getString(R.string.stop_tune);
        stopped = true;
        postInvalidate();
    }

    public void showStartLabel() {
        text = getResources().getString(R.string.start_tune);
        stopped = false;
        postInvalidate();
    }
}
