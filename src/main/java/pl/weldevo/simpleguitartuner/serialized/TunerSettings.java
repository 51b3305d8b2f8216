/*
 * Holds the tuner's chosen instrument, temperament, note naming, sound length, transposing flags
 * and concert pitch, and stores them as one Gson JSON string under a single key in the default
 * SharedPreferences. An instance comes either from createDefaultTunerSettings, which takes the
 * first entry of each list, or from loadSettings, which yields null when nothing usable is stored.
 * The instrument, temperament and long-sound setters forward the new value to a registered
 * listener, and concert pitch changes reach it through a callback installed with that listener.
 * Changes are written to storage only by save.
 */
package pl.weldevo.simpleguitartuner.serialized;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import pl.weldevo.simpleguitartuner.tuner.InstrumentSettingsListener;

public class TunerSettings {

    private static final String PREFS_KEY = "TunerSettings";

    private Instrument instrument;

    private Temperament temperament;

    /**
     * Gson skips transient fields, so the listener is never written and is null on a loaded
     * instance until setTunerSettingListener is called.
     */
    private transient InstrumentSettingsListener tunerSettingListener;

    private Note.NoteNaming noteNaming = Note.NoteNaming.AMERICAN;

    private boolean longLengthSounds;

    private boolean transposingNotationOn;

    private boolean transposingInfoShowed;

    private long version;

    private final ConcertPitch concertPitch = new ConcertPitch();

    /**
     * Both lists must be non-empty, or get(0) throws IndexOutOfBoundsException; the boolean flags
     * stay false.
     */
    private TunerSettings(ArrayList<Temperament> available_temperaments, ArrayList<Instrument> available_instruments) {
        instrument = available_instruments.get(0);
        temperament = available_temperaments.get(0);
        longLengthSounds = false;
        version = 0;
    }

    public static TunerSettings createDefaultTunerSettings(ArrayList<Temperament> available_temperaments, ArrayList<Instrument> available_instruments) {
        return new TunerSettings(available_temperaments,available_instruments);
    }

    /**
     * Returns null when the key is absent or the JSON is malformed, so callers need to fall back
     * to createDefaultTunerSettings.
     */
    public static TunerSettings loadSettings(Context context) {
        Gson serializer = new Gson();
        TunerSettings settings = null;
        SharedPreferences settingsData = PreferenceManager.getDefaultSharedPreferences(context);
        if (settingsData != null) {
            String serialized_settings = settingsData.getString(PREFS_KEY, null);
            if (serialized_settings != null) {
                try {
                    settings = serializer.fromJson(serialized_settings, TunerSettings.class);
                } catch (JsonSyntaxException ex) {
                    settings = null;
                }
            }
        }
        return settings;
    }
    public ConcertPitch getConcertPitch() {
        return concertPitch;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public Note.NoteNaming getNoteNaming() {
        return noteNaming;
    }

    public Temperament getTemperament() {
        return temperament;
    }

    public long getVersion() {
        return version;
    }

    public boolean isLongLengthSounds() {
        return longLengthSounds;
    }

    public boolean isTransposingInfoShowed() {
        return transposingInfoShowed;
    }

    public boolean isTransposingNotationOn() {
        return transposingNotationOn;
    }

    public void save(Context context) {
        Gson serializer = new Gson();
        // Serializes every non-transient field, including version and concertPitch; apply() writes
        // in the background rather than blocking.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFS_KEY, serializer.toJson(this)).apply();
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
        if (tunerSettingListener != null) {
            tunerSettingListener.setInstrument(instrument);
        }
    }

    public void setLongLengthSounds(boolean longLengthSounds) {
        this.longLengthSounds = longLengthSounds;
        if (tunerSettingListener != null) {
            tunerSettingListener.setLongSounds(longLengthSounds);
        }
    }

    /**
     * Unlike the instrument, temperament and long-sound setters, this one does not notify the
     * listener and does not save.
     */
    public void setNoteNaming(Note.NoteNaming noteNaming) {
        this.noteNaming = noteNaming;
    }

    public void setTemperament(Temperament temperament) {
        this.temperament = temperament;
        if (tunerSettingListener != null) {
            tunerSettingListener.setTemperament(temperament);
        }
    }

    /**
     * The only setter that persists at once, so this flag survives even if save is never called
     * afterwards.
     */
    public void setTransposingInfoShowed(boolean transposingInfoShowed, Context context) {
        this.transposingInfoShowed = transposingInfoShowed;
        save(context);
    }

    public void setTransposingNotationOn(boolean transposingNotationOn) {
        this.transposingNotationOn = transposingNotationOn;
    }

    public void setTunerSettingListener(InstrumentSettingsListener tunerSettingListener) {
        this.tunerSettingListener = tunerSettingListener;
        // Forward concert pitch changes to the newly set listener
        concertPitch.setDataChangedListener(() -> notifyConcertPitch(tunerSettingListener));
    }

    /**
     * Passes the whole ConcertPitch object, so the listener reads its current values itself.
     */
    private void notifyConcertPitch(InstrumentSettingsListener tunerSettingsListener) {
        tunerSettingsListener.setConcertPitch(concertPitch);
    }
}
