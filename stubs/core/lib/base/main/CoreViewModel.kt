// Stand-in for the maker's core library (not served by any registry): holds the managers that the
// dependencies provide (each provided once) and hands purchases and ads on to them.
package core.lib.base.main

import android.app.Activity
import androidx.lifecycle.LiveData
import app.consent.ConsentManager
import app.main.ViewModelDependencies
import core.lib.api.ads.AdManager

class CoreViewModel(dependencies: ViewModelDependencies) {
    private val payments = dependencies.providePaymentsManager()
    private val ads = dependencies.provideAdsManager()
    val consentManager: ConsentManager = dependencies.provideConsentManager()

    val isNoAdsOwned: LiveData<Boolean>
        get() = payments.isNoAdsOwned

    fun getAdsManager(): AdManager = ads

    fun buy(activity: Activity, sku: String) {
        payments.buy(activity, sku)
    }

    fun refreshPurchases() {
        payments.refreshPurchases()
    }
}
