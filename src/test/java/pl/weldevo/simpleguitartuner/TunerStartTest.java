package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(392.0, note.getShiftedFrequencyInHz(), 0.01);
    }
}
