package pl.weldevo.simpleguitartuner.serialized;

/**
 * The reference frequency of A4 (440 Hz by default) that every note is shifted by.
 */
public class ConcertPitch {

    private static final double DEFAULT_FREQUENCY = 440.0;
    private static final double LOG_OF_TWO = Math.log(2.0);

    private double frequency = DEFAULT_FREQUENCY;

    // Transient, so Gson neither stores nor restores it.
    private transient Runnable dataChangedListener;

    public ConcertPitch() {
    }

    public double getFrequency() {
        return frequency;
    }

    /**
     * @return the shift from 440 Hz in cents, for example 444 Hz gives about +15.7 cents.
     */
    public double getShiftInCents() {
        // Cents are 1200 times the base-2 logarithm of the ratio: 444 / 440 ≈ 1.00909, log2 of
        // that ≈ 0.013057, and times 1200 ≈ 15.67.
        return 1200 * Math.log(frequency / DEFAULT_FREQUENCY) / LOG_OF_TWO;
    }

    public void shiftByHz(double hz) {
        // Adds plain Hz, so the same step is a bigger change in cents at lower frequencies. The
        // listener runs after every change.
        frequency += hz;
        notifyDataChanged();
    }

    public void shiftByCents(double cents) {
        // This is the inverse of getShiftInCents: +1200 cents doubles the frequency, and 440 Hz
        // shifted by +15.67 cents gives about 444 Hz.
        frequency *= Math.pow(2, cents / 1200);
        notifyDataChanged();
    }

    public void applyConcertPitchOnNote(Note note) {
        note.setConcertShiftInCents(getShiftInCents());
    }

    public void setDataChangedListener(Runnable dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    /**
     * There may be no listener; changes made before one is set notify nobody.
     */
    private void notifyDataChanged() {
        if (dataChangedListener != null) {
            dataChangedListener.run();
        }
    }
}
