package pl.weldevo.simpleguitartuner.pitch;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;

/**
 * Receives each pitch sample together with the audio buffer it was detected in.
 */
public interface PitchHandler {
    /**
     * The sample and the audio event describe the same buffer, so keep them paired when passing
     * them on.
     */
    void onPitchSample(PitchSample sample, AudioEvent audioEvent);
}
