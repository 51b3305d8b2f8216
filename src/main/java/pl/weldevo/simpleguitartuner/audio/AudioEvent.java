package pl.weldevo.simpleguitartuner.audio;

/**
 * One buffer of audio samples (from -1 to 1) and its place in the stream.
 */
public class AudioEvent {

    private final float[] floatBuffer;
    private final int sampleRate;
    private final long samplesProcessed;

    /**
     * @param floatBuffer The samples, from -1 to 1.
     * @param sampleRate Sample rate in Hz.
     * @param samplesProcessed Number of stream samples before the first sample of the buffer.
     */
    public AudioEvent(float[] floatBuffer, int sampleRate, long samplesProcessed) {
        this.floatBuffer = floatBuffer;
        this.sampleRate = sampleRate;
        this.samplesProcessed = samplesProcessed;
    }

    public float[] getFloatBuffer() {
        // Not a copy: the dispatcher overwrites this array for the next buffer.
        return floatBuffer;
    }

    /**
     * @return time of the buffer's first sample in ms since the stream started.
     */
    public long getTimeStamp() {
        // Multiplied before dividing to keep whole ms. Example: 22050 samples at 44100 Hz give 500
        // ms.
        return samplesProcessed * 1000 / sampleRate;
    }
}
