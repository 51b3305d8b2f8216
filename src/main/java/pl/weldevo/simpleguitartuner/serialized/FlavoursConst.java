package pl.weldevo.simpleguitartuner.serialized;

/**
 * Names of the 12 pitch classes, from C upwards, in each note naming, and reference player
 * constants.
 */
public final class FlavoursConst {

    /**
     * All three name arrays are indexed by pitch class, from C = 0 to B = 11, so they must keep
     * the same length and order.
     */
    public static final String[] americanSoundNames = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
    };

    // German style: the American B flat (A#) is B and the American B is H.
    public static final String[] europeanSoundNames = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "B", "H"
    };

    public static final String[] solmizationSoundNames = {
            "Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#", "Sol", "Sol#", "La", "La#", "Si"
    };

    private static final int PLAY_EACH_SOUND_REPEATS_COUNT = 2;

    private FlavoursConst() {
    }

    /**
     * How many times the reference player plays each note before moving to the next one.
     */
    public static int getPlayEachSoundManagerRepeatsCount(Instrument instrument) {
        // The instrument is not consulted, so every instrument repeats each note twice.
        return PLAY_EACH_SOUND_REPEATS_COUNT;
    }
}
