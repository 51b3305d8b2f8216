/*
 * Maps each of the twelve American note names to a cent offset and applies it to Notes; lists are
 * read by Gson from a JSON array, or built from an inline equal-tempered default whose offsets are
 * all zero.
 */
package pl.weldevo.simpleguitartuner.serialized;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class Temperament {
    private String name;
    /**
     * Keys must equal the strings in americanSoundNames exactly, because setTemperamentOnNote
     * looks them up with a case-sensitive Map.get.
     */
    private Map<String, Double> shifts;

    public static ArrayList<Temperament> createDefaultTemperaments() {
        final Gson gson = new Gson();
        final String defaultTemperamentsJSON = "[ { \"name\": \"Equal tempered\", \"shifts\": { \"C\": 0.0, \"C#\": 0.0, \"D\": 0.0, \"D#\": 0.0,"
                + " \"E\": 0.0, \"F\": 0.0, \"F#\": 0.0, \"G\": 0.0, \"G#\": 0.0, \"A\": 0.0,"
                + " \"A#\": 0.0, \"B\": 0.0 } }]";
        final Temperament[] temperamentArray = gson.fromJson(defaultTemperamentsJSON,
                Temperament[].class);

        // Copied into a new ArrayList so callers can add or remove entries, which the fixed-size
        // list from Arrays.asList does not allow.
        return new ArrayList<>(Arrays.asList(temperamentArray));
    }

    static Temperament createTemperament(String s) {
        final Gson gson = new Gson();
        return gson.fromJson(s, Temperament.class);
    }

    public static ArrayList<Temperament> load(InputStream inputStream) {
        final Gson gson = new Gson();
        final Temperament[] temperamentArray = gson.fromJson(new InputStreamReader(inputStream),
                Temperament[].class);

        return new ArrayList<>(Arrays.asList(temperamentArray));
    }

    public String getName() {
        return name;
    }

    public void setTemperamentOnNote(Note note) {
        final String noteName = note.getBaseNoteName(Note.NoteNaming.AMERICAN);
        if (noteName != null) {
            // A name missing from shifts leaves the note's current temperament shift unchanged.
            final Double shiftInCents = shifts.get(noteName);
            if (shiftInCents != null) {
                note.setTemperamentShiftInCents(shiftInCents);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
