package pl.weldevo.simpleguitartuner.tuner;

import android.media.MediaPlayer;

import pl.weldevo.simpleguitartuner.serialized.Instrument;

/**
 * Plays the sound of one note of an instrument and reports when the sound ends.
 */
public interface SoundPlayer {
    /**
     * Updates Instrument in SoundPlayer.
     * @param instrument The instrument for sounds.
     */
    void setInstrument(Instrument instrument);

    /**
     * Stops sounds, if they are playing.
     */
    void pause();

    /**
     * Plays sound for the selected note.
     * @param instrument The instrument for which the sound is to be played.
     * @param noteIndex The index of sound to be played.
     * @return true, if the sound will be played.
     */
    boolean play(Instrument instrument, int noteIndex);

    /**
     * Sets in sound player an action to do when sound will end.
     * @param listener The listener instance that will notify when sound ends, e.g. tuner controller.
     * If the listener is null, nothing will happen when sound will ends.
     */
    void setCompletionListener(MediaPlayer.OnCompletionListener listener);

    /**
     * Set long or short sounds enabled in sound player.
     * @param enabled Enable long sounds.
     */
    void setLongSounds(boolean enabled);

    /**
     * Pause any sound or operation when application is not in the front.
     */
    void onPause();

    /**
     * Play any sound or operation when application is resumed.
     */
    void onResume();
}
