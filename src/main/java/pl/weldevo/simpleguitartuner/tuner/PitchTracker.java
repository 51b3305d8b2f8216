package pl.weldevo.simpleguitartuner.tuner;

import java.util.ArrayList;
import java.util.Collections;

import pl.weldevo.simpleguitartuner.dsp.FrequencyMath;
import pl.weldevo.simpleguitartuner.pitch.PitchSample;

/**
 * An implementation of pitch source that keeps a window of recent samples
 * and picks an estimate from them, ignoring jumps to harmonics of the current pitch.
 * The tracker requires that sample clarity > 0.1 and sample pitch >= 20.0f.
 * Otherwise, the frequency sample is not added to the window.
 */
public class PitchTracker implements PitchSource {

    private PitchSample current;
    private ArrayList<PitchSample> history;
    private int windowSize;

    /**
     * Initializes tracker and sets a windows size.
     * @param windowSize The number of samples in the window.
     * Must be greater than 4.
     * @throws IllegalArgumentException The window size must be greater than 4.
     */
    public PitchTracker(int windowSize) {

        // At least 5 samples are needed, because updateEstimate looks back two samples once the
        // window holds windowSize/2 of them.
        if (windowSize < 5) {
            throw new IllegalArgumentException("windowSize must be greater than 4");
        }
        this.windowSize = windowSize;
        this.current = new PitchSample();
        this.history = new ArrayList<>();
    }
    /**
     * Tries the clearest sample first, then the longest-lasting one. The new sample is favoured by
     * 0.05 clarity, and nothing changes if it matches neither.
     */
    private void chooseCandidate(PitchSample maxDurationSample, PitchSample maxClaritySample, PitchSample candidate) {

        if (isSameNote(candidate, maxClaritySample)) {
            setEstimate(candidate, maxClaritySample, 0.05f);
        } else if (isSameNote(candidate, maxDurationSample)) {
            setEstimate(candidate, maxDurationSample, 0.05f);
        }

    }

    /**
     * Below half a window (with the default 7, fewer than 3 samples), the clearest sample is used
     * as the estimate. From there on, a new note can restart the window; otherwise the estimate is
     * chosen among samples that agree.
     */
    private void updateEstimate(PitchSample sample) {

        int historySize = history.size();
        if (historySize > 0) {
            int minimumCount = windowSize / 2;
            if (historySize < minimumCount) {
                PitchSample theMostClarity = maxByClarity(history);
                current = theMostClarity.clone();
            } else {
                // Index size-2 is the sample before the one just added. This needs historySize >=
                // 2, which the window minimum of 5 ensures, since 5/2 = 2.
                PitchSample prev = history.get(historySize - 2);
                if (shouldSwitch(sample, prev)) {
                    resetWindow(sample, prev);
                } else {
                    PitchSample theLongest = maxByDuration(history);
                    PitchSample theMostClarity = maxByClarity(history);
                    if (isSameNote(sample, theLongest) && isSameNote(sample, theMostClarity)) {
                        setEstimate(sample, theMostClarity, 0);
                    } else {
                        chooseCandidate(theLongest, theMostClarity, sample);
                    }
                }
            }
        }
    }

    /**
     * The bands run 1.8–2.2×, 2.7–3.3×, 0.45–0.55× and 0.305–0.375×, with exclusive bounds. For a
     * 110 Hz reference, anything between 198 and 242 Hz counts as a harmonic.
     */
    private static boolean isHarmonicOf(float frequency1, float frequency2) {
        // Checks whether frequency1 is near 2, 3, 1/2 or 1/3 of frequency2.
        if (1.8f * frequency2 < frequency1 && frequency1 < 2.2f * frequency2) {
            return true;
        }
        else if (2.7f * frequency2 < frequency1 && frequency1 < 3.3f * frequency2) {
            return true;
        }
        else if (0.45f * frequency2 < frequency1 && frequency1 < 0.55f * frequency2) {
            return true;
        }
        else if (0.305f * frequency2 < frequency1 && frequency1 < frequency2 * 0.375f) {
            return true;
        }
        return false;
    }
    /**
     * Decides whether the window should be restarted with the new sample:
     * when a different note has lasted over 1500 ms, or when the sample rises sharply
     * and is neither the current note nor a clearer harmonic of it.
     * @param sample The current sample.
     * @param prev The previous sample in the window.
     */
    private boolean shouldSwitch(PitchSample sample, PitchSample prev) {

        boolean sameNote = isSameNote(sample, current);

        // Measured from the timestamp of the current estimate, so it is only true once a different
        // note has lasted more than 1500 ms.
        boolean longExistedNote = sample.getTimestamp() - current.getTimestamp() > 1500 &&!sameNote;
        if (longExistedNote || isRisingExceedOrNear(sample, prev)) {
            return true;
        }
        return false;
    }

    /**
     * Compares durations, not pitches. It is true when the sample's duration is more than 2.0
     * above the previous one's, unless the sample is the current note or a harmonic at least 0.05
     * clearer than it.
     */
    private boolean isRisingExceedOrNear(PitchSample sample, PitchSample prev) {

        if (isRising(sample, prev, 2.0f)) {
            boolean sameNoteAsCurrent = isSameNote(sample, current);
            if (sameNoteAsCurrent) {
                return false;
            }
            if (isHarmonicOf(sample.getPitch(), current.getPitch()) && sample.getClarity() > current.getClarity() + 0.05f) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The candidate with the higher clarity wins, with clarityBonus added to candidate1's clarity.
     * The estimate is left unchanged if the winner lies in a harmonic band of it.
     */
    private void setEstimate(PitchSample candidate1, PitchSample candidate2, float clarityBonus) {

        PitchSample proposal;
        proposal = candidate1.getClarity() + clarityBonus > candidate2.getClarity() ? candidate1 : candidate2;
        if (!isHarmonicOf(proposal.getPitch(), current.getPitch())) {
            current = proposal;
        }
    }

    private static PitchSample last(ArrayList<PitchSample> samples) {

        int lastIndex = samples.size() - 1;
        return samples.get(lastIndex);
    }

    /**
     * Sorts a copy so the history order is kept. Throws on an empty list, but callers only reach
     * it with a non-empty history.
     */
    private static PitchSample maxByClarity(ArrayList<PitchSample> history) {

        ArrayList<PitchSample> dst = (ArrayList<PitchSample>)history.clone();
        Collections.sort(dst, (a, b) -> Float.compare(a.getClarity(), b.getClarity()));
         return last(dst);
    }

    /**
     * Returns an empty PitchSample for an empty history.
     */
    static PitchSample maxByDuration(ArrayList<PitchSample> history) {

        ArrayList<PitchSample> dst = (ArrayList<PitchSample>)history.clone();
        if (dst.size() > 0) {
            Collections.sort(dst, (a, b) -> Double.compare(a.getDuration(), b.getDuration()));
            return last(dst);
        }
        return new PitchSample();
    }

    private boolean isRising(PitchSample sample, PitchSample prev, float durationMargin) {

        return sample.getDuration() > prev.getDuration() + durationMargin;
    }

    /**
     * Two samples count as the same note when they are less than 50 cents apart. For example, 440
     * Hz and 452 Hz are about 46 cents apart, so they match.
     */
    static boolean isSameNote(PitchSample sample1, PitchSample sample2){

        final double r = 0.5;
        double noteLog1 = FrequencyMath.frequencyToCents(sample1.getPitch());
        double noteLog2 = FrequencyMath.frequencyToCents(sample2.getPitch());
        return Math.abs(noteLog1 - noteLog2) < r * 100;

    }

    private void clearHistory() {

        history.clear();
    }

    /**
     * Clears older history samples and adds new pitch samples.
     * @param newPitchSample The newest sample in the window.
     * @param lastHistorySample The previous sample in the window.
     */
    private void resetWindow(PitchSample newPitchSample, PitchSample lastHistorySample) {

        // Lowers the old estimate's clarity by 0.05 before re-adding it, so newer samples win
        // ties. The new window holds three entries: old estimate, new sample, previous sample.
        history.clear();
        current.setClarity(current.getClarity() - 0.05f);
        history.add(current.clone());
        history.add(newPitchSample);
        history.add(lastHistorySample);
        current = maxByClarity(history);
    }

    @Override
    public float getPitch() {

        return current.getPitch();
    }

    /**
     * Clears only the window. The last estimate stays and getPitch keeps returning it.
     */
    @Override
    public void reset() {

        clearHistory();
    }

    @Override
    public void addSample(PitchSample sample) {

        // Copied so that later changes to the window do not affect the caller's object.
        sample = sample.clone();
        if (sample.getClarity() > 0.1f && sample.getPitch() >= 20.0f) {
            // Keeps at most windowSize samples by dropping the oldest.
            if (history.size() == windowSize) {
                history.add(sample);
                history.remove(0);
            } else {
                history.add(sample);
            }
            updateEstimate(sample);
        }
    }

    /**
     * Creates tracker and sets a windows size.
     * The window size will be set to 7 samples.
     */
    public PitchTracker() {

        this(7);
    }
}
