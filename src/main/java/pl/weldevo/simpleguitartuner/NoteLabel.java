package pl.weldevo.simpleguitartuner;

import android.graphics.Typeface;

import lib.core.ui.shape.TextShape;

import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * A text shape that shows a note's full name, such as "A4", in the chosen naming.
 */
public class NoteLabel extends TextShape {

    public NoteLabel(Typeface typeface, int color) {
        super(typeface, color);
    }

    /**
     * The label keeps only the text, so a change of naming needs another call.
     */
    public void setNote(Note note, Note.NoteNaming naming) {
        setText(note.getFullNoteName(naming));
    }
}
