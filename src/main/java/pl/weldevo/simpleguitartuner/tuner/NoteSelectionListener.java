package pl.weldevo.simpleguitartuner.tuner;

import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * Lets the UI follow the note the reference player is currently playing.
 */
public interface NoteSelectionListener {
    /**
     * onNoteChanged will be called when selected note will be changed.
     * @param index Note index in array of notes in instrument.
     * @param note The note for index.
     */
    void onNoteChanged(int index, Note note);
}
