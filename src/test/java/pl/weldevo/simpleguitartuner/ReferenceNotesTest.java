/*
 * Tests the reference-note player: the play-each-note row plays the instrument's notes in turn and
 * updates the centre note and frequency, and a touched string plays its note. Other tests check
 * the index order ReferencePlayer follows, how SoundPoolPlayer builds raw resource names, and that
 * it plays nothing until every sound is loaded and then plays at a rate set by temperament and
 * concert pitch. Time moves either by idling the main looper for a set duration or by
 * SystemClock.sleep, both on Robolectric's clock.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Temperament;
import pl.weldevo.simpleguitartuner.tuner.PitchTracker;
import pl.weldevo.simpleguitartuner.tuner.ReferencePlayer;
import pl.weldevo.simpleguitartuner.tuner.SoundPoolPlayer;
import pl.weldevo.simpleguitartuner.tuner.Tuner;
import pl.weldevo.simpleukuleletuner.R;

/**
 * Robolectric's SoundPool never finishes a load by itself: the test reports each load through
 * ShadowSoundPool.notifyResourceLoaded. The tuner package is instrumented so that the
 * System.currentTimeMillis() ReferencePlayer reads follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.weldevo.simpleguitartuner.tuner")
public class ReferenceNotesTest {
    /**
     * The raw sounds of the default instrument, in the order of the indexes play takes, 0 to 3.
     */
    private static final int[] UKULELE = {R.raw.ukulele_g4, R.raw.ukulele_c4, R.raw.ukulele_e4, R.raw.ukulele_a4};

    @Test
    public void rowPlaysTheNotesInTurnAndATouchedStringPlaysItsNote() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        ShadowSoundPool pool = load(pool(activity), UKULELE);
        View row = activity.findViewById(R.id.playEachNoteRelativeLayout);
        TextView label = activity.findViewById(R.id.playEachNoteTextView);
        ImageView image = activity.findViewById(R.id.playEachNoteImageView);

        row.performClick();
        // The first click plays G4 at once.
        assertTrue(pool.wasResourcePlayed(R.raw.ukulele_g4));
        assertEquals("Stop playing", label.getText().toString());
        assertEquals(R.drawable.pause, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("G4", centreNote(activity));
        // G4, G4, C4, C4, then E4 on the completion timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4 * 2300));
        assertEquals("E4", centreNote(activity));
        // E4 shows its frequency with two decimals.
        assertEquals("329.63 Hertz", ((TextView) activity.findViewById(R.id.frequencyTextView)).getText().toString());

        row.performClick();
        assertEquals("Play each note", label.getText().toString());
        assertEquals(R.drawable.play, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Pausing releases the pool; resuming builds a new one whose sounds must be reported
        // loaded again.
        controller.pause();
        assertNull(pool(activity));
        controller.resume();
        pool = load(pool(activity), UKULELE);

        InstrumentView strings = activity.findViewById(R.id.instrumentView);
        // A point 0.3 + 0.4/3 of the width across, about 43%, and 70% down, which the checks below
        // expect to land on the C4 string.
        float x = strings.getWidth() * (0.3f + 0.4f / 3), y = strings.getHeight() * 0.7f;
        // A down and an up at the same point make a tap.
        strings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        strings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(pool.wasResourcePlayed(R.raw.ukulele_c4));
        assertEquals("C4", centreNote(activity));
    }

    @Test
    public void referencePlayerPlaysEachNoteTwiceInTurnAndWrapsRound() {
        // Each note plays twice and the order wraps: togglePlayback plays index 0, then 8
        // completions give 0, 1, 1, 2, 2, 3, 3, 0. A one-note instrument stays at index 0.
        assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2, 3, 3, 0), order(instrument("\"G4\", \"C4\", \"E4\", \"A4\""), 8));
        assertEquals(Arrays.asList(0, 0, 0), order(instrument("\"G4\""), 2));
    }

    @Test
    public void soundNamesTurnSharpsIntoHAddTheLongSuffixAndExistForEveryShippedNote() throws Exception {
        List<String> names = new ArrayList<>(), missing = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Records every identifier lookup as type/name and collects any name that resolves to 0.
        Resources recording = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                int id = super.getIdentifier(name, type, pkg);
                names.add(type + "/" + name);
                if (id == 0) {
                    missing.add(name);
                }
                return id;
            }
        };
        SoundPoolPlayer player = new SoundPoolPlayer(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return recording;
            }
        });
        // Every shipped instrument must resolve all of its sounds, so missing stays empty.
        for (Instrument shipped : Instrument.load(app.getAssets().open("instruments.json"))) {
            player.setInstrument(shipped);
        }
        assertEquals(new ArrayList<String>(), missing);
        names.clear();
        // For this instrument C#4 becomes ch4, the prefix Test becomes test, and with long sounds
        // on, onResume also looks up each name with _long after the short ones.
        player.setInstrument(instrument("\"C#4\", \"G3\""));
        player.setLongSounds(true);
        player.onResume();
        assertEquals(Arrays.asList("raw/test_ch4", "raw/test_g3", "raw/test_ch4_long", "raw/test_g3_long"), names);
    }

    @Test
    public void soundPoolPlayerWaitsForEverySoundThenPlaysAtTheTunedRate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SoundPoolPlayer player = new SoundPoolPlayer(app);
        // No note listener is needed here.
        Tuner tuner = new Tuner(app, new PitchTracker(), new ReferencePlayer(player, null));
        player.setTuner(tuner);
        Instrument ukulele = tuner.getSettings().getInstrument();
        // Three of the four sounds are loaded, so playing index 0 returns false and nothing plays.
        ShadowSoundPool pool = load(Fields.read(player, "soundPool"), R.raw.ukulele_g4, R.raw.ukulele_c4, R.raw.ukulele_e4);

        assertFalse(player.play(ukulele, 0));
        assertFalse(pool.wasResourcePlayed(R.raw.ukulele_g4));

        // Loading A4 completes the set.
        load(Fields.read(player, "soundPool"), R.raw.ukulele_a4);
        // Just intonation puts A 15.64 cents low, and concert pitch 436 Hz lowers it further.
        tuner.getSettings().setTemperament(Temperament.load(app.getAssets().open("temperaments.json")).get(1));
        // 440 − 4 gives a concert pitch of 436 Hz.
        tuner.shiftByHz(-4);
        assertTrue(player.play(ukulele, 3));
        // The expected rate is 436 / 440 × 2^(−15.64 / 1200), about 0.9909 × 0.9910 ≈ 0.982.
        assertEquals(436.0 / 440.0 * Math.pow(2, -15.64 / 1200),
                pool.getResourcePlaybacks(R.raw.ukulele_a4).get(0).rate, 1e-5);
    }

    private static List<Integer> order(Instrument instrument, int completions) {
        List<Integer> played = new ArrayList<>();
        // The pool never loads here, so nothing plays and only the test reports completions.
        ReferencePlayer reference = new ReferencePlayer(new SoundPoolPlayer(RuntimeEnvironment.getApplication()),
                (index, note) -> played.add(index));
        reference.setInstrument(instrument);
        reference.togglePlayback();
        for (int i = 0; i < completions; i++) {
            // Each completion comes 2300 ms later on Robolectric's clock, the same step the row
            // test idles per note.
            SystemClock.sleep(2300);
            reference.onCompletion(null);
        }
        return played;
    }

    private static Instrument instrument(String notes) {
        // A one-instrument JSON list with the given notes and the sounds prefix Test.
        String json = "[{ \"name\": \"Test\", \"notes\": [" + notes + "], \"soundsPrefix\": \"Test\" }]";
        return Instrument.load(new ByteArrayInputStream(json.getBytes())).get(0);
    }

    private static SoundPool pool(TunerActivity activity) {
        // The pool sits behind three private fields: the activity's controller, its player and the
        // player's soundPool.
        return Fields.read(Fields.read(Fields.read(activity, "playEachNoteController"), "player"), "soundPool");
    }

    private static ShadowSoundPool load(SoundPool soundPool, int... sounds) {
        ShadowSoundPool pool = shadowOf(soundPool);
        for (int sound : sounds) {
            // Robolectric never finishes a load on its own, so each sound is reported loaded
            // successfully.
            pool.notifyResourceLoaded(sound, true);
        }
        return pool;
    }

    private static String centreNote(TunerActivity activity) {
        // The centre view's note text lives in its private NoteLabel.
        NoteLabel label = Fields.read(activity.findViewById(R.id.centerTargetNoteView), "noteLabel");
        return label.getText();
    }
}
