// Stand-in for the maker's core library (not served by any registry): the base activity; builds the core view
// model from the subclass's dependencies and, while started, switches ads off or on as the "no ads" purchase
// state says.
package core.lib.base.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.main.ViewModelDependencies

abstract class CoreMainActivity : AppCompatActivity() {
    private val lazyCoreViewModel by lazy { CoreViewModel(createViewModelDependencies()) }

    abstract fun createViewModelDependencies(): ViewModelDependencies

    abstract fun showAds()

    abstract fun hideAds()

    fun getCoreViewModel(): CoreViewModel = lazyCoreViewModel

    /** True while the activity is started and not finishing. */
    fun isActivityActive(): Boolean =
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass has set its layout; observe(this) follows the state only while started.
        getCoreViewModel().isNoAdsOwned.observe(this) { owned: Boolean? ->
            val adsManager = getCoreViewModel().getAdsManager()
            if (owned == true) {
                adsManager.loadAd()
                hideAds()
            } else {
                adsManager.showInterstitial()
                showAds()
            }
        }
    }
}
