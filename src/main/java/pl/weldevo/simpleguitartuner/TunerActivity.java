/*
 * Runs the main tuner screen, linking a pitch detector, a reference-tone player and the views that
 * show the result. setupTuner creates a SoundPoolPlayer, a ReferencePlayer and a Tuner, with this
 * activity listening to both. Detected frequencies come back through onFrequencyChanged, and
 * selected notes come through onNoteChanged and onNoteRangeChanged into showNotes. Listening and
 * reference playback exclude each other: starting one stops the other. Lifecycle callbacks pause,
 * resume, start and stop detection, and onStart adds a splash fragment only on a fresh launch. The
 * ad views are shown or hidden through showAds and hideAds, and purchases and interstitials go
 * through the core view model.
 */
package pl.weldevo.simpleguitartuner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import fonts.helper.core.FontApplier;
import kotlin.Unit;
import lib.core.app.activity.BaseActivity;
import lib.core.app.activity.ScreenSwitcher;
import lib.core.app.ads.interstitial.InterstitialAdBuilder;
import lib.core.app.utils.AppUtils;
import lib.core.app.utils.BitmapUtils;
import app.main.ViewModelDependencies;

import java.util.Locale;

import pl.weldevo.simpleguitartuner.tuner.SoundPoolPlayer;
import pl.weldevo.simpleguitartuner.tuner.PitchTracker;
import pl.weldevo.simpleguitartuner.tuner.TunerDisplayListener;
import pl.weldevo.simpleguitartuner.tuner.NoteSelectionListener;
import pl.weldevo.simpleguitartuner.tuner.ReferencePlayer;
import pl.weldevo.simpleguitartuner.tuner.Tuner;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleukuleletuner.R;

public class TunerActivity extends BaseActivity implements TunerDisplayListener, NoteSelectionListener {
    /**
     * Set true by showAds and false by hideAds.
     */
    public boolean adsVisible;
    private StartTuneView startTuneView;
    private InstrumentView instrumentView;
    private IndicatorView frequencyIndicator;
    private NoteView leftNoteView;
    private NoteView centerNoteView;
    private NoteView rightNoteView;
    private TextView frequencyTextView;
    private TextView playEachNoteText;
    private ImageView playEachNoteImage;
    private Tuner tunerController;
    /**
     * Points to this activity between onCreate and onDestroy, so hideAds uses it to tell whether
     * the activity is still alive.
     */
    private TunerActivity instance;
    private ReferencePlayer playEachNoteController;
    /**
     * True when the activity is recreated from saved state or opened from the settings screen.
     * onStart also sets it after adding the splash, so the splash appears at most once per
     * instance.
     */
    private boolean fromSettings;

    /**
     * Does nothing when the activity is not active, which prevents committing a transaction in a
     * state where that is not allowed. Because of addToBackStack, Back returns to the previous
     * fragment.
     */
    private void showMenuFragment() {
        if (isActivityActive()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragments_placeholder, new MenuFragment());
            transaction.commit();
        }
    }

    /**
     * Shows the chosen note in the centre with its MIDI neighbours on each side. For MIDI 69, the
     * sides show 68 and 70. A neighbour outside the MIDI range leaves its view cleared, and each
     * neighbour gets the tuner's current cents shift so that all three views agree.
     */
    private void showNotes(Note note) {
        tunerController.applyTuning(note);
        int id = note.getMidiNoteNumber();
        int previousId = id - 1;

        if (Note.isInMidiRange(previousId)) {
            Note previousNote = Note.createNoteFromMidiId(previousId);
            previousNote.setConcertShiftInCents(tunerController.getShiftInCents());
            leftNoteView.setNote(previousNote, tunerController.getSettings().getNoteNaming());
        } else {
            leftNoteView.clear();
        }
        centerNoteView.setNote(note, tunerController.getSettings().getNoteNaming());
        id++;
        if (Note.isInMidiRange(id)) {
            Note nextNote = Note.createNoteFromMidiId(id);
            nextNote.setConcertShiftInCents(tunerController.getShiftInCents());
            rightNoteView.setNote(nextNote, tunerController.getSettings().getNoteNaming());
        } else {
            rightNoteView.clear();
        }
        frequencyIndicator.setNote(note);
    }

    private void startWithDefaultNote() {
        // The instrument's first note is used as the start target, and its unshifted base
        // frequency seeds every display.
        Note defaultNote = tunerController.getSettings().getInstrument().getNote(0);
        showNotes(defaultNote);
        onFrequencyChanged(defaultNote.getBaseFrequencyInHz());
    }

    /**
     * The image is sized from the screen width, with its height a fixed multiple of that width.
     * The bitmap is decoded at exactly that size instead of at full resolution.
     */
    private void loadAdsImage() {
        ImageView loopsAdView = findViewById(R.id.loopsAdImageView);
        loopsAdView.setOnClickListener(this::onAdImageClicked);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = loopsAdView.getLayoutParams();
        params.width = (int) (displayMetrics.widthPixels * 0.13518518f);
        params.height = (int) (1.5616438f * params.width);
        loopsAdView.setLayoutParams(params);
        loopsAdView.setImageBitmap(BitmapUtils.loadBitmapWithSize(R.drawable.ads_background, params.width,
                params.height,
                getResources()));
    }

    /**
     * Must run after setupTuner, because note taps on the instrument go to the ReferencePlayer
     * created there.
     */
    private void setupInstrument() {
        instrumentView = findViewById(R.id.instrumentView);
        instrumentView.setNoteClickedListener(playEachNoteController);
        instrumentView.setInstrument(tunerController.getSettings().getInstrument(), tunerController.getSettings().getNoteNaming(), tunerController.getSettings().isTransposingNotationOn(), null);
    }

    /**
     * Acts only when the microphone permission is already granted. Otherwise it is called again
     * from onRequestPermissionsResult. The display listener is attached only after startDetection
     * succeeds, and a failure leaves the label unchanged and shows an error message.
     */
    private void startMicrophone() {
        if (AppUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            try {
                tunerController.startDetection();
                tunerController.setDisplayListener(this);
                startTuneView.showStopLabel();
            } catch (IllegalStateException exception) {
                AppUtils.showMessage(this, this.getString(R.string.initialize_microphone_error));
            }
        }
    }

    /**
     * Always returns false, so replaceFragment shows the interstitial whenever the activity is
     * active.
     */
    private boolean shouldSkipAds() {
        tunerController.getSettings();
        return false;
    }

    private void readFromSettingsFlag(Bundle savedInstanceState) {
        if (savedInstanceState != null || getIntent().getStringExtra("from settings") != null) {
            fromSettings = true;
        }
    }

    /**
     * When the tuner has a single note, the looping wording is used for the button.
     */
    private String getPlayButtonText() {
        if (tunerController.hasSingleNote()) {
            return getResources().getString(R.string.playLoopMainActivityButton);
        }
        return getResources().getString(R.string.playMainActivityButton);
    }

    private String getStopButtonText() {
        if (tunerController.hasSingleNote()) {
            return getResources().getString(R.string.stopLoopMainActivityButton);
        }
        return getResources().getString(R.string.stopMainActivityButton);
    }

    private void setupPlayEachNote() {
        playEachNoteText = findViewById(R.id.playEachNoteTextView);
        playEachNoteText.setText(getPlayButtonText());
        playEachNoteImage = findViewById(R.id.playEachNoteImageView);

        findViewById(R.id.playEachNoteRelativeLayout).setOnClickListener(this::onPlayEachNoteClicked);
        playEachNoteController.setListener(this);
    }

    private void showInterstitialAd() {
        new InterstitialAdBuilder(this).build().show();
    }

    private void onPlayEachNoteClicked(View view) {
        togglePlayback();
    }

    private void onPlayClicked(View view) {
        togglePlayAction();
    }

    private void onMenuClicked(View view) {
        showMenuFragment();
    }

    private void onRateUsClicked(View view) {
        AppUtils.openStorePage(this, this.getPackageName());
    }

    private void onMoreAppsClicked(View view) {
        showMoreAppsFragment();
    }

    private void onSettingsClicked(View view) {
        openSettings();
    }

    /**
     * Returns Unit because it serves as a Kotlin callback. It opens settings only once the
     * interstitial flow finishes, and it finishes this activity so that settings returns through a
     * new launch.
     */
    private Unit openSettingsAndFinish(Intent intent, Boolean isPurchased) {
        startActivity(intent);
        finish();
        return Unit.INSTANCE;
    }

    private void onAdImageClicked(View view) {
        AppUtils.openStorePage(instance, getString(R.string.ads_image_package));
    }

    private void onRemoveAdsClicked(View view) {
        purchaseNoAds();
    }

    /**
     * ReferencePlayer.togglePlayback reports whether playback is now on, and the button state and
     * microphone state follow that value.
     */
    private void togglePlayback() {
        if (playEachNoteController.togglePlayback()) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void togglePlayAction() {
        if (tunerController.isActive()) {
            stopTuning();
        } else {
            ensureMicrophoneStarted();
        }
    }

    public void showHelpFragment() {
        if (isActivityActive()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragments_placeholder, new AboutUsFragment());
            transaction.commit();
        }
    }

    public void showMoreAppsFragment() {
        if (isActivityActive()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.fragments_placeholder, new MoreAppsFragment());
            transaction.commit();
        }
    }

    /**
     * Notifies the screen switcher before any interstitial, and the navigation itself happens in
     * the callback passed to the ads manager.
     */
    public void openSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        ScreenSwitcher.current.onScreenChange();
        getCoreViewModel().getAdsManager().showInterstitial(false, isPurchased -> openSettingsAndFinish(intent, isPurchased));
    }

    public void refreshPurchases() {
        getCoreViewModel().refreshPurchases();
    }

    /**
     * Starting reference playback switches the button to pause and stops listening, so the
     * microphone never picks up the tone.
     */
    protected void startPlaying() {
        playEachNoteImage.setImageResource(R.drawable.pause);
        playEachNoteText.setText(getStopButtonText());
        stopTuning();
    }

    /**
     * Starting the microphone stops any reference tone, the mirror of startPlaying.
     */
    protected void ensureMicrophoneStarted() {
        startMicrophone();
        stopPlaying();
    }

    protected void stopPlaying() {
        playEachNoteController.stopIfPlaying();
        playEachNoteImage.setImageResource(R.drawable.play);
        playEachNoteText.setText(getPlayButtonText());
    }

    protected void stopTuning() {
        tunerController.disableDetection();
        startTuneView.showStartLabel();
    }

    /**
     * Called to dismiss the splash. The splash is removed even when the activity is not active,
     * but an interstitial is shown only when it is.
     */
    public void replaceFragment(SplashFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
        if (isActivityActive()) {
            if (shouldSkipAds()) {
                return;
            }
            showInterstitialAd();
        }
    }

    protected void setAudioModeNormal() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // getSystemService may return null, in which case the mode is left as it is.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onFrequencyChanged(double frequency) {
        if (instrumentView != null) {
            instrumentView.onFrequencyChanged(frequency);
        }

        leftNoteView.setFrequency(frequency);
        centerNoteView.setFrequency(frequency);
        rightNoteView.setFrequency(frequency);
        // Locale.US keeps a decimal point on any device locale: 440.0 becomes "440.00 Hertz".
        frequencyTextView.setText(String.format(Locale.US, "%.2f Hertz", frequency));
        // The indicator is told whether the frequency falls inside the instrument view's target,
        // and only then gets the frequency itself.
        boolean centered = instrumentView.containsFrequency(frequency);
        frequencyIndicator.setTargetCenter(centered);
        frequencyIndicator.setFrequency(frequency);
    }

    /**
     * The player and the tuner refer to each other: the player is built first, wrapped by the
     * ReferencePlayer, handed to the Tuner, and then given the tuner through setTuner.
     */
    protected void setupTuner() {
        SoundPoolPlayer player = new SoundPoolPlayer(this);
        playEachNoteController = new ReferencePlayer(player, this);
        tunerController = new Tuner(this, new PitchTracker(), playEachNoteController);
        player.setTuner(tunerController);

        startTuneView.setOnClickListener(this::onPlayClicked);
    }

    @Override
    public void onNoteRangeChanged(double minFrequency, double standardFrequency, double maxFrequency, String standardNoteName, Note note) {
        showNotes(note);
    }

    @Override
    public ViewModelDependencies createViewModelDependencies() {
        return new TunerCoreDelegate(this);
    }

    /**
     * A manually selected note is shown at its shifted frequency, so the displays show the target
     * as it would sound at the current concert pitch.
     */
    @Override
    public void onNoteChanged(int noteIndex, Note note) {
        showNotes(note);
        onFrequencyChanged(note.getShiftedFrequencyInHz());
    }

    @Override
    public void hideAds() {
        // Skipped after onDestroy, because instance is then null. Besides hiding the images, the
        // play row shrinks to its no-ads height and the ads container is collapsed to 1 px.
        if (instance != null) {
            adsVisible = false;
            findViewById(R.id.noAdsImageView).setVisibility(View.GONE);
            findViewById(R.id.loopsAdImageView).setVisibility(View.GONE);

            RelativeLayout relativeLayout = findViewById(R.id.playEachNoteRelativeLayout);
            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.tunerLayoutsHeightsNoAdsActive);
            View adsLayout = findViewById(R.id.adsLayout);
            adsLayout.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams adsParams = adsLayout.getLayoutParams();
            adsParams.height = 1;
        }
    }

    /**
     * Order matters. The views are looked up before setupTuner. setupTuner must precede
     * setupPlayEachNote and setupInstrument, which use its controllers. startWithDefaultNote comes
     * last, since it pushes a frequency through every view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuner_layout);
        readFromSettingsFlag(savedInstanceState);
        new FontApplier(this).applyFont(this, "font.ttf", true);
        instance = this;
        frequencyTextView = findViewById(R.id.frequencyTextView);
        startTuneView = findViewById(R.id.startTuneTextView);
        leftNoteView = findViewById(R.id.leftTargetNoteView);
        centerNoteView = findViewById(R.id.centerTargetNoteView);
        rightNoteView = findViewById(R.id.rightTargetNoteView);
        frequencyIndicator = findViewById(R.id.frequencyIndicatorView);

        findViewById(R.id.menuButton).setOnClickListener(this::onMenuClicked);
        findViewById(R.id.rateUsButton).setOnClickListener(this::onRateUsClicked);
        findViewById(R.id.moreAppsButton).setOnClickListener(this::onMoreAppsClicked);
        findViewById(R.id.settingsButton).setOnClickListener(this::onSettingsClicked);

        setAudioModeNormal();
        setupTuner();
        setupPlayEachNote();
        setupInstrument();
        startWithDefaultNote();
        // Same preferences file that the settings screen writes the keep-screen-on flag to
        boolean screenOn = getSharedPreferences("", MODE_PRIVATE).getBoolean("SCREEN_ON", true);
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Called here only for its side effect, and its result is not used. The microphone starts
        // later, from a tap or from the permission callback.
        AppUtils.checkPermission(this, android.Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reference playback is stopped as well, so no tone keeps playing while the screen is in
        // the background.
        tunerController.onPause();
        stopPlaying();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, and any other outcome is passed to the base class.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startMicrophone();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tunerController.onResume();
        playEachNoteController.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // resumeDetection can throw IllegalStateException when the microphone cannot be opened. In
        // that case the button goes back to the Start label.
        try {
            tunerController.resumeDetection();
        } catch (IllegalStateException exception) {
            AppUtils.showMessage(this, this.getString(R.string.initialize_microphone_error));
            stopTuning();
        }

        // The splash is added only on a fresh launch, not when coming back from settings or from
        // another app.
        if (!fromSettings) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragments_placeholder, new SplashFragment());
            transaction.commit();
            fromSettings = true;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detection is stopped in onStop and resumed in onStart, so the microphone is released
        // whenever the screen is not visible.
        tunerController.stopDetection();
    }

    @Override
    public void showAds() {
        // The no-ads image ends up square, since its height is set equal to its width. The ads
        // container is restored from the 1 px set by hideAds to wrap its content.
        adsVisible = true;
        findViewById(R.id.noAdsImageView).setVisibility(View.VISIBLE);
        findViewById(R.id.loopsAdImageView).setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        ImageView adView = findViewById(R.id.noAdsImageView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        params.width = (int) (displayMetrics.widthPixels * 0.13518518f);
        params.height = (int) (1.5616438f * params.width);
        params.width = (int) (displayMetrics.widthPixels * 0.13518518f);
        params.height = params.width;
        adView.setLayoutParams(params);
        adView.setImageBitmap(BitmapUtils.loadBitmapWithSize(R.drawable.no_ads, params.width,
                params.height,
                getResources()));
        adView.setOnClickListener(this::onRemoveAdsClicked);

        View adsLayout = findViewById(R.id.adsLayout);
        adsLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams adsParams = adsLayout.getLayoutParams();
        adsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        loadAdsImage();
    }

    /**
     * Starts the purchase of the no-ads product through the core view model. refreshPurchases asks
     * the same model to reload purchase state.
     */
    public void purchaseNoAds() {
        getCoreViewModel().buy(this, "pl.weldevo.simpleukuleletuner.noads");
    }
}
