/*
 * Sound player that uses SoundPool. When an instrument is set, and again on resume, it loads one
 * sound per note into a new pool and marks the sounds loaded once the load callbacks reach the
 * note count. A note plays at a rate that shifts its recording from the base frequency to the
 * tuned frequency. SoundPool gives no end-of-playback event, so completion is signalled after a
 * fixed delay posted on a Handler. play only works after setTuner, since the tuner applies
 * temperament and concert pitch to the note first.
 */
package pl.weldevo.simpleguitartuner.tuner;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * Plays sounds using SoundPool.
 */

public class SoundPoolPlayer extends BaseSoundPlayer {

    private SoundPool soundPool;
    /**
     * Pool sound ids indexed by note index, in the same order as the instrument's note list.
     */
    private int[] soundIds;
    private int loadedCount;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean loaded;
    /**
     * Stream of the most recent play; pause stops only this stream.
     */
    private int streamId;

    private Tuner tuner;

    /**
     * Creates player for sounds using SoundPool.
     * @param context It requires context for loading sounds from resources.
     */
    public SoundPoolPlayer(Context context) {

        super(context);
    }

    private void notifyCompletion() {

        // There is no MediaPlayer, so null is passed to the listener.
        completionListener.onCompletion(null);
    }

    private void onSoundLoaded(int soundsCount, SoundPool soundPool, int id, int status) {

        countLoaded(soundsCount);
    }

    /**
     * Sets loaded once every sound of the current load has reported; loadSounds starts each count
     * again.
     */
    private void countLoaded(int soundsCount) {

        loadedCount++;
        if (loadedCount >= soundsCount)
        {
            loaded = true;
        }
    }

    private void loadSounds(Instrument instrument)
    {
        // Releases the previous pool first, so each load starts from a fresh pool and a count of
        // zero.
        releaseSounds();
        loadedCount = 0;
        loaded = false;
        int notesCount = instrument.getNoteArrayList().size();
        soundIds = new int[notesCount];
        // Allows up to 10 simultaneous streams on the music audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < notesCount; i++) {
            soundIds[i] = soundPool.load(context, getSoundResourceId(instrument, i), 1);
            soundPool.setOnLoadCompleteListener((pool, id, status) -> onSoundLoaded(notesCount, pool, id, status));
        }
    }

    private void releaseSounds() {

        // Does nothing when nothing is loaded; nulling soundPool makes play return false until the
        // sounds are loaded again.
        if (soundPool != null && soundIds != null)
        {
            for (int soundId : soundIds) {
                soundPool.unload(soundId);
            }
            soundPool.release();
            soundPool = null;
            soundIds = null;
        }
    }

    @Override
    public void setInstrument(Instrument instrument) {
        super.setInstrument(instrument);
        loadSounds(instrument);
    }

    @Override
    public void pause() {
        if (soundPool != null) {
            soundPool.pause(streamId);
        }
    }

    @Override
    public boolean play(Instrument instrument, int noteIndex) {
        // Returns without playing while the pool is released, the sounds are still loading, or no
        // tuner has been set.
        if (soundPool == null || !loaded || tuner == null) {
            return false;
        }
        Note note = instrument.getNote(noteIndex);
        // Tunes the note in place, so the shifted frequency read below includes the temperament
        // and concert pitch.
        tuner.applyTuning(note);
        double numerator = note.getShiftedFrequencyInHz();
        double denominator = note.getBaseFrequencyInHz();
        // A base of 440 Hz shifted to 442 Hz gives a rate of about 1.0045; an unshifted note plays
        // at 1.0.
        float playbackRate = (float)(numerator/denominator);
        // Plays at full left and right volume, priority 0, with no looping.
        streamId = soundPool.play(soundIds[noteIndex], 1, 1, 0, 0, playbackRate);
        if (completionListener != null) {
            // The Handler is bound to the calling thread's Looper, so play must be called on a
            // thread that has one.
            new Handler().postDelayed(() -> notifyCompletion(), getCompletionDelay());
        }
        return true;
    }

    @Override
    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }
    public int getCompletionDelay() {
        if (isLongSounds()) {
        }
        // This matches the 2300 ms that ReferencePlayer.onCompletion requires between accepted
        // completions.
        return 2300;
    }

    @Override
    public void onPause() {
        releaseSounds();
    }

    @Override
    public void onResume() {
        // Reloads only if an instrument has been set before.
        if (instrument != null) {
            loadSounds(instrument);
        }
    }

    public void setTuner(Tuner tuner) {

        this.tuner = tuner;
    }
}
