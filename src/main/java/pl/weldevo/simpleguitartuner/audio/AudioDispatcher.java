package pl.weldevo.simpleguitartuner.audio;

import android.media.AudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.weldevo.simpleguitartuner.pitch.PitchDetectionProcessor;

/**
 * Reads a recording AudioRecord in overlapping buffers and hands each buffer to its processors.
 * Run it on its own thread; it releases the recorder when it ends.
 */
public class AudioDispatcher implements Runnable {

    private final AudioRecord audioRecord;
    private final int sampleRate;
    private final int bufferSize;
    private final int overlap;
    /**
     * Copy-on-write, so processors can be added from another thread while run() iterates.
     */
    private final List<PitchDetectionProcessor> processors = new CopyOnWriteArrayList<>();
    /**
     * Written by stop() on another thread and read by the loop, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Read and written only under this object's lock, by stop() and release().
     */
    private boolean released;

    /**
     * @param audioRecord A 16-bit mono recorder that is already recording.
     * @param sampleRate Its sample rate in Hz.
     * @param bufferSize Samples in each buffer handed to the processors.
     * @param overlap Samples each buffer shares with the one before it.
     */
    public AudioDispatcher(AudioRecord audioRecord, int sampleRate, int bufferSize, int overlap) {
        this.audioRecord = audioRecord;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.overlap = overlap;
    }

    public void addAudioProcessor(PitchDetectionProcessor processor) {
        processors.add(processor);
    }

    /**
     * The first buffer is read in full; after that the last overlap samples move to the front and
     * only bufferSize - overlap new samples are read. Ends on stop() or when the recorder gives no
     * more samples.
     */
    @Override
    public void run() {
        final short[] shortBuffer = new short[bufferSize];
        // One array for every event: a processor must be done with it before process returns.
        final float[] floatBuffer = new float[bufferSize];
        long samplesProcessed = 0;
        int offset = 0;
        try {
            while (!stopped && read(shortBuffer, floatBuffer, offset)) {
                AudioEvent audioEvent = new AudioEvent(floatBuffer, sampleRate, samplesProcessed);
                for (PitchDetectionProcessor processor : processors) {
                    processor.process(audioEvent);
                }
                // Example: bufferSize 2048, overlap 1024 moves samples 1024 to 2047 to the front,
                // and the next read refills 1024 to 2047.
                System.arraycopy(floatBuffer, bufferSize - overlap, floatBuffer, 0, overlap);
                // Advances by the new samples only, so each event's count is the stream index of
                // its first sample; the first event's is 0.
                samplesProcessed += bufferSize - overlap;
                offset = overlap;
            }
        } finally {
            // Set however the loop ended, including by an exception from a processor.
            stopped = true;
            release();
        }
    }

    /**
     * Fills floatBuffer from offset to its end. Returns false when the recorder gives nothing
     * (stopped, released or in error), which ends the stream.
     */
    private boolean read(short[] shortBuffer, float[] floatBuffer, int offset) {
        int position = offset;
        while (position < bufferSize) {
            // Reads into the same positions as floatBuffer, so index i lines up in both arrays.
            int count = audioRecord.read(shortBuffer, position, bufferSize - position);
            // A partly filled buffer is dropped, never processed.
            if (count <= 0 || stopped) {
                return false;
            }
            for (int i = position; i < position + count; i++) {
                // Dividing by 32768 maps -32768 to -1 and 32767 to just under 1.
                floatBuffer[i] = shortBuffer[i] / 32768.0f;
            }
            position += count;
        }
        return true;
    }

    /**
     * Ends the dispatching. The recorder is stopped here so that a blocked read returns, and it is
     * released by the dispatching thread once the loop has ended.
     */
    public synchronized void stop() {
        stopped = true;
        if (!released) {
            // Skipped once released, since release() has stopped the recorder already.
            stopRecording();
        }
    }

    private synchronized void release() {
        if (!released) {
            released = true;
            stopRecording();
            audioRecord.release();
        }
    }

    private void stopRecording() {
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            // Not recording (any more): nothing to stop.
        }
    }
}
