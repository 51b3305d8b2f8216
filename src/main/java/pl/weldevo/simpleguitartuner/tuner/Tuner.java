/*
 * Central tuner that turns microphone pitch samples into note and frequency updates for the
 * display, and relays setting changes. Audio is read by a dispatcher thread; each pitch sample
 * goes through the PitchSource, and frequencies that changed enough are posted to the main thread.
 * There, in AUTO mode, a frequency outside the current note picks a new note built with the
 * concert pitch. Setting changes that come from TunerSettingsBinder are passed to the controller
 * and the optional settings listener, and are then saved. The mode is OFF until startDetection
 * succeeds, becomes AUTO after that, and returns to OFF with disableDetection.
 */
package pl.weldevo.simpleguitartuner.tuner;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import pl.weldevo.simpleguitartuner.audio.AudioDispatcher;
import pl.weldevo.simpleguitartuner.audio.AudioDispatcherFactory;
import pl.weldevo.simpleguitartuner.audio.AudioEvent;
import pl.weldevo.simpleguitartuner.pitch.PitchDetectionProcessor;
import pl.weldevo.simpleguitartuner.pitch.PitchHandler;
import pl.weldevo.simpleguitartuner.pitch.PitchSample;
import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

public class Tuner extends TunerSettingsBinder
        implements PitchHandler, InstrumentSettingsListener,  NoteIndexListener {
    public enum Mode {
        AUTO, MANUAL, PLAY, OFF
    }
    private TunerDisplayListener displayListener;
    private TunerController controller;
    /**
     * Filled and read on the dispatcher thread in onPitchSample, and cleared by startDetection
     * before each new dispatcher.
     */
    private final PitchSource pitchSource;
    private Note currentNote;
    private AudioDispatcher audioDispatcher;
    private InstrumentSettingsListener settingsListener;
    private Mode mode;

    /**
     * Last frequency posted to the main thread; it is written on the dispatcher thread.
     */
    private float lastDisplayedFrequency;
    /**
     * Bound to the main looper, so onPitchDetected and the display updates run on the main thread.
     */
    private final Handler handler;

    /**
     * Creates the tuner with source of pitch and tuner controller.
     * @param context Android context.
     * @param pitchSource Source of pitch detection algorithm,
     *                    filters results before passing them to the tuner
     * @param controller Tuner controller in which are updated tuner settings.
     */
    public Tuner(Context context, PitchSource pitchSource, TunerController controller) {
        super(context);
        // Registers this tuner so that setting changes arrive at its setInstrument,
        // setTemperament, setConcertPitch and setLongSounds overrides.
        super.setTunerSettingListener(this);
        this.pitchSource = pitchSource;
        this.controller = controller;
        mode = Mode.OFF;
        handler = new Handler(context.getMainLooper());
        // Starts on the instrument's first note, the one the screen shows first.
        selectNoteIndex(0);
        // Pushes the saved instrument and long-sounds setting to the controller, so it can play
        // sounds before any setting changes.
        syncInstrument();
    }
    private boolean isOutOfCurrentNote(float frequency) {
        // A null current note counts as out of range, so the first detected frequency always
        // selects a note.
        return currentNote == null || !currentNote.containsFrequency(frequency);
    }
    private void onPitchDetected(float frequency) {
        processFrequency(frequency);
    }

    private void processFrequency(float frequency) {
        // Only AUTO mode picks a new note, and only when the frequency leaves the current note's
        // range; the display still gets every posted frequency.
        if (mode == Mode.AUTO && isOutOfCurrentNote(frequency)) {
            updateNote(Note.createFromFrequencyInHz(frequency, getSettings().getConcertPitch()));
        }
        if (displayListener != null) {
            displayListener.onFrequencyChanged(frequency);
        }
    }

    private void syncInstrument() {
        controller.setInstrument(getSettings().getInstrument());
        controller.setLongSounds(getSettings().isLongLengthSounds());
        if (settingsListener != null) {
            settingsListener.setInstrument(getSettings().getInstrument());
            settingsListener.setLongSounds(getSettings().isLongLengthSounds());
        }
    }

    /**
     * Tunes the note in place, first with the temperament and then with the concert pitch; a null
     * note is ignored. SoundPoolPlayer calls this before playing a note.
     */
    public void applyTuning(Note note) {
        if (note == null) {
            return;
        }      getSettings().getTemperament().setTemperamentOnNote(note);
        getSettings().getConcertPitch().applyConcertPitchOnNote(note);

    }

    private void updateNote(Note note) {
        currentNote = note;
        applyTuning(note);
        if (displayListener != null) {
            // These are read after applyTuning, so the range and target frequency include the
            // temperament and concert pitch.
            double minFreqInRange = note.getMinFrequencyInNoteRange();
            double maxFreqInRange = note.getMaxFrequencyInNoteRange();
            double frequency = note.getShiftedFrequencyInHz();
            String fullNoteName = note.getFullNoteName(getSettings().getNoteNaming());
            displayListener.onNoteRangeChanged(minFreqInRange, frequency, maxFreqInRange, fullNoteName, note);
            // In PLAY mode the shown frequency also jumps to the note's own frequency.
            if (mode == Mode.PLAY) {
                displayListener.onFrequencyChanged(frequency);
            }
        }
        // The controller is told last, after the note has been tuned and displayed.
        controller.setNote(note);
    }

    public double getShiftInCents() {
        return getSettings().getConcertPitch().getShiftInCents();
    }

    public Mode getMode() {
        return mode;
    }
    public boolean isActive() {
        return mode != Mode.OFF;
    }

    public boolean hasSingleNote() {
        return getSettings().getInstrument().getNoteArrayList().size() == 1;
    }
    public void resumeDetection() {
        // Restarts detection only if it was not turned off with disableDetection.
        if (mode != Mode.OFF) {
            startDetection();
        }
    }

    public void stopDetection() {
        stopDispatcher();
    }

    public void setDisplayListener(TunerDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    /**
     * Does nothing if a dispatcher is already running. If audio setup fails, it throws
     * IllegalStateException and the mode stays as it was.
     */
    public void startDetection() throws IllegalStateException {
        // A running dispatcher makes repeated calls do nothing.
        if (audioDispatcher == null) {
            try {
                // Clears the samples of an earlier run, so they cannot affect the new estimate.
                pitchSource.reset();
                // Buffers of 12288 samples that overlap by 8192 advance by 4096 samples, about 93
                // ms at 44100 Hz; 0.2 is the detection threshold.
                audioDispatcher = startDispatcher(12288, 8192,   0.2f, this);
                // Reached only after the dispatcher has started, so a failure leaves the mode
                // unchanged.
                mode = Mode.AUTO;
            }
            catch (Exception|Error e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void onPause() {
        controller.onPause();
    }

    public void onResume() {
        controller.onResume();
    }

    public void disableDetection() {
        // Stops the audio and sets OFF, so resumeDetection will not restart it.
        stopDispatcher();
        mode = Mode.OFF;
    }

    @Override
    public void setInstrument(Instrument instrument) {
        controller.setInstrument(instrument);

        if (settingsListener != null) {
            settingsListener.setInstrument(instrument);
        }
        // The new instrument starts on its first note.
        selectNoteIndex(0);
        saveSettings();
    }

    @Override
    public void onNoteSelected(int noteIndex) {
        // Indexes outside the instrument's note list are ignored.
        if (noteIndex < 0 || noteIndex >= getSettings().getInstrument().getNoteArrayList().size()) {
            return;
        }

        // In AUTO mode the detected note stays current, but the controller still receives the
        // index.
        if (getMode() != Mode.AUTO) {
            selectNoteIndex(noteIndex);
        }

        controller.onNoteSelected(noteIndex);
        // In AUTO mode currentNote is not changed above, so the frequency sent is that of the note
        // that was already current.
        notifyFrequency((float)currentNote.getShiftedFrequencyInHz());
    }

    private void selectNoteIndex(int index) {

        final Instrument instrument = getSettings().getInstrument();
        Note note = instrument.getNote(index);
        // If no note is returned, the current note is left as it is.
        if (note != null) {
            updateNote(note);
        }
    }

    @Override
    public void setTemperament(Temperament temperament) {
        if (settingsListener != null) {
            settingsListener.setTemperament(temperament);
        }
        saveSettings();
    }

    @Override
    public void onPitchSample(PitchSample sample, AudioEvent audioEvent) {

        pitchSource.addSample(sample);
        float frequency = pitchSource.getPitch();
        // Drops frequencies outside Note's range and changes of 0.015 Hz or less; for example,
        // 110.010 after 110.000 is not posted.
        if (Note.isInFrequencyRange(frequency) && isSignificantChange(frequency)) {
            lastDisplayedFrequency = frequency;
            // Moves the update from the dispatcher thread to the main thread.
            handler.post(()->onPitchDetected(frequency));
        }
    }

    private  boolean isSignificantChange(float frequency) {

        return Math.abs(frequency - lastDisplayedFrequency) > 0.015f;
    }

    @Override
    public void setConcertPitch(ConcertPitch concertPitch) {
        if (settingsListener != null) {
            settingsListener.setConcertPitch(concertPitch);
        }
        if (currentNote != null) {
            // Retunes the current note under the new concert pitch and refreshes the display.
            updateNote(currentNote);
        }
        saveSettings();
    }

    @Override
    public void setLongSounds(boolean longSounds) {
        controller.setLongSounds(longSounds);
        if (settingsListener != null) {
            settingsListener.setLongSounds(longSounds);
        }
        saveSettings();
    }

    private void notifyFrequency(float frequency) {

        if (displayListener != null) {
            displayListener.onFrequencyChanged(frequency);
        }
    }

    private int findSupportedSampleRate() {

        final int[] SAMPLE_RATES = {44100, 48000, 22050, 16000, 11025};
        // Tries the rates in order and takes the first one for which getMinBufferSize returns a
        // positive size; negative values are error codes for an unsupported configuration. If none
        // is accepted, 44100 is used.
        for (int sampleRate : SAMPLE_RATES) {
            int minBufLength = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufLength > 0) {
                return sampleRate;
            }
        }
        return 44100;
    }
    /**
     * Initializes AudioDispatcher that takes the samples from the microphone
     * and runs it on a new thread.
     * @param audioBufferSize The size of the audio buffer.
     * @param bufferOverlap The overlap between consecutive buffers.
     * @param threshold Threshold passed to the pitch detection processor.
     * @param pitchHandler Handler that receives detected pitch samples.
     * @return The AudioDispatcher that streams samples from microphone.
     */
    private AudioDispatcher startDispatcher(int audioBufferSize,
                                            int bufferOverlap, float threshold, PitchHandler pitchHandler)
            throws IllegalStateException, IllegalArgumentException, Error {
        final int sampleRate = findSupportedSampleRate();
        final AudioDispatcher audioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate,
                audioBufferSize, bufferOverlap);
        PitchDetectionProcessor pitchProcessor =
                new PitchDetectionProcessor(sampleRate, audioBufferSize, threshold, pitchHandler);
        audioDispatcher.addAudioProcessor(pitchProcessor);
        // The dispatcher runs on its own thread, so pitch samples reach onPitchSample off the main
        // thread.
        new Thread(audioDispatcher,"Audio Dispatcher").start();
        return audioDispatcher;
    }
    private void stopDispatcher() {
        if (audioDispatcher != null) {
            audioDispatcher.stop();
            // Clearing the field lets startDetection create a new dispatcher.
            audioDispatcher = null;
        }
    }

}
