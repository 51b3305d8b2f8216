/*
 * Converts between frequency in hertz, fractional MIDI pitch and cents on the equal-tempered
 * scale, where 12 MIDI steps or 1200 cents double the frequency and MIDI 69 is 440 Hz; Note builds
 * on these.
 */
package pl.weldevo.simpleguitartuner.dsp;

public final class FrequencyMath
{
    private static final double LOG_OF_TWO = Math.log(2.0);

    public static double frequencyToCents(double frequencyInHz)
    {
        double result = -1.0d;

        if (frequencyInHz > 0) {
            result = 1200 * Math.log(frequencyInHz / 8.17579892) / LOG_OF_TWO;
        }
        return result;
    }

    public static double frequencyToMidi(double frequencyInHz)
    {
        // Only exactly 0 Hz maps to 0; 880 Hz gives 69 + 12 = 81.
        return frequencyInHz != 0 ? 69 + 12 * Math.log(frequencyInHz / 440) / LOG_OF_TWO : 0;
    }

    public static double midiToFrequency(double midi)
    {
        return Math.pow(2, (midi - 69) / 12) * 440;
    }

    public static double midiKeyToFrequency(int midiKey)
    {
        if (!(0 <= midiKey && midiKey <= 127)) {
            throw new IllegalArgumentException("MIDI keys are values from 0 to 127, inclusive " + midiKey + " is invalid.");
        }
        return midiToFrequency(midiKey);
    }
}
