/*
 * Shows the notes of an instrument as labelled strings over a background picture, colouring each
 * by whether the measured frequency falls inside it. setInstrument builds parallel arrays of
 * label, string line, marker and touch area, one entry per note in the instrument's order. It has
 * to run before drawing, frequency updates or touches, which all read those arrays. A touch inside
 * a note's area reports that note's index to the listener set with setNoteClickedListener.
 */
package pl.weldevo.simpleguitartuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import lib.core.ui.shape.CircleShape;
import lib.core.ui.shape.LineShape;
import lib.core.ui.view.CanvasTouchCallback;
import lib.core.ui.view.CanvasTouchListener;
import lib.core.ui.view.CanvasView;
import lib.core.ui.view.TouchArea;
import lib.core.util.bitmap.BitmapLoader;

import java.util.ArrayList;

import pl.weldevo.simpleguitartuner.tuner.NoteIndexListener;
import pl.weldevo.simpleguitartuner.tuner.TunerDisplayListener;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleukuleletuner.R;

public class InstrumentView extends CanvasView implements TunerDisplayListener, CanvasTouchCallback {

    private NoteLabel[] labels;
    private LineShape[] stringLines;
    private CircleShape[] markers;

    private ArrayList<Note> notes;
    private TouchArea[] hitAreas;
    private Bitmap background;
    private int alertColor;
    private int lineColor;
    private int defaultColor;
    private int highlightColor;
    private Typeface typeface;

    public InstrumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void layoutNote(NoteLabel label, LineShape string, CircleShape marker, int index) {

        float y = index % 2 == 0 ? 0.3f : 0.7f;
        // Notes alternate between upper and lower rows and spread evenly from 30% to 70% of the
        // width; with four notes the step is 0.4 / 3, giving x = 0.3, 0.433, 0.567 and 0.7.
        float x = index * ((1.0f - 2.0f * 0.3f) / (notes.size() - 1)) + 0.3f;


        float radius = getCanvasWidth() * 0.07f;
        // A square of side 2 * radius around the marker, with the radius 7% of the canvas width.
        hitAreas[index] = new TouchArea(
                getCanvasWidth() * x - radius,
                getCanvasHeight() * y - radius,
                getCanvasWidth() * x + radius,
                getCanvasHeight() * y + radius);


        label.placeAt(getCanvasWidth(), getCanvasHeight(), x - 0.01f, y);
        // Text shrinks by 1.5% of the width per character, so a one-letter name gets 0.095 and a
        // two-letter name 0.08 of the width.
        label.setTextSize((0.11f - label.getText().length() * 0.015f) * getCanvasWidth());

        marker.placeAt(getCanvasWidth(), getCanvasHeight(), x, y + 0.005f);
        marker.setRadius(radius);

        float width = 0.01f * getCanvasWidth();
        float start = x * getCanvasWidth();
        // Each string is a vertical line the full height of the canvas through the note's x.
        string.setLine(start, start, 0, getCanvasHeight(), width);
    }

    private void createLabels(Instrument instrument, Note.NoteNaming naming) {
        // All four arrays are replaced on each call, so touch areas and colours from an earlier
        // instrument are dropped.
        notes = instrument.getNoteArrayList();
        labels = new NoteLabel[notes.size()];
        stringLines = new LineShape[notes.size()];
        markers = new CircleShape[notes.size()];
        hitAreas = new TouchArea[notes.size()];

        for (int i = 0; i < labels.length; i++) {

            Note note = notes.get(i);
            NoteLabel label = new NoteLabel(typeface, defaultColor);
            labels[i] = label;
            stringLines[i] = new LineShape();
            markers[i] = new CircleShape();

            label.setColor(defaultColor);

            label.setNote(note, naming);
            layoutNote(label, stringLines[i], markers[i], i);
        }
    }

    @Override
    public void onTouchAt(float x, float y) {
        // Every area that contains the point fires, so overlapping areas can report more than one
        // index for one touch.
        for (int i = 0; i < hitAreas.length; i++) {
            if (hitAreas[i].contains(x, y))
                noteClickListener.onNoteSelected(i);
        }
    }

    private NoteIndexListener noteClickListener;

    @Override
    public void onRelease() {
    }

    @Override
    public void onFrequencyChanged(double frequency) {
        // Each note is tested on its own, so several can be shown as found at once.
        for (int i = 0; i < notes.size(); i++) {
            setNoteFound(i, notes.get(i).containsFrequency(frequency));
        }
        postInvalidate();
    }

    @Override
    public void onNoteRangeChanged(double minFrequency, double standardFrequency, double maxFrequency, String standardNoteName, Note note) {

    }

    @Override
    protected void drawForeground(Canvas canvas) {
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        }

        for (int i = 0; i < notes.size(); i++) {
            stringLines[i].render(canvas);
            markers[i].render(canvas);
            labels[i].draw(canvas);
        }
    }

    @Override
    protected void initView(AttributeSet attrs) {

        typeface = Typeface.createFromAsset(getResources().getAssets(), "font.ttf");

        highlightColor = getResources().getColor(R.color.granat);
        defaultColor = getResources().getColor(R.color.yellow_light);
        lineColor = getResources().getColor(R.color.white);
        alertColor = getResources().getColor(R.color.red);

        setOnTouchListener(new CanvasTouchListener(this));

    }

    @Override
    protected void onCanvasSizeChanged() {

        // Labels exist only after setInstrument; before that, only the background is prepared.
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                layoutNote(labels[i], stringLines[i], markers[i], i);
            }
        }

        background = BitmapLoader.decodeScaled(R.drawable.instrument_background, getCanvasWidth() / 1080.0f, getResources());

        // Crop the background vertically to the canvas height, keeping it centered
        int cutY = (int) ((background.getHeight() - getCanvasHeight()) / 2);
        if (cutY > 0 && (int) getCanvasHeight() <= background.getHeight()) {
            background = Bitmap.createBitmap(background, 0, cutY, background.getWidth(), (int) getCanvasHeight());
        }
    }

    public boolean containsFrequency(double frequency) {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).containsFrequency(frequency)) {
                return true;
            }
        }
        return false;
    }

    protected void setNoteFound(int index, boolean found) {
        // Found notes get the highlight label and a line-coloured string and marker; others get
        // the default label with an alert-coloured string and marker.
        if (found) {
            labels[index].setColor(highlightColor);
            stringLines[index].setColor(lineColor);
            markers[index].setColor(lineColor);

        } else {
            labels[index].setColor(defaultColor);
            stringLines[index].setColor(alertColor);
            markers[index].setColor(alertColor);
        }
    }

    void setInstrument(Instrument instrument, Note.NoteNaming naming, boolean transposingNotationOn, ImageView rotatedIndicator) {
        createLabels(instrument, naming);
        postInvalidate();
    }

    @Override
    public void onPressAt(float x, float y) {
        //  Not needed
    }


    public void setNoteClickedListener(NoteIndexListener noteClickedListener) {
        this.noteClickListener = noteClickedListener;
    }

}
