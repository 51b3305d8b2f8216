/*
 * Represents a pitch as an integer MIDI note number plus two cent offsets, one for temperament and
 * one for concert pitch, whose sum moves the target frequency. Notes are built from a measured
 * frequency, a MIDI number or a name-plus-octave string; the double constructor keeps the
 * fractional remainder as temperament shift, the int one keeps none. getShiftedFrequencyInHz and
 * getShiftInCents(freq) compare a measured frequency with the shifted target through
 * FrequencyMath, and Temperament sets the temperament offset from the note's American name.
 */
package pl.weldevo.simpleguitartuner.serialized;

import java.util.Locale;

import pl.weldevo.simpleguitartuner.dsp.FrequencyMath;

public class Note
{
    /**
     * Half a semitone either side of the shifted pitch, so the ranges of adjacent semitones touch
     * at their edges.
     */
    private static final double MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE = 50.0;
    private static final double MAX_FREQUENCY_SHIFT_IN_CENTS = 50.0;
    private static final double MIN_FREQUENCY_SHIFT_IN_CENTS = -MAX_FREQUENCY_SHIFT_IN_CENTS;
    private final int midiNoteNumber;
    private double temperamentShiftInCents;
    private double concertShiftInCents;

    public static final String AMERICAN = "American";
    public static final String TO_STRING_FORMAT = "%s, freq: %.1f, midiId: %d";

    /**
     * toString returns the display names from the string constants, which the settings spinner
     * shows; declaration order matters because the binder maps spinner positions through values().
     */
    public enum NoteNaming {
        AMERICAN {
            public String toString() {
                return Note.AMERICAN;
            }
        },

        EUROPEAN {
            public String toString() {
                return Note.EUROPEAN;
            }
        },

        SOLMIZATION {
            public String toString() {
                return Note.SOLMIZATION;
            }
        }
    }

    public static final String EUROPEAN = "European";
    public static final String SOLMIZATION = "Solmization";

    /**
     * Rounds to the nearest MIDI number and keeps the remainder as temperament shift, within ±50
     * cents. Example: 445 Hz gives MIDI about 69.196, so note 69 with a shift of about 19.6 cents.
     */
    private Note(double frequencyInHz)
    {
        double samplePitchMidi = FrequencyMath.frequencyToMidi(frequencyInHz);
        midiNoteNumber = (int) Math.round(samplePitchMidi);
        temperamentShiftInCents = (samplePitchMidi - midiNoteNumber) * 100;
    }

    public static Note createFromFrequencyInHz(double frequencyInHz)
    {
        if (!isInFrequencyRange(frequencyInHz)) {
            final String exceptionMessage = String.format(Locale.US, "frequencyInHz must be between %f and %f",
                    26.0F, 12544.0F);
            throw new IllegalArgumentException(exceptionMessage);
        }

        return new Note(frequencyInHz);
    }

    /**
     * creates note with the given concert pitch shift applied
     */
    public static Note createFromFrequencyInHz(double frequencyInHz, ConcertPitch concertPitch)
    {
        final double concertPitchShiftInCents = concertPitch.getShiftInCents();

        double samplePitchMidi = FrequencyMath.frequencyToMidi(frequencyInHz);

        // The concert shift is taken off in semitones before rounding, so the note is chosen
        // against the shifted reference: a +20 cent shift turns MIDI 69.6 into 69.4, which rounds
        // to 69. This overload does no frequency range check.
        samplePitchMidi = samplePitchMidi - (concertPitchShiftInCents / 100);

        final int pitchAsMidiNumber = (int) Math.round(samplePitchMidi);
        // An int argument selects the int constructor, so only the rounded number is stored and
        // temperament shift stays 0.
        final Note result = new Note(pitchAsMidiNumber);
        result.setConcertShiftInCents(concertPitchShiftInCents);
        return result;
    }

    public static Note createFromString(String s)
    {
        return parseStringNote(s);
    }

    public static Note createNoteFromMidiId(int midiNoteNumber)
    {
        if (!isInMidiRange(midiNoteNumber)) {
            String exceptionMessage = String.format(Locale.US,
                    "midiNoteNumber must be in midi note range (from %d to %d",
                    21, 104);

            throw new IllegalArgumentException(exceptionMessage);
        }

        return new Note(midiNoteNumber);
    }

    /**
     * Matches case-insensitively; an unknown name silently falls back to index 0.
     */
    private static int getNoteIndex(String n)
    {
        final String[] names  = FlavoursConst.americanSoundNames;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(n)) {
                return i;
            }
        }

        // default
        return 0;
    }

    private static Note parseStringNote(String s) throws IllegalArgumentException
    {
        // Digits give the octave and the rest the name: "E2" splits into "2" and "E". A string
        // with no digits fails to parse and is rethrown as IllegalArgumentException.
        final String notLetters = s.replaceAll("\\D+","");
        final String notDigits = s.replaceAll("[0-9]+","");

        int midiId = 0;
        try {
            midiId = Integer.parseInt(notLetters);
        } catch (NumberFormatException e) {
            final String exceptionMessage = "Error parsing argument:" + s;
            throw new IllegalArgumentException(exceptionMessage);
        }

        // Inverse of getOctaveIndex: octave 2 starts at (2 + 1) * 12 = 36, and the name's position
        // in americanSoundNames is added, so that array's order must match the midiNoteNumber % 12
        // indexing used for names.
        midiId = (midiId + 1) * 12 + getNoteIndex(notDigits);

        return new Note(midiId);
    }

    private Note(int midiNoteNumber)
    {
        this.midiNoteNumber = midiNoteNumber;
    }

    public static boolean isInFrequencyRange(double frequencyInHz)
    {
        // Both ends are inclusive.
        return ((26.0 <= frequencyInHz) &&
                (frequencyInHz <= 12544.0));
    }

    public static boolean isInMidiRange(int midiNoteNumber)
    {
        return ((21 <= midiNoteNumber) && (midiNoteNumber <= 104));
    }

    public boolean containsFrequency(double frequency)
    {
        return isInCentsRange(frequency, MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE);
    }

    /**
     * @return not shifted frequency (so frequency without concert pitch and temperament)
     */
    public double getBaseFrequencyInHz()
    {
        return FrequencyMath.midiKeyToFrequency(midiNoteNumber);
    }

    public String getBaseNoteName(NoteNaming noteNaming)
    {
        return this.getNoteName(noteNaming, midiNoteNumber % 12);
    }

    public String getBaseNoteName(NoteNaming noteNaming, int transposition)
    {
        // midiNoteNumber + transposition must not be negative, because % keeps the sign of the
        // dividend and a negative index fails the array lookup.
        return this.getNoteName(noteNaming, (midiNoteNumber + transposition) % 12);
    }

    public String getFullNoteName(NoteNaming noteNaming)
    {
        String result = null;
        int index = midiNoteNumber % 12;

        switch (noteNaming) {
            case AMERICAN:
                result = FlavoursConst.americanSoundNames[index] + getOctaveIndex();
                break;
            case EUROPEAN:
                result = FlavoursConst.europeanSoundNames[index] + getOctaveIndex();
                break;
            case SOLMIZATION:
                result = FlavoursConst.solmizationSoundNames[index] + getOctaveIndex();
                break;
        }

        return result;
    }

    /**
     * @return the max frequency in note range
     */
    public double getMaxFrequencyInNoteRange()
    {
        return this.getShiftedFrequencyInHz(MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE);
    }

    public int getMidiNoteNumber()
    {
        return this.midiNoteNumber;
    }

    /**
     * @return the min frequency in note range
     */
    public double getMinFrequencyInNoteRange()
    {
        return this.getShiftedFrequencyInHz(-MAX_DIFF_IN_CENTS_FOR_NOTE_RANGE);
    }

    public String getNoteName(NoteNaming noteNaming, int index)
    {
        String result = null;

        switch (noteNaming) {
            case AMERICAN:
                result = FlavoursConst.americanSoundNames[index];
                break;

            case EUROPEAN:
                result = FlavoursConst.europeanSoundNames[index];
                break;

            case SOLMIZATION:
                result = FlavoursConst.solmizationSoundNames[index];
                break;
        }

        return result;
    }

    public int getOctaveIndex(int transposition)
    {
        return (midiNoteNumber + transposition) / 12 - 1;
    }

    public int getOctaveIndex()
    {
        // Integer division: MIDI 60 gives 60 / 12 - 1 = 4, and 23 gives 0.
        return midiNoteNumber / 12 - 1;
    }

    /**
     * @param freq frequency in herzs
     * @return the difference in cents between freq and this note's shifted frequency
     */
    public double getShiftInCents(double freq)
    {
        // The fixed reference frequency inside frequencyToCents cancels in the subtraction, so the
        // result is 1200 times log2 of the ratio: 880 Hz against an unshifted note 69 gives +1200.
        final double inputFrequencyInCents = FrequencyMath.frequencyToCents(freq);
        final double noteFrequencyInCents = FrequencyMath.frequencyToCents(this.getShiftedFrequencyInHz());

        return inputFrequencyInCents - noteFrequencyInCents;
    }

    /** @return result is in midi-cents (1 cent == 100th of semitone)
     */
    public double getShiftInCents()
    {
        return this.temperamentShiftInCents + this.concertShiftInCents;
    }

    public double getShiftedFrequencyInHz(double shiftInCents)
    {
        // shiftInCents is an extra offset on top of the note's own shifts;
        // getMaxFrequencyInNoteRange passes +50 to reach the upper edge of the note range.
        double midi = midiNoteNumber + (shiftInCents + this.getShiftInCents()) / 100;
        return FrequencyMath.midiToFrequency(midi);
    }

    public double getShiftedFrequencyInHz()
    {
        double midi = midiNoteNumber + (this.getShiftInCents()) / 100;
        return FrequencyMath.midiToFrequency(midi);
    }

    public boolean isInCentsRange(double frequencyInHz, double rangeInCents)
    {
        // Both edges count as inside.
        return (Math.abs(this.getShiftInCents(frequencyInHz)) <= rangeInCents);
    }

    public void setConcertShiftInCents(double concertShiftInCents)
    {
        this.concertShiftInCents = concertShiftInCents;
    }

    public void setTemperamentShiftInCents(double temperamentShiftInCents)
    {
        this.temperamentShiftInCents = temperamentShiftInCents;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, TO_STRING_FORMAT, this.getFullNoteName(NoteNaming.AMERICAN),
                this.getShiftedFrequencyInHz(), this.getMidiNoteNumber());
    }
}
