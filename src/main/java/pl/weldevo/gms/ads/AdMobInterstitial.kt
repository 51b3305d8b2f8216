/*
 * Keeps one interstitial loading or loaded while enabled. The ad is shown either through show or,
 * with showOnLoad set, as soon as it loads. Listener callbacks check that their ad is still the
 * one in ad, so an ad dropped by a switch-off or replaced by a newer load is neither shown nor
 * reloaded from. Each close runs the caller's onClosed once and then starts the next load.
 */
package pl.weldevo.gms.ads

import androidx.activity.ComponentActivity
import app.ads.InterstitialAd
import com.google.android.gms.ads.AdListener

/**
 * Keeps one interstitial loaded while switched on; after each one is closed the next is loaded.
 */
class AdMobInterstitial(
    private val activity: ComponentActivity,
    private val provider: AdRequestProvider,
    private val adUnitId: String
) : InterstitialAd {

    private var ad: com.google.android.gms.ads.InterstitialAd? = null
    private var enabled = false
    private var showOnLoad = false
    private var onClosed: (() -> Unit)? = null

    override val isEnabled: Boolean
        get() = enabled

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            ad = null
            onClosed = null
        } else if (ad == null) {
            load()
        }
    }

    override fun setShowOnLoad(showOnLoad: Boolean) {
        this.showOnLoad = showOnLoad
    }

    override fun show(onClosed: () -> Unit): Boolean {
        val current = ad
        // An ad that is still loading also gives false here, and its onClosed is not kept.
        if (!enabled || current == null || !current.isLoaded) return false
        this.onClosed = onClosed
        current.show()
        return true
    }

    private fun load() {
        val next = com.google.android.gms.ads.InterstitialAd(activity)
        next.adUnitId = adUnitId
        next.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // An ad dropped while it was loading is never shown.
                if (showOnLoad && ad === next) next.show()
            }

            override fun onAdClosed() {
                val callback = onClosed
                // Cleared before the call, so a callback that calls show again keeps its new
                // onClosed.
                onClosed = null
                callback?.invoke()
                if (enabled && ad === next) load()
            }
        }
        ad = next
        next.loadAd(provider.buildAdRequest())
    }
}
