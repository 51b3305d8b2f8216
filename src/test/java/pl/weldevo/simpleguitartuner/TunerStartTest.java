/*
 * Starts the app as the launcher does and checks what the tuner first shows, and that returning to
 * it attaches no second splash fragment. attachedFragments records fragment attachments from the
 * moment it is called, and SettingsTest uses it too.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class TunerStartTest {

    @Test
    public void launcherStartsTheTunerOnTheDefaultInstrumentsFirstNote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NoteView center = activity.findViewById(R.id.centerTargetNoteView);
        NoteLabel label = Fields.read(center, "noteLabel");
        Note note = Fields.read(center, "note");
        assertEquals(TunerActivity.class, activity.getClass());
        assertEquals("G4", label.getText());
        // The default instrument's first string is G4. With equal temperament and A at 440 Hz it
        // is about 391.995 Hz, within the 0.01 tolerance of 392.
        assertEquals(392.0, note.getShiftedFrequencyInHz(), 0.01);
    }

    @Test
    public void comingBackFromAnotherAppShowsNoSecondSplash() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered after the first setup and idle, so the startup splash is not counted; only
        // attachments during the return are.
        List<Fragment> attached = attachedFragments(controller.get());

        // Runs the lifecycle an activity goes through when the user leaves for another app and
        // comes back.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no splash on return", attached.isEmpty());
    }

    /** The fragments that attach to the activity from now on. */
    static List<Fragment> attachedFragments(TunerActivity activity) {
        // The list fills in as fragments attach, so callers read it after driving the activity.
        List<Fragment> attached = new ArrayList<>();
        // With false, only fragments attached directly to this activity's manager are recorded,
        // not child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                        attached.add(f);
                    }
                }, false);
        return attached;
    }
}
