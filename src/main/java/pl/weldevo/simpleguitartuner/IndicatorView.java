/*
 * Draws a horizontal tuning meter: an arrow bitmap slides over a 51-tick scale to show how many
 * cents the last frequency lies from the current note. setFrequency and setNote turn that
 * deviation into a target x through centsToX and request a redraw. Each draw then moves
 * currentPosition toward the target until it is within one pixel. onCanvasSizeChanged must run
 * before any arrow appears, because it loads the bitmaps and sets the margin and widths that every
 * position uses.
 */
package pl.weldevo.simpleguitartuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import lib.core.ui.anim.Smoothing;
import lib.core.ui.shape.LineShape;
import lib.core.ui.view.CanvasView;
import lib.core.util.bitmap.BitmapLoader;

import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleukuleletuner.R;

public class IndicatorView extends CanvasView {

    private Bitmap arrowBitmap;
    private Bitmap arrowEmptyBitmap;
    private int arrowHeight;
    private int redColor;
    private int blueColor;
    private int whiteColor;
    private float currentPosition;
    private float strokeWidth;
    private float stepWidth;
    private float margin;
    private float usableWidth;
    private float targetPosition;
    private float targetOffset;

    private Note note;
    private double frequency;

    LineShape baseScale = new LineShape();
    LineShape minorTicks = new LineShape();
    LineShape majorTicks = new LineShape();

    private Paint paint = new Paint();
    private boolean targetCenter;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Clamps to ±50 cents, maps that range linearly onto usableWidth and subtracts half the arrow
     * width so the bitmap is centred on the point. With margin 15 and usableWidth 500, +25 cents
     * gives 15 + 500 * 75 / 100 = 390, -80 clamps to 15, and 1.5 falls in the dead zone and gives
     * 265, each less the anchor.
     */
    private float centsToX(float offsetInCent) {
        float anchor = arrowBitmap != null ? (float) arrowBitmap.getWidth() / 2 : 0;
        float offset = Math.min(50, Math.max(-50, offsetInCent));
        // Deviations below 2 cents are shown as centered
        if (Math.abs(offset) < 2) offset = 0;
        return margin + usableWidth * (offset + 50) / 100 - anchor;
    }

    private void drawTick(Canvas canvas, LineShape scale, int number) {
        // Tick n sits at margin + n * usableWidth / 50, so ticks 0 and 50 meet the ends of the
        // centsToX range and each step is 2 cents; tick 25 marks zero.
        scale.setStartX(margin + stepWidth * number);
        scale.setEndX(margin + stepWidth * number);
        scale.render(canvas);
    }

    private void smoothPosition(float targetPosition) {
        float speed = 0.66f;
        float threshold = getCanvasWidth() / 8;
        float soft = 0.07f;
        currentPosition = Smoothing.approach(currentPosition, targetPosition, speed, threshold, soft);
        // Redrawing drives the animation: each frame requests the next until the gap drops below
        // one pixel, then the position snaps to the target and the loop stops.
        if (Math.abs(currentPosition - targetPosition) >= 1) {
            postInvalidate();
        } else {
            currentPosition = targetPosition;
        }
    }

    /**
     * Changes style only at ticks 10, 20, 31 and 41, and the shared LineShapes keep each style for
     * the ticks after it. This gives red short ticks at 0-9 and 41-50, blue at 10-19 and 31-40,
     * and full-height white at 20-30, which is -10 to +10 cents.
     */
    private void setMarkers(int i) {

        if (i == 10) {
            setMarkersColors(blueColor);
            minorTicks.setLine(10, 10, arrowHeight, getCanvasHeight() * 0.85f * 0.9f, strokeWidth);
            majorTicks.setLine(0, 0, arrowHeight, getCanvasHeight() * 0.9f, strokeWidth);

        } else if (i == 20) {
            setMarkersColors(whiteColor);
            minorTicks.setLine(10, 10, arrowHeight, getCanvasHeight() * 0.85f * 1f, strokeWidth);
            majorTicks.setLine(0, 0, arrowHeight, getCanvasHeight() * 1f, strokeWidth);

        } else if (i == 31) {
            setMarkersColors(blueColor);
            minorTicks.setLine(10, 10, arrowHeight, getCanvasHeight() * 0.85f * 0.9f, strokeWidth);
            majorTicks.setLine(0, 0, arrowHeight, getCanvasHeight() * 0.9f, strokeWidth);

        } else if (i == 41) {
            setMarkersColors(redColor);
            minorTicks.setLine(10, 10, arrowHeight, getCanvasHeight() * 0.85f * 0.85f, strokeWidth);
            majorTicks.setLine(0, 0, arrowHeight, getCanvasHeight() * 0.85f, strokeWidth);
        }
    }

    private void setMarkersColors(int color) {
        minorTicks.setColor(color);
        majorTicks.setColor(color);
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
        updatePosition(frequency);
    }

    @Override
    protected void drawForeground(Canvas canvas) {

        if (arrowBitmap != null) {

            smoothPosition(targetPosition);

            canvas.drawBitmap(arrowBitmap, currentPosition, 0, paint);
            if (targetCenter)
                canvas.drawBitmap(arrowEmptyBitmap, targetOffset, 0, paint);

            for (int i = 0; i < 51; i++) {

                setMarkers(i);

                // Every fifth tick, so every 10 cents, is the taller major tick.
                if (i % 5 == 0) {
                    drawTick(canvas, majorTicks, i);
                } else {
                    drawTick(canvas, minorTicks, i);
                }
            }

            baseScale.render(canvas);
        }
    }

    @Override
    protected void initView(AttributeSet attrs) {

        whiteColor = getResources().getColor(R.color.white);
        redColor = getResources().getColor(R.color.red);
        blueColor = getResources().getColor(R.color.blue);

    }

    @Override
    protected void onCanvasSizeChanged() {

        float canvasWidth = getCanvasWidth();
        float canvasHeight = getCanvasHeight();

        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(whiteColor);
        strokeWidth = canvasHeight * 0.045f;
        paint.setStrokeWidth(strokeWidth);

        float scale = canvasHeight / 133.0f;

        arrowBitmap = BitmapLoader.loadScaled(R.drawable.arrow, scale, getResources());
        arrowEmptyBitmap = BitmapLoader.loadScaled(R.drawable.arrow_empty, scale, getResources());
        arrowHeight = arrowBitmap.getHeight();

        baseScale.setLine(0, getCanvasWidth(), arrowHeight, arrowHeight, strokeWidth);
        baseScale.setColor(whiteColor);

        minorTicks.setLine(10, 10, arrowHeight, getCanvasHeight() * 0.85f * 0.85f, strokeWidth);
        majorTicks.setLine(0, 0, arrowHeight, getCanvasHeight() * 0.85f, strokeWidth);
        setMarkersColors(redColor);

        margin = 3 * strokeWidth;
        usableWidth = canvasWidth - 2 * margin;
        stepWidth = usableWidth / 50.0f;

        // A resize moves both the arrow and its target back to the centre until the next frequency
        // or note update.
        targetPosition = currentPosition = centsToX(0);
        targetOffset = centsToX(0);
    }


    public void setNote(Note note) {
        this.note = note;
        updatePosition(frequency);
    }

    /**
     * Does nothing until a note is set; setNote re-runs it with the last frequency, which is 0.0
     * before any setFrequency call.
     */
    protected void updatePosition(double frequency) {
        if (note != null) {
            targetPosition = centsToX((float) note.getShiftInCents(frequency));
            postInvalidate();
        }
    }

    public void setTargetCenter(boolean targetCenter) {
        this.targetCenter = targetCenter;
    }
}
