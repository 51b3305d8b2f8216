/*
 * Tests the pure rules behind microphone tuning, with no Android runtime. The yin helper feeds one
 * synthetic sine buffer through PitchDetectionProcessor and captures the single PitchSample it
 * reports. The other tests check how PitchTracker settles on or switches notes, how Note maps
 * names, MIDI numbers and frequencies (including under a shifted ConcertPitch), and how
 * ConcertPitch converts shifts between Hz and cents.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;
import pl.weldevo.simpleguitartuner.pitch.PitchDetectionProcessor;
import pl.weldevo.simpleguitartuner.pitch.PitchSample;
import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.tuner.PitchTracker;

/** The rules microphone tuning rests on: YIN, the pitch tracker, notes and the concert pitch. */
public class TuningRulesTest {

    private static PitchSample yin(double frequency, double amplitude) {
        // 12288 samples at 44100 Hz make about 0.28 s of signal, and the processor is given the
        // same size, so one event yields one result.
        float[] buffer = new float[12288];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (float) (amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        // A one-element array lets the lambda store the sample, since a lambda cannot assign a
        // local variable.
        PitchSample[] result = new PitchSample[1];
        new PitchDetectionProcessor(44100, buffer.length, 0.2f, (sample, event) -> result[0] = sample)
                .process(new AudioEvent(buffer, 44100, 0));
        return result[0];
    }

    @Test
    public void yinFindsThePitchOfSinesAndNoneInSilence() {
        for (double frequency : new double[]{82.41, 261.63, 440.0, 1318.51}) {
            // The tolerance is 1% of each frequency, for example about 4.4 Hz at 440.
            assertEquals(frequency, yin(frequency, 0.5).getPitch(), frequency * 0.01);
        }
        // Zero amplitude gives a flat buffer, for which the processor reports a negative pitch and
        // zero clarity.
        PitchSample silence = yin(440, 0);
        assertTrue(silence.getPitch() < 0);
        assertEquals(0, silence.getClarity(), 0);
    }

    @Test
    public void pitchTrackerKeepsTheNoteThroughItsOctaveAndSwitchesToAHeldNewNote() {
        PitchTracker tracker = new PitchTracker();
        long time = 0;
        for (int i = 0; i < 5; i++, time += 93) {
            tracker.addSample(new PitchSample(220, 0.9f, time, time));
        }
        // A clearer jump to the octave, as YIN gives when it slips a period.
        tracker.addSample(new PitchSample(440, 0.97f, time, 0));
        tracker.addSample(new PitchSample(440, 0.97f, time + 93, 93));
        assertEquals(220, tracker.getPitch(), 0);
        // One sample of a new note is not enough; a second one at 330 makes the tracker switch.
        tracker.addSample(new PitchSample(330, 0.9f, time + 186, 0));
        assertEquals(220, tracker.getPitch(), 0);
        tracker.addSample(new PitchSample(330, 0.9f, time + 279, 93));
        assertEquals(330, tracker.getPitch(), 0);
    }

    @Test
    public void notesFromNamesAndFrequencies() {
        assertEquals(69, Note.createFromString("A4").getMidiNoteNumber());
        assertEquals(61, Note.createFromString("C#4").getMidiNoteNumber());
        assertEquals(40, Note.createFromString("E2").getMidiNoteNumber());

        Note a4 = Note.createFromFrequencyInHz(445, new ConcertPitch());
        assertEquals("A4", a4.getFullNoteName(Note.NoteNaming.AMERICAN));
        // 1200·log2(445/440) ≈ 19.56 cents above A4, under 50, so the note stays A4.
        assertEquals(19.56, a4.getShiftInCents(445), 0.01);

        // 60 cents above A4 rounds to A#4, but under a concert pitch 40 cents up it is A4, 20 cents sharp.
        ConcertPitch raised = new ConcertPitch();
        raised.shiftByCents(40);
        // This is 60 cents above 440 Hz. Measured from A4 raised by 40 cents, it is 60 - 40 = 20
        // cents.
        double frequency = 440 * Math.pow(2, 0.6 / 12);
        Note shifted = Note.createFromFrequencyInHz(frequency, raised);
        assertEquals(69, shifted.getMidiNoteNumber());
        // Without an argument the shift is the note's own offset, which here is the 40 cents of
        // the concert pitch. With the played frequency it is 20 cents.
        assertEquals(40, shifted.getShiftInCents(), 1e-9);
        assertEquals(20, shifted.getShiftInCents(frequency), 1e-9);

        // The accepted range runs from 21 to 104 inclusive.
        assertFalse(Note.isInMidiRange(20));
        assertTrue(Note.isInMidiRange(21));
        assertTrue(Note.isInMidiRange(104));
        assertFalse(Note.isInMidiRange(105));
    }

    @Test
    public void concertPitchShiftsByHzAndByCents() {
        ConcertPitch pitch = new ConcertPitch();
        pitch.shiftByHz(2);
        assertEquals(442, pitch.getFrequency(), 1e-9);
        // 1200·log2(442/440) ≈ 7.85 cents.
        assertEquals(7.85, pitch.getShiftInCents(), 0.01);
        pitch.shiftByCents(-1200);
        // -1200 cents halves the frequency, 442/2 = 221 Hz, and the cents add up: 7.85 - 1200 =
        // -1192.15.
        assertEquals(221, pitch.getFrequency(), 1e-9);
        assertEquals(-1192.15, pitch.getShiftInCents(), 0.01);
    }
}
