/*
 * Connects the tuner's persisted settings to the settings screen. The constructor loads
 * temperament and instrument lists from the app assets and the saved TunerSettings; bind*Spinner
 * methods then fill spinners from those lists, preselect the saved choice and write each new
 * choice into the current settings object. shiftByCents and shiftByHz change the concert pitch and
 * refresh the frequency and cents labels given to setDisplayLabels. Styling set through
 * setTypeface, setTextSize and setTextColors is read by TypefaceArrayAdapter each time a row is
 * drawn, so it also reaches spinners bound earlier.
 */
package pl.weldevo.simpleguitartuner.tuner;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;
import pl.weldevo.simpleguitartuner.serialized.TunerSettings;
import pl.weldevo.simpleukuleletuner.R;

public class TunerSettingsBinder {

    private final Context context;
    /**
     * Every bound spinner, so resetSpinners can move each back to its first item.
     */
    private final ArrayList<Spinner> spinners = new ArrayList<>();
    private TextView centsLabel;
    private TextView frequencyLabel;
    private TunerSettings settings;
    private InstrumentSettingsListener tunerSettingListener;
    /**
     * Shared with the spinner listeners, which index into them by spinner position, so their order
     * must match the adapters'.
     */
    ArrayList<Instrument> instruments;
    ArrayList<Temperament> temperaments;
    private ArrayList<String> soundLabels;
    /**
     * Zero means unset for the size and both colours; the adapter then keeps the layout's own
     * values.
     */
    private float textSize = 0;
    private int textColor = 0;
    private int dropDownTextColor = 0;
    private Typeface typeface;

    public TunerSettingsBinder(Context context) {
        this.context = context;

        // If either asset fails to open with IOException, both lists fall back to the built-in
        // defaults, even when temperaments had already loaded, so the two lists come from the same
        // source.
        try {
            this.temperaments = Temperament
                    .load(context.getAssets().open("temperaments.json"));
            this.instruments = Instrument
                    .load(context.getAssets().open("instruments.json"));
        } catch (final IOException e) {
            this.temperaments = Temperament.createDefaultTemperaments();
            this.instruments = Instrument.createDefaultInstruments();
        }

        this.settings = TunerSettings.loadSettings(context);
        if (settings == null || settings.getVersion() != 0L) {
            // reset to default settings if version is changed
            resetSettings();
            // Saved at once so the stored copy matches the defaults now in use.
            saveSettings();
        }

        soundLabels = new ArrayList<>();
        soundLabels.add(context.getString(R.string.shortSound));
        soundLabels.add(context.getString(R.string.longSound));
    }

    private void resetSettings() {
        settings = TunerSettings.createDefaultTunerSettings(temperaments, instruments);
    }

    private void updateDisplay() {
        // English symbols force a dot as the decimal separator; pattern "0" with at most one
        // fraction digit prints 440 as "440" and 440.37 as "440.4".
        final DecimalFormat displayFormatter = new DecimalFormat("0",
                DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        displayFormatter.setMaximumFractionDigits(1);

        if (frequencyLabel != null)
            frequencyLabel.setText(displayFormatter.format(this.getSettings()
                    .getConcertPitch().getFrequency()));

        if (centsLabel != null) {
            double cents = this.getSettings().getConcertPitch().getShiftInCents();
            // Values in (-0.1, 0], such as -0.04 or -0.0, would print as "-0" after rounding to
            // one digit, so they are shown as 0.
            if (cents > -0.1 && cents <= 0) {
                cents = 0;
            }
            centsLabel.setText(displayFormatter.format(cents));
        }
    }

    public void shiftByCents(double cents) {
        // Does not call saveSettings itself.
        this.getSettings().getConcertPitch().shiftByCents(cents);
        updateDisplay();
    }

    public void shiftByHz(double hz) {
        this.getSettings().getConcertPitch().shiftByHz(hz);
        updateDisplay();
    }

    private void resetSpinners() {
        for (final Spinner spinner : spinners)
            spinner.setSelection(0);

        updateDisplay();
    }

    <T> int indexOfItem(Object item, Collection<T> items) {
        // Matches by toString, ignoring case, so a saved instrument named "guitar, standard"
        // selects the entry "Guitar, Standard"; no match selects position 0.
        Object[] collection = items.toArray();

        for (int i = 0; i < collection.length; i++) {
            if (collection[i].toString().equalsIgnoreCase(item.toString()))
                return i;
        }

        return 0;
    }

    Context getContext() {
        return context;
    }

    public TunerSettings getSettings() {
        return settings;
    }

    /**
     * resets all to default values
     */
    public void resetAll() {
        // Settings are replaced and saved before the spinners are reset, because resetSpinners'
        // listeners write into whichever settings object is current at that moment. The new
        // settings keep the listener that the old ones had.
        resetSettings();
        if (tunerSettingListener != null) {
            setTunerSettingListener(tunerSettingListener);
        }
        saveSettings();
        resetSpinners();

    }

    public void saveSettings() {
        this.getSettings().save(this.getContext());
    }

    public void setDisplayLabels(TextView frequencyLabel, TextView centsLabel) {
        this.frequencyLabel = frequencyLabel;
        this.centsLabel = centsLabel;
        updateDisplay();
    }

    public void setTunerSettingListener(InstrumentSettingsListener l) {
        // Kept here as well so resetAll can reattach it to the replacement settings object.
        tunerSettingListener = l;
        this.getSettings().setTunerSettingListener(l);
    }

    public void bindInstrumentSpinner(Spinner spinner) {
        spinner.setAdapter(new TypefaceArrayAdapter<Instrument>(getContext(), R.layout.spinner_item, instruments));
        spinner.setSelection(indexOfItem(getSettings().getInstrument(), instruments));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Instrument selectedInstrument = instruments.get(position);
                // getSettings() is read when the listener fires, so after resetAll the choice goes
                // into the new settings object rather than the one present at binding time.
                getSettings().setInstrument(selectedInstrument);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinners.add(spinner);
    }


    public void bindNoteNamingSpinner(Spinner spinner) {
        spinner.setAdapter(new TypefaceArrayAdapter<Note.NoteNaming>(getContext(),
                R.layout.spinner_item,
                Note.NoteNaming.values()));
        // Spinner position equals the enum ordinal because the adapter lists NoteNaming.values()
        // in declaration order.
        spinner.setSelection(getSettings().getNoteNaming().ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Note.NoteNaming noteNaming = Note.NoteNaming.values()[position];
                getSettings().setNoteNaming(noteNaming);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinners.add(spinner);
    }

    public void setTextColors(int textColor, int secondaryTextColor) {
        this.textColor = textColor;
        this.dropDownTextColor = secondaryTextColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void bindTemperamentSpinner(Spinner spinner) {
        spinner.setAdapter(new TypefaceArrayAdapter<Temperament>(getContext(), R.layout.spinner_item, temperaments));
        spinner.setSelection(indexOfItem(getSettings().getTemperament(), temperaments));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Temperament selectedTemperament = temperaments.get(position);
                getSettings().setTemperament(selectedTemperament);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinners.add(spinner);
    }


    /**
     * Inner class so getView and getDropDownView read the binder's current styling fields; each
     * cast assumes the spinner_item layout is a single TextView.
     */
    class TypefaceArrayAdapter<T> extends ArrayAdapter<T> {

        public TypefaceArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        public TypefaceArrayAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }

            if (textSize > 0) {
                // Size is given in pixels, not scaled units.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // Drop-down rows use the secondary colour from setTextColors, the closed spinner the
            // primary one.
            if (dropDownTextColor != 0) {
                textView.setTextColor(dropDownTextColor);
            }

            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }

            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (textColor != 0) {
                textView.setTextColor(textColor);
            }
            return textView;
        }
    }
}
