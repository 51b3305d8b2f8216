/*
 * Shows the current note's name above its frequency in hertz and colours both by how close the
 * measured frequency is to that note. setNote must be called before setFrequency, since the colour
 * test uses the stored note.
 */
package pl.weldevo.simpleguitartuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import lib.core.ui.shape.TextShape;
import lib.core.ui.view.CanvasView;

import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleukuleletuner.R;

public class NoteView extends CanvasView {

    private NoteLabel noteLabel;
    private int outOfTuneColor;
    private int closeColor;
    private int inTuneColor;
    private TextShape frequencyLabel;
    private Note note;

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawContent(Canvas canvas) {
        noteLabel.draw(canvas);
        frequencyLabel.draw(canvas);
    }

    public void setFrequency(double frequency) {
        // The 2-cent test is checked first, so a frequency passing both gets the in-tune colour;
        // the 10-cent test only catches what fails the first.
        if (note.isInCentsRange(frequency, 2)) {
            noteLabel.setColor(inTuneColor);
            frequencyLabel.setColor(inTuneColor);
        } else if (note.isInCentsRange(frequency, 10)) {
            noteLabel.setColor(closeColor);
            frequencyLabel.setColor(closeColor);
        } else {
            noteLabel.setColor(outOfTuneColor);
            frequencyLabel.setColor(outOfTuneColor);
        }
        postInvalidate();
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // The leading alpha byte is zero, so this fill is fully transparent.
        canvas.drawColor(Color.parseColor("#0000DDAA"));
    }

    @Override
    protected void drawForeground(Canvas canvas) {
        drawContent(canvas);
    }

    @Override
    protected void initView(AttributeSet attrs) {

        outOfTuneColor = getResources().getColor(R.color.red);
        inTuneColor = getResources().getColor(R.color.white);
        closeColor = getResources().getColor(R.color.gray_found_note_color);
        noteLabel = new NoteLabel(Typeface.createFromAsset(getResources().getAssets(), "font.ttf"), outOfTuneColor);

        frequencyLabel = new TextShape(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Regular.ttf"), outOfTuneColor);
    }

    @Override
    protected void onCanvasSizeChanged() {

        // In the layout editor the view returns before placing the labels.
        if (isInEditMode()) {
            // Nothing to do
            return;
        }

        // Positions and sizes are fractions of the canvas, so both labels follow any resize.
        noteLabel.placeAt(getCanvasWidth(), getCanvasHeight(), 0.49f, 0.31f);

        noteLabel.setRelativeSize(0.38f);

        frequencyLabel.placeAt(getCanvasWidth(), getCanvasHeight(), 0.5f, 0.74f);
        frequencyLabel.setRelativeSize(0.28f);

    }

    public void clear() {
        noteLabel.clear();
        frequencyLabel.clear();
        postInvalidate();
    }

    public void setNote(Note note, Note.NoteNaming naming) {
        this.note = note;
        noteLabel.setNote(note, naming);
        // Two decimals, as in 440.00 Hz; String.format uses the default locale, so some devices
        // show a comma instead of a point.
        frequencyLabel.setText(String.format("%.2f Hz", note.getShiftedFrequencyInHz()));
        postInvalidate();
    }

}
