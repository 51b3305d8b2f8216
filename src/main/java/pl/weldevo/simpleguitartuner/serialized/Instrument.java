/*
 * Holds one instrument tuning: a name, a sound prefix, a transposition and an ordered list of
 * Notes. Gson reads JSON into the private Wrapper shape, and the constructor turns each note
 * string into a Note through Note.createFromString. load reads a JSON array of such objects, while
 * createDefaultInstruments builds one six-string guitar tuning from an inline string. Lookups
 * match notes by MIDI number only.
 */
package pl.weldevo.simpleguitartuner.serialized;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Instrument
{
    public static final int INVALID_INDEX = -1;
    private String name;
    private String soundsPrefix;
    private int transposition = 0;
    private ArrayList<Note> noteArrayList;

    public Instrument(Wrapper wrapper)
    {
        assignValues(wrapper);
    }

    @SuppressWarnings("unused")
    private class Wrapper {
        private String name;
        private String[] notes;
        private String soundsPrefix;
        private int transposition;
    }

    private void assignValues(Wrapper wrapper)
    {
        this.name = wrapper.name;
        this.soundsPrefix = wrapper.soundsPrefix;
        this.noteArrayList = new ArrayList<>();
        // notes must be present in the JSON, since the loop reads it without a null check; a
        // string without octave digits throws IllegalArgumentException from the note parser.
        for (final String noteStr : wrapper.notes) {
            final Note note = Note.createFromString(noteStr);
            this.noteArrayList.add(note);
        }
        this.transposition = wrapper.transposition;
    }

    public static ArrayList<Instrument> createDefaultInstruments()
    {
        final Gson gson = new Gson();
        final String standardNoteNames = "{ \"name\": \"Guitar, Standard\", \"notes\": [ \"E2\", \"A2\", \"D3\", \"G3\", \"B3\", \"E4\" ] }";
        final Wrapper w = gson.fromJson(standardNoteNames, Wrapper.class);

        final ArrayList<Instrument> instruments = new ArrayList<>();

        instruments.add(createInstrument(w));
        return instruments;
    }

    private static Instrument createInstrument(Wrapper w) {
        return new Instrument(w);
    }

    public boolean contains(Note note)
    {
        boolean result = false;
        if (this.findNoteIndex(note) != INVALID_INDEX) {
            result = true;
        }
        return result;
    }

    public int findNoteIndex(Note note)
    {
        int result = INVALID_INDEX;

        if (note == null)
            return result;

        // Compares only MIDI numbers, so temperament and concert shifts are ignored; the first
        // match wins, and a null note or no match gives INVALID_INDEX.
        for (int i = 0; i < noteArrayList.size(); i++) {
            if(noteArrayList.get(i).getMidiNoteNumber() == note.getMidiNoteNumber()) {
                result = i;
                break;
            }
        }

        return result;
    }

    public String getName()
    {
        return name;
    }

    public Note getNote(int index)
    {
        // An index out of range gives null rather than an exception.
        Note result = null;
        if (this.noteArrayList != null) {
            if (index >= 0 && index < this.noteArrayList.size()) {
                result = this.noteArrayList.get(index);
            }
        }
        return result;
    }

    public ArrayList<Note> getNoteArrayList()
    {
        // Returns the live list, so changes made through it alter this instrument.
        return this.noteArrayList;
    }

    public String getSoundsPrefix()
    {
        return this.soundsPrefix;
    }

    public int getTransposition()
    {
        return this.transposition;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    public static ArrayList<Instrument> load(InputStream inputStream)
    {
        final Gson gson = new Gson();
        // Expects a top-level JSON array; each element becomes one Instrument in file order.
        final Wrapper[] wrappers = gson.fromJson(new InputStreamReader(inputStream), Wrapper[].class);
        final ArrayList<Instrument> instruments = new ArrayList<>();

        for (final Wrapper w : wrappers) {
            instruments.add(createInstrument(w));
        }

        return instruments;
    }
}
