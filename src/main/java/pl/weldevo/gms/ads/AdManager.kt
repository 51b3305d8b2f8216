/*
 * Sets up the Mobile Ads SDK for an activity, creates banner, interstitial and rewarded ad
 * objects, and passes itself to each of them as the source of ad requests. The init block
 * initializes MobileAds, picks ad unit ids through selectAdUnitIds, builds the three ad objects,
 * then registers the config's test device hash. The nonPersonalized flag, written only by
 * setTestMode, decides whether buildAdRequest attaches the "npa" extras. loadAd and
 * showInterstitial switch all three ads together through setAdsEnabled.
 */
package pl.weldevo.gms.ads

import android.os.Bundle
import androidx.activity.ComponentActivity
import app.ads.AppAdManager
import app.ads.AdSwitch
import app.ads.AppConfig
import app.ads.BannerAd
import app.ads.InterstitialAd
import app.logging.Logcat
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

class AdManager(activity: ComponentActivity, private val config: AppConfig) : AppAdManager, AdRequestProvider {

    private val interstitial: InterstitialAd
    private val rewarded: BannerAd

    val banner: AdSwitch

    val isNonPersonalized: Boolean
        get() = nonPersonalized

    /**
     * Starts false, so requests are personalized until setTestMode(true) is called.
     */
    private var nonPersonalized = false

    init {
        Logcat.d(this.toString())
        MobileAds.initialize(activity)

        val (bannerAdUnitId, interstitialAdUnitId, rewardedAdUnitId) = selectAdUnitIds(
            config.bannerId,
            config.interId,
            config.rewardedId
        )
        // Each ad object gets this manager while init is still running, before the request
        // configuration below is applied.
        banner = AdMobBanner(activity, this, bannerAdUnitId)
        interstitial = AdMobInterstitial(activity, this, interstitialAdUnitId)
        rewarded = AdMobRewarded(activity, this, rewardedAdUnitId)

        // The list holds exactly one id, and setRequestConfiguration applies it process-wide
        // rather than per ad object.
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf(config.testDeviceHash()))
            .build()
        MobileAds.setRequestConfiguration(requestConfiguration)
    }

    // When the config flag is set, Google's sample ad unit ids replace the configured ones;
    // an empty rewarded id stays empty.
    private fun selectAdUnitIds(
        bannerAdUnitId: String,
        interstitialAdUnitId: String,
        rewardedAdUnitId: String
    ): Triple<String, String, String> {
        val bannerAdUnitIdResult =
            if (config.inDebugMode) "ca-app-pub-3940256099942544/6300978111" else bannerAdUnitId

        val interstitialAdUnitIdResult =
            if (config.inDebugMode) "ca-app-pub-3940256099942544/1033173712" else interstitialAdUnitId

        // For example, with inDebugMode true and rewardedId "", the result is the two sample ids
        // plus "".
        val rewardedAdUnitIdResult =
            if (config.inDebugMode && rewardedAdUnitId.isNotEmpty()) "ca-app-pub-3940256099942544/5224354917" else rewardedAdUnitId

        return Triple(
            bannerAdUnitIdResult,
            interstitialAdUnitIdResult,
            rewardedAdUnitIdResult
        )
    }

    /**
     * Applies one flag to all three ads in a fixed order: banner, interstitial, then rewarded.
     */
    private fun setAdsEnabled(enabled: Boolean) {
        Logcat.d("enabled = [$enabled]")
        banner.setEnabled(enabled)
        interstitial.setEnabled(enabled)
        rewarded.setEnabled(enabled)
    }

    override fun setPersonalizedAds(enabled: Boolean) {
        interstitial.setShowOnLoad(enabled)
    }

    override fun buildAdRequest(): AdRequest {
        val builder = AdRequest.Builder()

        // A false flag yields a plain request with no network extras.
        return if (!isNonPersonalized) {
            builder.build()
        } else {
            // "npa" asks AdMob for non-personalized ads
            val extras = Bundle()
            extras.putString("npa", "1")

            // Keying the bundle to AdMobAdapter sends these extras to the AdMob adapter only.
            builder
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        }
    }

    override fun loadAd() {
        setAdsEnabled(false)
    }

    override fun showInterstitial() {
        setAdsEnabled(true)
    }

    /**
     * Both getters return the instances created in init, never a new object per call.
     */
    override fun getInterstitial(): InterstitialAd = interstitial
    fun getRewarded(): BannerAd = rewarded

    /**
     * The value only takes effect from the next buildAdRequest call; requests already built keep
     * their extras.
     */
    override fun setTestMode(testMode: Boolean) {
        this.nonPersonalized = testMode
    }
}
