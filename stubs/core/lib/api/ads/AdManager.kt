// Stand-in for the maker's core library (not served by any registry): the ads manager interface; switches the
// app's ads on or off and shows the interstitial with a callback telling whether ads are bought off.
package core.lib.api.ads

import app.ads.InterstitialAd

interface AdManager {
    fun setPersonalizedAds(enabled: Boolean)

    fun loadAd()

    fun showInterstitial()

    fun getInterstitial(): InterstitialAd

    fun setTestMode(testMode: Boolean)

    /**
     * Shows the interstitial when it is on and loaded; [onClosed] gets "purchased" (true when ads are
     * switched off) once the ad is closed, or at once when it could not show.
     */
    fun showInterstitial(showOnLoad: Boolean, onClosed: (Boolean) -> Unit) {
        val interstitial = getInterstitial()
        interstitial.setShowOnLoad(showOnLoad)
        val purchased = !interstitial.isEnabled
        if (!interstitial.show { onClosed(purchased) }) {
            onClosed(purchased)
        }
    }
}
