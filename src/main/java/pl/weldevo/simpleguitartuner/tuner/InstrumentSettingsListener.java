package pl.weldevo.simpleguitartuner.tuner;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

/**
 * Receives tuning setting changes: instrument, temperament, concert pitch and sound length.
 */
public interface InstrumentSettingsListener {
    /**
     * Updates Instrument in tuner controller.
     * @param instrument The instrument for sounds.
     */
    void setInstrument(Instrument instrument);

    /**
     * Updates Temperament in tuner controller.
     * @param temperament The temperament for sounds.
     */
    void setTemperament(Temperament temperament);

    /**
     * Updates concert pitch in tuner controller.
     * @param concertPitch The concert pitch for sounds.
     */
    void setConcertPitch(ConcertPitch concertPitch);

    /**
     * Updates long or short sounds enabled in instrument.
     * @param enabled Enable long sounds.
     */
    void setLongSounds(boolean enabled);
}
