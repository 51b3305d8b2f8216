package pl.weldevo.simpleguitartuner.tuner;

import pl.weldevo.simpleguitartuner.pitch.PitchSample;

/**
 * Contract that should provide pitch samples from pitch detection algorithm.
 */

public interface PitchSource {
    /**
     * Add a pitch sample to source of pitches.
     * @param pitchSample Pitch sample.
     */
    void addSample(PitchSample pitchSample);
    /**
     * Get a current pitch. It can be estimate or sample of detected pitch
     * and it depends on implementation of the source.
     * @return An estimate of pitch.
     */
    float getPitch();
    /**
     * Resets source of pitches.
     */
    void reset();
}
