/*
 * Callback that receives the index of a note chosen from the instrument.
 */
package pl.weldevo.simpleguitartuner.tuner;

public interface NoteIndexListener {
    void onNoteSelected(int noteIndex);
}
