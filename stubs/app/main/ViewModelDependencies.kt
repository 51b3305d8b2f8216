// Stand-in for the maker's core library (not served by any registry): provides the managers the core view
// model hands its work on to.
package app.main

import app.consent.ConsentManager
import app.purchase.PurchaseActivityHandler
import core.lib.api.ads.AdManager

interface ViewModelDependencies {
    fun providePaymentsManager(): PurchaseActivityHandler

    fun provideAdsManager(): AdManager

    fun provideConsentManager(): ConsentManager
}
