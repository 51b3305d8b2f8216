package pl.weldevo.simpleguitartuner.tuner;

import pl.weldevo.simpleguitartuner.serialized.Note;

public interface TunerDisplayListener
{
    /**
     * Called with the accepted frequency band of the note, its tuned frequency and its display
     * name.
     */
    void onNoteRangeChanged(double minFrequency, double standardFrequency, double maxFrequency, String standardNoteName, Note note);

    /**
     * Method called when the input frequency or selected note is changed
     * @param frequency Frequency of the detected pitch or of the selected note
     */
    void onFrequencyChanged(double frequency);
}
