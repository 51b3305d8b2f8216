/*
 * Drives the round trip from the tuner to settings and back with Robolectric. The settings button
 * finishes TunerActivity and starts SettingsActivity from the recorded intent; choices made there
 * are followed by Back, which starts a fresh TunerActivity. The test then checks that no splash
 * fragment attaches, that the keep-screen-on flag is off, and that string labels and the tapped
 * target note use the new instrument, naming and concert pitch.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lib.core.ui.shape.TextShape;
import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenInstrumentNamingAndConcertPitchShowOnTheTunerAfterBack() {
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tuner.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening settings finishes the tuner, so the way back has to start a new tuner activity
        // from an intent.
        assertTrue(tuner.isFinishing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(tuner).getNextStartedActivity()).setup().get();
        ((Spinner) settings.findViewById(R.id.instrumentSpinner)).setSelection(1); // Ukulele, Low G
        ((Spinner) settings.findViewById(R.id.noteNamingSpinner)).setSelection(2); // Solmization
        shadowOf(Looper.getMainLooper()).idle();
        // Two fast-forward steps together bring the concert pitch to the 442 Hz checked at the
        // end.
        settings.findViewById(R.id.concertPitchFastForwardArrowLayout).performClick();
        settings.findViewById(R.id.concertPitchFastForwardArrowLayout).performClick();
        // Toggling this option is what leaves FLAG_KEEP_SCREEN_ON unset on the returned tuner
        // window.
        settings.findViewById(R.id.disableLockScreenCheckLayout).performClick();
        // Both the down and the up event are sent, because Back is only complete as a press and
        // release pair.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());

        Intent back = shadowOf(settings).getNextStartedActivity();
        // Only create() runs before the fragment callbacks are registered, so a splash attached
        // during start or resume would still be recorded.
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class, back).create();
        List<Fragment> attached = TunerStartTest.attachedFragments(controller.get());
        TunerActivity shown = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no splash after settings", attached.isEmpty());
        assertEquals(0, shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View strings = shown.findViewById(R.id.instrumentView);
        // With the Low G instrument and solmization naming the strings read Sol3, Do4, Mi4, La4;
        // the low G string is in octave 3.
        NoteLabel[] labels = Fields.read(strings, "labels");
        String[] names = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            names[i] = labels[i].getText();
        }
        assertArrayEquals(new String[] {"Sol3", "Do4", "Mi4", "La4"}, names);

        // Taps the fourth string (La4, the A4 string), drawn at 0.7 of the width and height.
        float x = strings.getWidth() * 0.7f;
        float y = strings.getHeight() * 0.7f;
        // A down and an up at the same point make one tap on the fourth string, which selects it
        // as the target note.
        strings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        strings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        NoteView center = shown.findViewById(R.id.centerTargetNoteView);
        assertEquals("La4", ((NoteLabel) Fields.read(center, "noteLabel")).getText());
        // The concert pitch raised to 442 Hz shows on the target note's frequency with two
        // decimals.
        assertEquals("442.00 Hz", ((TextShape) Fields.read(center, "frequencyLabel")).getText());
    }
}
