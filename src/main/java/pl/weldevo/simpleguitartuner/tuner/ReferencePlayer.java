/*
 * Plays reference notes of the current instrument through a SoundPlayer and reports each played
 * note to a NoteSelectionListener. Each note is played repeatCount times before moving to the
 * next, and the notes wrap around at the end of the list. While playback is on, the player's
 * completion callback starts the next sound. setInstrument must run before any play, because
 * playNext reads the instrument and repeatCount.
 */
package pl.weldevo.simpleguitartuner.tuner;

import android.media.MediaPlayer;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.FlavoursConst;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

public class ReferencePlayer implements
        TunerController,
        MediaPlayer.OnCompletionListener {

    /**
     * Number of plays per note, set per instrument in setInstrument and used as the divisor in
     * playNext.
     */
    private int repeatCount;
    private Instrument instrument;
    private boolean playing;
    private final SoundPlayer player;
    /**
     * Running count of plays, from which playNext derives the note index.
     */
    private int repeatIndex;
    /**
     * Starts at 0, so the first completion always passes the interval check in onCompletion.
     */
    private long lastCompletionTime;
    private NoteSelectionListener listener;

    /**
     * Constructs Reference Player that plays notes of selected instrument.
     *  @param player SoundPlayer that will play sounds.
     * @param listener Listener that will change current note.
     */
    public ReferencePlayer(SoundPlayer player, NoteSelectionListener listener) {

        this.player = player;
        this.listener = listener;
        // The player reports the end of each sound here, which is what advances playback.
        player.setCompletionListener(this);
    }

    private void playNext() {

        int notesSize = instrument.getNoteArrayList().size();
        // With repeatCount 2 and 6 notes, repeatIndex 5 gives 5 / 2 = 2, so note 2 plays;
        // repeatIndex 12 gives 6 % 6 = 0, so it wraps back to the first note.
        int noteIndex = (repeatIndex  / repeatCount) % notesSize;
        // With a single note the index is always 0, so the counter is left unchanged.
        if (notesSize == 1)
        {
            playNote(noteIndex);
        } else {
            playNote(noteIndex);
            repeatIndex++;
        }
    }

    private void playNote(int noteIndex) {

        player.play(instrument, noteIndex);
        if (listener != null)
        {
            listener.onNoteChanged(noteIndex, instrument.getNoteArrayList().get(noteIndex));
        }
    }

    private void resumePlayback() {

        playNext();
    }

    private void startPlayback() {

        playing = true;
        playNext();
    }

    private void stopPlayback() {

        playing = false;
        player.pause();
    }

    @Override
    public void setNote(Note note) {

    }


    @Override
    public void setConcertPitch(ConcertPitch concertPitch) {

    }

    @Override
    public void setInstrument(Instrument instrument) {

        this.instrument = instrument;
        // The repeat count comes from the instrument, so it must be set before playNext divides by
        // it.
        repeatCount = FlavoursConst.getPlayEachSoundManagerRepeatsCount(instrument);
        player.setInstrument(instrument);
    }

    @Override
    public void onNoteSelected(int index) {
        // The first of the note's repeatCount plays, as playNext counts them.
        repeatIndex = index * repeatCount;

        // While playing, playNext plays the note and advances the counter, so later completions
        // continue from it; when stopped, the note is played once and the counter is not advanced.
        if(playing) {
            playNext();
        } else {
            playNote(index);
        }
    }

    @Override
    public void setTemperament(Temperament temperament) {

    }

    @Override
    public void setLongSounds(boolean longSounds) {

        player.setLongSounds(longSounds);
    }

    public void setListener(NoteSelectionListener listener) {

        this.listener = listener;
    }

    public boolean togglePlayback() {

        if (playing)
        {
            stopPlayback();
        } else {
            startPlayback();
        }

        return playing;
    }

    public void stopIfPlaying() {

        if (playing) {
            stopPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (playing) {
            long interval = System.currentTimeMillis() - lastCompletionTime;
            // Completions less than 2300 ms after the last accepted one are dropped; for example,
            // one arriving 2000 ms later is ignored.
            if (interval >= 2300) {
                lastCompletionTime = System.currentTimeMillis();
                playNext();
            }
        }
    }

    @Override
    public void onPause() {

        player.onPause();
        // Because playing is cleared here, a following onResume takes the player.onResume branch,
        // and playback must be started again with togglePlayback.
        playing = false;
    }

    @Override
    public void onResume() {

        if (playing) {
            resumePlayback();
        } else {
            player.onResume();
        }
    }
}
