package pl.weldevo.gms.ads

import androidx.activity.ComponentActivity
import app.ads.BannerAd
import app.logging.Logcat
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads a rewarded ad while switched on, when it has an ad unit id; an empty id loads nothing.
 */
class AdMobRewarded(
    private val activity: ComponentActivity,
    private val provider: AdRequestProvider,
    private val adUnitId: String
) : BannerAd {

    private var ad: RewardedAd? = null

    override fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            ad = null
        } else if (ad == null && adUnitId.isNotEmpty()) {
            val next = RewardedAd(activity, adUnitId)
            // Kept before the load finishes, so enabling twice starts one load; a failed load
            // stays kept and is not retried until disabled and enabled again.
            ad = next
            next.loadAd(provider.buildAdRequest(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    Logcat.d("rewarded ad failed to load: $errorCode")
                }
            })
        }
    }
}
