package pl.weldevo.simpleguitartuner.pitch;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;
import pl.weldevo.simpleguitartuner.dsp.FrequencyMath;

/**
 * Detects the pitch of each audio buffer with the YIN algorithm (de Cheveigné and Kawahara, 2002)
 * and hands the result to a PitchHandler.
 */
public class PitchDetectionProcessor {

    // The lowest frequency searched for; Note does not go below it.
    private static final float MIN_FREQUENCY = 26.0f;

    private final int sampleRate;
    private final float threshold;
    private final PitchHandler handler;
    private final float[] yinBuffer;
    private final float[] differences;
    /**
     * The sample of the buffer before, used to extend a held note's duration.
     */
    private PitchSample previous = new PitchSample();

    /**
     * @param sampleRate Sample rate of the audio in Hz.
     * @param bufferSize Size of the buffers that process receives.
     * @param threshold YIN's absolute threshold on the normalised difference, for example 0.2.
     * @param handler Receives a sample for every buffer.
     */
    public PitchDetectionProcessor(int sampleRate, int bufferSize, float threshold, PitchHandler handler) {
        this.sampleRate = sampleRate;
        this.threshold = threshold;
        this.handler = handler;
        // Periods are searched up to the lowest frequency, but at most over half the buffer, so the
        // other half is left for the integration window.
        int maxPeriod = (int) Math.ceil(sampleRate / MIN_FREQUENCY) + 2;
        // Example: 44100 Hz gives ceil(1696.2) + 2 = 1699, so a 2048-sample buffer searches only
        // up to 1024.
        yinBuffer = new float[Math.min(bufferSize / 2, maxPeriod)];
        // Keeps the raw d(tau) for interpolation, as yinBuffer is overwritten with d'.
        differences = new float[yinBuffer.length];
    }

    /**
     * Finds the pitch of the buffer and hands it on. When no pitch is found the sample has pitch
     * -1 and clarity 0.
     */
    public void process(AudioEvent audioEvent) {
        float[] buffer = audioEvent.getFloatBuffer();
        float pitch = -1;
        float clarity = 0;

        difference(buffer);
        cumulativeMeanNormalizedDifference();
        int tau = absoluteThreshold();
        if (tau != -1) {
            // Near 1 when d' at tau is near 0, a clean period.
            clarity = 1 - yinBuffer[tau];
            // Period in samples to Hz. Example: tau 100.5 at 44100 Hz gives about 438.8 Hz.
            pitch = sampleRate / parabolicInterpolation(tau);
        }

        long timestamp = audioEvent.getTimeStamp();
        double duration = 0;
        // Duration adds up while each pitch stays within 50 cents of the one before; silence or a
        // note change restarts it at 0.
        if (pitch > 0 && previous.getPitch() > 0 && isSameNote(pitch, previous.getPitch())) {
            duration = previous.getDuration() + (timestamp - previous.getTimestamp());
        }
        PitchSample sample = new PitchSample(pitch, clarity, timestamp, duration);
        previous = sample;
        handler.onPitchSample(sample, audioEvent);
    }

    /**
     * Step 2: d(tau), the squared difference between the first half of the buffer and the same
     * window moved by tau samples.
     */
    private void difference(float[] buffer) {
        int window = buffer.length / 2;
        // With buffers of bufferSize samples, tau stays below half, so j + tau stays inside the
        // buffer.
        for (int tau = 0; tau < yinBuffer.length; tau++) {
            float sum = 0;
            for (int j = 0; j < window; j++) {
                float delta = buffer[j] - buffer[j + tau];
                sum += delta * delta;
            }
            yinBuffer[tau] = differences[tau] = sum;
        }
    }

    /**
     * Step 3: d'(tau) = d(tau) divided by the mean of d over 1..tau, with d'(0) = 1. Silence, where
     * every difference is 0, gives 1 everywhere.
     */
    private void cumulativeMeanNormalizedDifference() {
        yinBuffer[0] = 1;
        float runningSum = 0;
        for (int tau = 1; tau < yinBuffer.length; tau++) {
            runningSum += yinBuffer[tau];
            // Multiplying by tau divides by the mean: d(tau) / (runningSum / tau).
            yinBuffer[tau] = runningSum > 0 ? yinBuffer[tau] * tau / runningSum : 1;
        }
    }

    /**
     * Step 4: the first tau whose d' falls below the threshold, followed down to the bottom of
     * that dip. Returns -1 when d' never falls below the threshold.
     */
    private int absoluteThreshold() {
        // tau 0 and 1 are never taken as a period.
        for (int tau = 2; tau < yinBuffer.length; tau++) {
            if (yinBuffer[tau] < threshold) {
                // Walks down to the bottom of the dip, so an early crossing still gives the best
                // period.
                while (tau + 1 < yinBuffer.length && yinBuffer[tau + 1] < yinBuffer[tau]) {
                    tau++;
                }
                return tau;
            }
        }
        return -1;
    }

    /**
     * Step 5: the vertex of the parabola through the raw d (not d', whose normalisation biases the
     * period) at tau - 1, tau and tau + 1, for a period finer than one sample.
     */
    private float parabolicInterpolation(int tau) {
        // At an edge a neighbour is missing, so the whole tau is used.
        if (tau < 1 || tau + 1 >= yinBuffer.length) {
            return tau;
        }
        float s0 = differences[tau - 1];
        float s1 = differences[tau];
        float s2 = differences[tau + 1];
        float denominator = 2 * (s0 - 2 * s1 + s2);
        // Zero when the three points lie on a line and there is no vertex.
        if (denominator == 0) {
            return tau;
        }
        // Example: d of 4, 1 and 2 gives 2 * (4 - 2 + 2) = 8 and tau + 2 / 8, a quarter sample
        // later.
        return tau + (s0 - s2) / denominator;
    }

    /**
     * Less than 50 cents apart.
     */
    private static boolean isSameNote(float pitch1, float pitch2) {
        // 50 cents is half a semitone.
        return Math.abs(FrequencyMath.frequencyToCents(pitch1) - FrequencyMath.frequencyToCents(pitch2)) < 50;
    }
}
