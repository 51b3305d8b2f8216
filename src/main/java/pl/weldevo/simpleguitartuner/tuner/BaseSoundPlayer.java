/*
 * Base class for sound players that keeps the Android context, the current instrument and a
 * long-sounds flag, and maps an instrument note to a raw resource id. The resource name is the
 * instrument's sound prefix, an underscore and the note's American name, plus "_long" when long
 * sounds are on, lowercased with "#" replaced by "h".
 */
package pl.weldevo.simpleguitartuner.tuner;

import android.content.Context;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;

public abstract class BaseSoundPlayer implements SoundPlayer
{
    private boolean longSounds;
    protected Context context;
    protected Instrument instrument;

    protected BaseSoundPlayer(Context context) {
        this.context = context;

    }

    /**
     * If the prefix were "Gtr" and the note name "F#2", this gives "gtr_fh2", or "gtr_fh2_long"
     * with long sounds on.
     */
    private String buildSoundName(Instrument instrument, int noteIndex)
    {
        String soundName = instrument.getSoundsPrefix() + "_" + instrument.getNoteArrayList().get(noteIndex).getFullNoteName(Note.NoteNaming.AMERICAN);
        if (isLongSounds())
        {
            soundName += "_long";
        }

        return soundName.toLowerCase().replace("#","h");
    }

    @Override
    public void setInstrument(Instrument instrument) {

        this.instrument = instrument;
    }

    @Override
    public void setLongSounds(boolean enabled) {

        this.longSounds = enabled;
    }

    /**
     * Resources.getIdentifier returns 0 when no raw resource has the built name.
     */
    int  getSoundResourceId(Instrument instrument, int noteIndex) {
        return context.getResources().getIdentifier(buildSoundName(instrument, noteIndex), "raw", context.getPackageName());
    }

    public boolean isLongSounds() {
        return longSounds;
    }

}
