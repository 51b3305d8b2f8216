/*
 * Keeps at most one banner view alive, and adView is both that view and the on/off state: a null
 * field means off. Enabling twice therefore adds no second view. Disabling detaches and destroys
 * the view, so the next enable builds and loads a fresh one.
 */
package pl.weldevo.gms.ads

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import app.ads.AdSwitch
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import pl.weldevo.simpleukuleletuner.R

/**
 * A banner that sits in the activity's adsLayout while it is switched on.
 */
class AdMobBanner(
    private val activity: ComponentActivity,
    private val provider: AdRequestProvider,
    private val adUnitId: String
) : AdSwitch {

    private var adView: AdView? = null

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            if (adView != null) return
            val view = AdView(activity)
            view.adSize = AdSize.BANNER
            view.adUnitId = adUnitId
            activity.findViewById<LinearLayout>(R.id.adsLayout).addView(view)
            adView = view
            view.loadAd(provider.buildAdRequest())
        } else {
            val view = adView ?: return
            // Cleared before teardown, so a later enable creates a new view instead of reusing the
            // destroyed one.
            adView = null
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
    }
}
