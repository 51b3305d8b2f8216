// Stand-in for the maker's core library (not served by any registry): builds a handle on the activity's
// interstitial and shows it.
package lib.core.app.ads.interstitial

import core.lib.api.ads.AdManager
import core.lib.base.main.CoreMainActivity

class InterstitialAdBuilder(private val activity: CoreMainActivity) {

    fun build(): Interstitial = Interstitial(activity.getCoreViewModel().getAdsManager())

    class Interstitial(private val adsManager: AdManager) {
        fun show() {
            // Nothing follows the ad, so its closing needs no action.
            adsManager.showInterstitial(false) { }
        }
    }
}
