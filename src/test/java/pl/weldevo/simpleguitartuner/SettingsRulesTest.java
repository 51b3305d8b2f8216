/*
 * Checks the settings rules with Robolectric. TunerSettings are saved to and read back from the
 * default shared preferences under the key "TunerSettings", and TunerSettingsBinder falls back to
 * defaults when that entry is missing or unusable. The file also covers the settings screen's
 * labels and reset, changes reaching a Tuner's SoundPoolPlayer, and how temperament, concert pitch
 * and instrument place notes. Entries are picked from the asset lists by index: instrument 0 is
 * "Ukulele, Standard" and 2 is "Ukulele, Baritone"; temperament 0 is "Equal tempered" and 1 is
 * "Just intonation (C)".
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;
import pl.weldevo.simpleguitartuner.serialized.TunerSettings;
import pl.weldevo.simpleguitartuner.tuner.PitchTracker;
import pl.weldevo.simpleguitartuner.tuner.ReferencePlayer;
import pl.weldevo.simpleguitartuner.tuner.SoundPoolPlayer;
import pl.weldevo.simpleguitartuner.tuner.Tuner;
import pl.weldevo.simpleguitartuner.tuner.TunerSettingsBinder;
import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the bundled instruments.json on each call, so any test that needs the list reads the
     * asset again.
     */
    private ArrayList<Instrument> instruments() throws Exception {
        return Instrument.load(context.getAssets().open("instruments.json"));
    }

    private ArrayList<Temperament> temperaments() throws Exception {
        return Temperament.load(context.getAssets().open("temperaments.json"));
    }

    /**
     * Writes raw JSON straight into the slot TunerSettings reads. commit() is synchronous, so the
     * next load already sees the new text.
     */
    private void store(String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TunerSettings", json).commit();
    }

    @Test
    public void settingsComeBackAndAnotherVersionOrBrokenJsonFallsBackToDefaults() throws Exception {
        // Starts from the defaults and changes four fields, so a round trip that dropped any one
        // of them would fail one of the asserts below.
        TunerSettings chosen = TunerSettings.createDefaultTunerSettings(temperaments(), instruments());
        chosen.setInstrument(instruments().get(2));
        chosen.setTemperament(temperaments().get(1));
        chosen.setNoteNaming(Note.NoteNaming.EUROPEAN);
        // Moves the concert pitch from 440 to 442 Hz.
        chosen.getConcertPitch().shiftByHz(2);
        chosen.save(context);

        TunerSettings loaded = TunerSettings.loadSettings(context);
        assertEquals("Ukulele, Baritone", loaded.getInstrument().getName());
        // The baritone's first string is MIDI note 50, which shows that the instrument's notes,
        // not only its name, survived the round trip.
        assertEquals(50, loaded.getInstrument().getNote(0).getMidiNoteNumber());
        assertEquals("Just intonation (C)", loaded.getTemperament().getName());
        assertEquals(Note.NoteNaming.EUROPEAN, loaded.getNoteNaming());
        assertEquals(442.0, loaded.getConcertPitch().getFrequency(), 1e-9);

        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("TunerSettings", null);
        // Rewrites the saved version field from 0 to 1. The binder then refuses the stored entry
        // and returns the default instrument and 440 Hz, and settings loaded afterwards report
        // version 0 again.
        store(stored.replace("\"version\":0", "\"version\":1"));
        TunerSettings reset = new TunerSettingsBinder(context).getSettings();
        assertEquals("Ukulele, Standard", reset.getInstrument().getName());
        assertEquals(440.0, reset.getConcertPitch().getFrequency(), 1e-9);
        assertEquals(0L, TunerSettings.loadSettings(context).getVersion());

        // Truncated JSON: loadSettings gives null instead of throwing, and the binder still
        // produces defaults with equal temperament.
        store("{\"instrument\": ");
        assertNull(TunerSettings.loadSettings(context));
        assertEquals("Equal tempered", new TunerSettingsBinder(context).getSettings().getTemperament().getName());
    }

    @Test
    public void labelsShowOneDecimalWithoutMinusZeroAndResetRestoresDefaults() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView hz = settings.findViewById(R.id.concertPitchValueTextView);
        TextView cents = settings.findViewById(R.id.centsValueTextView);
        Spinner instrument = settings.findViewById(R.id.instrumentSpinner);
        // Picks a non-default instrument so the reset has something to undo (position 0 is checked
        // after it). Idling the main looper lets the selection listener run.
        instrument.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.concertPitchForwardLayout).performClick();
        // One forward step gives 440.1 Hz, which is 1200·log2(440.1/440) ≈ 0.393 cents, shown with
        // one decimal as 0.4.
        assertEquals("440.1 / 0.4", hz.getText() + " / " + cents.getText());
        // Four steps of -0.1 cents leave -0.007 cents: shown as 0, not -0.
        for (int i = 0; i < 4; i++) {
            settings.findViewById(R.id.centsPitchBackArrowLayout).performClick();
        }
        assertEquals("440 / 0", hz.getText() + " / " + cents.getText());
        // From -0.007 cents this step lands near -1.007 cents, which is 440·2^(-1.007/1200) ≈
        // 439.74 Hz. That shows as 439.7, and the cents show as -1 because a zero decimal is
        // dropped, as with "440" and "0".
        settings.findViewById(R.id.centsPitchFastBackArrowLayout).performClick();
        assertEquals("439.7 / -1", hz.getText() + " / " + cents.getText());

        settings.findViewById(R.id.resetSettingsTextView).performClick();
        // Lets the work posted by the reset run before the toast, labels, spinner and stored
        // settings are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reset successful", ShadowToast.getTextOfLatestToast());
        assertEquals("440 / 0", hz.getText() + " / " + cents.getText());
        assertEquals(0, instrument.getSelectedItemPosition());
        TunerSettings stored = TunerSettings.loadSettings(context);
        assertEquals("Ukulele, Standard", stored.getInstrument().getName());
        assertEquals(440.0, stored.getConcertPitch().getFrequency(), 1e-9);
    }

    @Test
    public void aTunersSettingChangesReachItsPlayerAndAreSavedAlsoAfterAReset() throws Exception {
        // The player is kept so the test can see whether a change made through the tuner's
        // settings reached it.
        SoundPoolPlayer player = new SoundPoolPlayer(context);
        Tuner tuner = new Tuner(context, new PitchTracker(), new ReferencePlayer(player, null));
        // One setter both updates the player's long-sounds flag and saves the settings at once,
        // with no separate save call.
        tuner.getSettings().setLongLengthSounds(true);
        assertTrue(player.isLongSounds());
        assertTrue(TunerSettings.loadSettings(context).isLongLengthSounds());

        // After resetAll the new settings object must still forward changes. The instrument set
        // afterwards is found both in storage and in the player's "instrument" field.
        tuner.resetAll();
        tuner.getSettings().setInstrument(instruments().get(2));
        assertEquals("Ukulele, Baritone", TunerSettings.loadSettings(context).getInstrument().getName());
        assertEquals("Ukulele, Baritone", ((Instrument) Fields.read(player, "instrument")).getName());
    }

    @Test
    public void temperamentAndConcertPitchMoveANote() throws Exception {
        Note e4 = Note.createFromString("E4");
        Note cSharp4 = Note.createFromString("C#4");
        Temperament just = temperaments().get(1);
        // Just intonation in C sets E4 to -13.69 cents and C#4 to +11.73 cents.
        just.setTemperamentOnNote(e4);
        just.setTemperamentOnNote(cSharp4);
        assertEquals(-13.69, e4.getShiftInCents(), 1e-9);
        assertEquals(11.73, cSharp4.getShiftInCents(), 1e-9);

        ConcertPitch pitch = new ConcertPitch();
        pitch.shiftByHz(2);
        Note a4 = Note.createFromString("A4");
        // The order is temperament first, then concert pitch. Equal temperament leaves A4 at 0
        // cents, so the +2 Hz concert pitch alone gives 442 Hz.
        temperaments().get(0).setTemperamentOnNote(a4);
        pitch.applyConcertPitchOnNote(a4);
        assertEquals(442.0, a4.getShiftedFrequencyInHz(), 1e-9);
    }

    @Test
    public void instrumentFindsNotesByMidiNumberAndHasNoNoteOutOfRange() throws Exception {
        Instrument ukulele = instruments().get(0); // G4 C4 E4 A4
        assertEquals(2, ukulele.findNoteIndex(Note.createFromString("E4")));
        // 445 Hz is about 19.56 cents above A4, under half a semitone, so it rounds to A4 at index
        // 3.
        assertEquals(3, ukulele.findNoteIndex(Note.createFromFrequencyInHz(445.0)));
        // B4 is not among the four strings, and a null note is handled the same way, giving
        // INVALID_INDEX instead of an exception.
        assertEquals(Instrument.INVALID_INDEX, ukulele.findNoteIndex(Note.createFromString("B4")));
        assertEquals(Instrument.INVALID_INDEX, ukulele.findNoteIndex(null));
        assertEquals(69, ukulele.getNote(3).getMidiNoteNumber());
        // Indices outside 0..3 return null rather than throwing.
        assertNull(ukulele.getNote(-1));
        assertNull(ukulele.getNote(4));
    }
}
