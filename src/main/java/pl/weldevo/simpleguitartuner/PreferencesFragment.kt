/*
 * Preference screen inflated from R.xml.preferences, where each entry's click calls back into the
 * hosting TunerActivity. Rate us and settings pop the back stack first, closing this screen. The
 * reset-ads entry appears only while ads are visible. Every listener returns false, so the
 * preference's default click handling still runs. Missing keys are skipped through the safe calls.
 */
package pl.weldevo.simpleguitartuner

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import core.lib.base.utils.RateDialog
import pl.weldevo.simpleukuleletuner.R

class PreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Re-resolved on each access; throws if the fragment is detached or hosted by another activity
     * type.
     */
    private val tunerActivity: TunerActivity
        get() = requireActivity() as TunerActivity

    private fun clearBackground() {
        // A transparent divider of height 0 removes the lines between entries; done in
        // onViewCreated because the list exists only then.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
    }

    private fun setupAboutUs() {
        findPreference<Preference?>("about_us")
                ?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            tunerActivity.showHelpFragment()
            false
        }
    }

    private fun setupMoreApps() {
        findPreference<Preference?>("more_apps")
                ?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            tunerActivity.showMoreAppsFragment()
            false
        }
    }

    private fun setupRateUs() {
        findPreference<Preference?>("rate_us")
                ?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The back stack is popped before the dialog opens, so closing the dialog does not
            // return to this screen.
            tunerActivity.supportFragmentManager.popBackStack()
            RateDialog.show(tunerActivity, tunerActivity.packageName)
            false
        }
    }

    private fun setupPreferences() {
        setupRateUs()
        setupAboutUs()
        setupMoreApps()
        setupResetAds()
        setupSettings()
    }

    private fun setupResetAds() {
        findPreference<Preference?>("reset_ads_preferences")?.let {
            // Visibility is decided once at creation; tapping the entry calls refreshPurchases on
            // the activity.
            if (tunerActivity.adsVisible) {
                it.isVisible = true
                it.onPreferenceClickListener =
                        Preference.OnPreferenceClickListener {
                            tunerActivity.refreshPurchases()
                            false
                        }
            } else {
                it.isVisible = false
            }
        }
    }

    private fun setupSettings() {
        findPreference<Preference?>("settings")?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    tunerActivity.supportFragmentManager.popBackStack()
                    tunerActivity.openSettings()
                    false
                }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before setupPreferences, since findPreference returns null until the XML is
        // inflated.
        setPreferencesFromResource(R.xml.preferences, rootKey)
        setupPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clearBackground()
    }
}
