/*
 * Tests the path from the microphone to the screen: a 440 Hz sine fed through ShadowAudioRecord
 * must appear as A4 and 440.00 Hertz, and tapping start again stops detection and releases the
 * recorder. Other tests check that detection waits for RECORD_AUDIO, that stopping and restarting
 * the activity drops and recreates the audio dispatcher, and that a recorder which never
 * initialises leaves the tuner off with an error toast. The activity's tuner, dispatcher, recorder
 * and label text are private, so they are read through Fields.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import pl.weldevo.simpleguitartuner.audio.AudioDispatcher;
import pl.weldevo.simpleguitartuner.tuner.Tuner;
import pl.weldevo.simpleukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTuningTest {

    /** A microphone that cannot be opened unless {@link #opens}: its recorder never gets initialised. */
    @Implements(AudioRecord.class)
    public static class UnopenableAudioRecord {
        /**
         * Static, so tests can change it while the shadow reads it; clearMicrophone sets it back
         * to false after each test.
         */
        static boolean opens;

        @Implementation
        protected int getState() {
            // Only getState is replaced; the rest of AudioRecord keeps Robolectric's own shadow
            // behaviour.
            return opens ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @After
    public void clearMicrophone() {
        // Clears the fed source and the open flag, so no test inherits another's microphone.
        ShadowAudioRecord.clearSource();
        UnopenableAudioRecord.opens = false;
    }

    @Test
    public void aSineFedToTheMicrophoneReachesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    // A 440 Hz wave at 44100 samples per second, peak 16000, inside the short
                    // range; about 100.2 samples make one period, so sample 25 is near the peak at
                    // about 16000. The counter runs on across reads, keeping the wave continuous
                    // from buffer to buffer.
                    data[i] = (short) Math.round(16000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                }
                // Every read fills the whole request, so the source never runs dry.
                return size;
            }
        });
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        StartTuneView start = activity.findViewById(R.id.startTuneTextView);
        TextView frequency = activity.findViewById(R.id.frequencyTextView);
        // The centre view keeps its NoteLabel in a private field.
        NoteLabel centre = Fields.read(activity.findViewById(R.id.centerTargetNoteView), "noteLabel");

        start.performClick();
        assertEquals(activity.getString(R.string.stop_tune), Fields.read(start, "text"));
        // waitFor returns without failing, so the assertions below report what was shown instead.
        waitFor(() -> frequency.getText().toString().equals("440.00 Hertz") && centre.getText().equals("A4"));
        assertEquals("A4", centre.getText());
        assertEquals("440.00 Hertz", frequency.getText().toString());

        // Tapping again stops detection, and the dispatching thread releases the recorder.
        Tuner tuner = Fields.read(activity, "tunerController");
        // The recorder is fetched before the stopping tap, since stopping can clear the tuner's
        // dispatcher field, as the lifecycle test shows.
        AudioRecord recorder = Fields.read(Fields.<AudioDispatcher>read(tuner, "audioDispatcher"), "audioRecord");
        start.performClick();
        assertFalse(tuner.isActive());
        assertEquals(activity.getString(R.string.start_tune), Fields.read(start, "text"));
        // The recorder is released on the dispatching thread, so its state is polled.
        waitFor(() -> recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void detectionWaitsForThePermissionAndFollowsStopAndStart() {
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        Tuner tuner = Fields.read(activity, "tunerController");

        // With no permission, the tap requests RECORD_AUDIO and leaves the tuner inactive.
        activity.findViewById(R.id.startTuneTextView).performClick();
        assertFalse(tuner.isActive());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer the request itself, so the result is delivered by hand with
        // request code 1; it starts detection.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(tuner.isActive());
        assertNotNull(Fields.read(tuner, "audioDispatcher"));

        // Stopping the activity drops the dispatcher, and restarting an active tuner creates a new
        // one.
        controller.pause().stop();
        assertNull(Fields.read(tuner, "audioDispatcher"));
        controller.restart();
        assertNotNull(Fields.read(tuner, "audioDispatcher"));
        // Stopping again keeps the dispatcher from running past the test.
        controller.pause().stop();
    }

    @Test
    @Config(shadows = UnopenableAudioRecord.class)
    public void aMicrophoneThatCannotBeOpenedLeavesTheTunerOff() {
        // The permission is granted, so the only failure left is the recorder that never
        // initialises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TunerActivity activity = Robolectric.buildActivity(TunerActivity.class).setup().get();
        StartTuneView start = activity.findViewById(R.id.startTuneTextView);

        start.performClick();
        // The failure shows the microphone error toast and leaves the button at start_tune.
        assertEquals(activity.getString(R.string.initialize_microphone_error), ShadowToast.getTextOfLatestToast());
        assertFalse(((Tuner) Fields.read(activity, "tunerController")).isActive());
        assertEquals(activity.getString(R.string.start_tune), Fields.read(start, "text"));
    }

    @Test
    @Config(shadows = UnopenableAudioRecord.class)
    public void aMicrophoneTakenWhileAwayLeavesTheTunerOffOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone opens at first, so the tuner starts normally.
        UnopenableAudioRecord.opens = true;
        ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        StartTuneView start = activity.findViewById(R.id.startTuneTextView);
        Tuner tuner = Fields.read(activity, "tunerController");
        start.performClick();
        assertTrue(tuner.isActive());

        controller.pause().stop();
        // The microphone becomes unavailable while the activity is stopped, so the restart fails
        // to reopen it.
        UnopenableAudioRecord.opens = false;
        controller.restart();
        assertEquals(activity.getString(R.string.initialize_microphone_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.start_tune), Fields.read(start, "text"));
        assertFalse(tuner.isActive());

        // The next tap tries the microphone again.
        UnopenableAudioRecord.opens = true;
        // A tap after the failure tries the microphone again and, now that it opens, starts the
        // tuner.
        start.performClick();
        assertTrue(tuner.isActive());
        controller.pause().stop();
    }

    /** Idles the main looper, where the dispatcher posts, until the condition holds or 10 s pass. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
