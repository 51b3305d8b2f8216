package pl.weldevo.simpleguitartuner.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Builds audio dispatchers.
 */
public final class AudioDispatcherFactory {

    private AudioDispatcherFactory() {
    }

    /**
     * Starts recording 16-bit mono audio from the microphone and returns a dispatcher that reads
     * it. The caller runs the dispatcher on a thread.
     * @param sampleRate Sample rate in Hz.
     * @param bufferSize Samples in each buffer handed to the processors.
     * @param overlap Samples each buffer shares with the one before it.
     * @throws IllegalStateException when the recorder cannot be initialised.
     */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap)
            throws IllegalStateException {
        // In bytes, and negative for an unsupported format; max() then uses bufferSize * 2.
        // Example: bufferSize 2048 needs at least 4096 bytes.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Two bytes a sample; the recorder's buffer holds at least one whole dispatcher buffer.
        int recorderBufferSize = Math.max(minBufferSize, bufferSize * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);
        // A recorder that failed to initialise is still released before throwing.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("AudioRecord could not be initialized");
        }
        // Recording starts before the dispatcher runs; the dispatcher releases the recorder when
        // its run ends.
        audioRecord.startRecording();
        return new AudioDispatcher(audioRecord, sampleRate, bufferSize, overlap);
    }
}
