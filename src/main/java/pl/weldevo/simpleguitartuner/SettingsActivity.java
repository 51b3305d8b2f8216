/*
 * Builds the settings screen and hands the actual setting values to a TunerSettingsBinder.
 * onCreate scales the labels to the screen height, then creates the binder, styles it and binds
 * the three spinners and the two value labels to it. The eight arrow buttons shift the concert
 * pitch in hertz or the offset in cents by 1.0 or 0.1 steps. The keep-screen-on checkbox writes
 * straight to shared preferences. Settings are persisted on Save and on Back, and Back reopens
 * TunerActivity with an extra that suppresses its splash screen.
 */
package pl.weldevo.simpleguitartuner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fonts.helper.core.FontApplier;
import lib.core.app.activity.BaseActivity;
import lib.core.app.activity.ScreenSwitcher;
import app.main.ViewModelDependencies;

import pl.weldevo.simpleguitartuner.tuner.TunerSettingsBinder;
import pl.weldevo.simpleukuleletuner.R;

public class SettingsActivity extends BaseActivity {
    /**
     * Created in bindSettingsControls and null before it, so every handler below depends on that
     * method having run in onCreate.
     */
    private TunerSettingsBinder settingsController;
    /**
     * Assigned in scaleTextViews rather than onCreate, so scaleTextViews must run before
     * bindSettingsControls passes these two labels to the binder.
     */
    private TextView centsValueView;
    private TextView concertPitchValueView;

    /**
     * Lets a tap on the arrow image beside a spinner open that spinner's dropdown, by forwarding
     * the click to the spinner itself.
     */
    private void bindSpinnerClick(Spinner spinner, int imageViewId) {
        findViewById(imageViewId).setOnClickListener(v -> spinner.performClick());
    }

    /**
     * The binder is created before configureSettings because that method styles it and binds the
     * spinners to it. The arrow handlers all go through the binder, and the order of setListener
     * calls here carries no meaning.
     */
    private void bindSettingsControls() {
        settingsController = new TunerSettingsBinder(this);
        configureSettings(getResources().getDisplayMetrics());
        settingsController.setDisplayLabels(concertPitchValueView, centsValueView);
        findViewById(R.id.centsPitchFastBackArrowLayout).setOnClickListener(this::centsPitchFastBack);
        findViewById(R.id.centsPitchFastForwardArrowLayout).setOnClickListener(this::centsPitchFastForward);
        findViewById(R.id.centsArrowRightLayout).setOnClickListener(this::centsArrowRight);
        findViewById(R.id.centsPitchBackArrowLayout).setOnClickListener(this::centsPitchBack);
        findViewById(R.id.concertPitchForwardLayout).setOnClickListener(this::concertPitchForward);
        findViewById(R.id.concertPitchBackArrowLayout).setOnClickListener(this::concertPitchBack);
        findViewById(R.id.concertPitchFastForwardArrowLayout).setOnClickListener(this::concertPitchFastForward);
        findViewById(R.id.concertPitchFastBackArrowLayout).setOnClickListener(this::concertPitchFastBack);
    }

    /**
     * Sizes every label as a fraction of the screen height in pixels. For example, a 1920 px tall
     * screen gives 1920 × 0.026 = 49.92 px for the section titles, 96 px for the main title and
     * 56.64 px for the two value labels.
     */
    private void scaleTextViews(DisplayMetrics displayMetrics) {
        final int height = displayMetrics.heightPixels;
        TextView instrumentTitle = findViewById(R.id.instrumentTitleTextView);
        TextView temperamentTitle = findViewById(R.id.temperamentTitleTextView);
        TextView concertPitchTitle = findViewById(R.id.concertPitchTitleTextView);
        TextView centsTitle = findViewById(R.id.centsTitleTextView);
        TextView noteNamingTitle = findViewById(R.id.noteNamingTitleTextView);
        TextView titleView = findViewById(R.id.titleTextView);
        TextView resetSettings = findViewById(R.id.resetSettingsTextView);
        TextView screenOnTitle = findViewById(R.id.disableLockScreenTextView);
        centsValueView = findViewById(R.id.centsValueTextView);
        concertPitchValueView = findViewById(R.id.concertPitchValueTextView);

        setScaledTextSize(height, instrumentTitle, 0.026f);
        setScaledTextSize(height, temperamentTitle, 0.026f);
        setScaledTextSize(height, concertPitchTitle, 0.026f);
        setScaledTextSize(height, noteNamingTitle, 0.026f);
        setScaledTextSize(height, centsTitle, 0.026f);
        setScaledTextSize(height, titleView, 0.05f);
        setScaledTextSize(height, resetSettings, 0.026f);
        setScaledTextSize(height, screenOnTitle, 0.026f);
        setScaledTextSize(height, centsValueView, 0.0295f);
        setScaledTextSize(height, concertPitchValueView, 0.0295f);
    }

    /**
     * Looks up a spinner and wires its companion image in one step, so callers can never forget
     * the image binding.
     */
    private Spinner findSpinner(int spinnerId, int imageViewId) {
        final Spinner spinner = findViewById(spinnerId);
        bindSpinnerClick(spinner, imageViewId);
        return spinner;
    }

    /**
     * The spinner text size uses the same 0.026 × height factor as the section titles, so the
     * dropdown text matches them. Text size, typeface and the two colours are passed to the binder
     * before any spinner is bound to it.
     */
    private void configureSettings(DisplayMetrics displayMetrics) {
        final float textSize = 0.026f * displayMetrics.heightPixels;
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "font.ttf");
        final Spinner temperamentSpinner = findSpinner(R.id.temperamentSpinner, R.id.temperamentSpinnerImageView);

        settingsController.setTextSize(textSize);
        settingsController.setTypeface(typeface);
        settingsController.setTextColors(getResources().getColor(R.color.white), getResources().getColor(R.color.red));
        settingsController.bindTemperamentSpinner(temperamentSpinner);

        final Spinner instrumentSpinner = findSpinner(R.id.instrumentSpinner, R.id.instrumentSpinnerImageView);
        settingsController.bindInstrumentSpinner(instrumentSpinner);

        final Spinner noteNamingSpinner = findSpinner(R.id.noteNamingSpinner, R.id.noteNamingSpinnerImageView);
        settingsController.bindNoteNamingSpinner(noteNamingSpinner);
    }

    private void onSaveClicked(View view) {
        saveSettingsAndNotify();
    }

    private void onResetClicked(View view) {
        resetSettingsAndNotify();
    }

    /**
     * Writes the same key and file that TunerActivity reads in onCreate, so a change takes effect
     * the next time the tuner screen is created.
     */
    private void onScreenOnChanged(CompoundButton buttonView, boolean isChecked) {
        getSharedPreferences("", MODE_PRIVATE).edit().putBoolean("SCREEN_ON", isChecked).apply();
    }

    /**
     * The "fast" buttons move the concert pitch by a whole hertz, and the plain ones further down
     * move it by 0.1 Hz.
     */
    private void concertPitchFastForward(View view) {
        settingsController.shiftByHz(1.0);
    }

    private void concertPitchFastBack(View view) {
        settingsController.shiftByHz(-1.0);
    }

    /**
     * Cents use the same two step sizes as hertz: 1.0 for the fast arrows and 0.1 for the single
     * arrows.
     */
    private void centsPitchFastBack(View view) {
        settingsController.shiftByCents(-1.0);
    }

    private void centsPitchFastForward(View view) {
        settingsController.shiftByCents(1.0);
    }

    private void centsArrowRight(View view) {
        settingsController.shiftByCents(0.1);
    }

    private void centsPitchBack(View view) {
        settingsController.shiftByCents(-0.1);
    }

    private void concertPitchForward(View view) {
        settingsController.shiftByHz(0.1);
    }

    private void concertPitchBack(View view) {
        settingsController.shiftByHz(-0.1);
    }

    /**
     * Resets the values in the binder only and does not call saveSettings, so the reset is
     * persisted only by a later Save or Back.
     */
    private void resetSettingsAndNotify() {
        settingsController.resetAll();
        Toast.makeText(this, "Reset successful", Toast.LENGTH_SHORT).show();
    }

    private void saveSettingsAndNotify() {
        persistSettings();
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses COMPLEX_UNIT_PX so the computed pixel size is applied as-is, without further scaling by
     * the system font size.
     */
    private void setScaledTextSize(int screenHeight, TextView textView, float factor) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * factor);
    }

    @Override
    public ViewModelDependencies createViewModelDependencies() {
        return new TunerCoreDelegate(this);
    }

    @Override
    public void hideAds() {
        findViewById(R.id.adsLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * Settings are saved here as well, so leaving by Back keeps unsaved edits. The "from settings"
     * extra makes TunerActivity treat the launch as a return and skip its splash fragment.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, TunerActivity.class);
        intent.putExtra("from settings", "from settings");
        startActivity(intent);
        persistSettings();
        ScreenSwitcher.current.onScreenChange();
        finish();

        super.onBackPressed();
    }

    /**
     * Order matters: fonts and sizes go on before the binder is created, and the checkbox is set
     * from stored preferences before its listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        new FontApplier(this).applyFont(this, "font.ttf", true);
        scaleTextViews(getResources().getDisplayMetrics());
        bindSettingsControls();
        findViewById(R.id.saveSettingLayout).setOnClickListener(this::onSaveClicked);
        findViewById(R.id.resetSettingsTextView).setOnClickListener(this::onResetClicked);
        CheckBox screenOnCheckBox = findViewById(R.id.disableLockScreenCheck);
        findViewById(R.id.disableLockScreenCheckLayout).setOnClickListener(v -> screenOnCheckBox.performClick());
        // Defaults to true when the key was never written, which matches the default TunerActivity
        // uses.
        boolean checked = getSharedPreferences("", MODE_PRIVATE).getBoolean("SCREEN_ON", true);

        screenOnCheckBox.setChecked(checked);
        // Attached only after setChecked, so loading the stored value does not write it straight
        // back.
        screenOnCheckBox.setOnCheckedChangeListener(this::onScreenOnChanged);
    }

    @Override
    public void showAds() {
        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Package-private, so other classes in this package can also trigger a save through the
     * binder.
     */
    void persistSettings() {
        settingsController.saveSettings();
    }
}
