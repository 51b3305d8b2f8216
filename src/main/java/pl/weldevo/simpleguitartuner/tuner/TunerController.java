package pl.weldevo.simpleguitartuner.tuner;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * Receives instrument and note selection from the tuner and acts on them, for example by playing
 * reference sounds for the chosen note.
 */
public interface TunerController extends InstrumentSettingsListener, NoteIndexListener
{
    /**
     * Sets current note in TunerController.
     * Depending on implementation of TunerController e.g.
     * it can recalculate ranges or immediately play the note.
     * @param note The note for tuner and tuner controller.
     */
    void setNote(Note note);

    /**
     * Pause any sound or operation when application is not in the front.
     */
    void onPause();

    /**
     * Play any sound or operation when application is resumed.
     */
    void onResume();
    /**
     * Redeclared from the parent listeners so that every controller handles instrument changes
     * itself.
     */
    @Override
    void setInstrument(Instrument instrument);
    @Override
    void onNoteSelected(int noteIndex);
}
