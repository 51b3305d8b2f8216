package pl.weldevo.simpleguitartuner.pitch;

/**
 * One result of pitch detection: the pitch, how clear it was, when it was heard and for how long
 * the same note had been heard without a break.
 */
public class PitchSample {

    private float pitch;
    private float clarity;
    private long timestamp;
    private double duration;

    /**
     * An empty sample: pitch 0, clarity 0, timestamp 0 and duration 0.
     */
    public PitchSample() {
    }

    /**
     * @param pitch Pitch in Hz, -1 when no pitch was found.
     * @param clarity From 0 (noise) to 1 (a clean periodic sound).
     * @param timestamp Time of the sample in ms.
     * @param duration Time in ms for which the same note has been heard, 0 for a new note.
     */
    public PitchSample(float pitch, float clarity, long timestamp, double duration) {
        this.pitch = pitch;
        this.clarity = clarity;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /**
     * Builds a new object from the four primitive fields, so the copy and this sample share no
     * state.
     */
    @Override
    public PitchSample clone() {
        return new PitchSample(pitch, clarity, timestamp, duration);
    }

    public float getPitch() {
        return pitch;
    }

    public float getClarity() {
        return clarity;
    }

    /**
     * Clarity is the only field with a setter: pitch, timestamp and duration stay as they were
     * constructed.
     */
    public void setClarity(float clarity) {
        this.clarity = clarity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getDuration() {
        return duration;
    }
}
