/*
 * Supplies CoreManagersProvider with this app's config and with its payments, ads and consent
 * managers, all built through AppServices from the same config.
 */
package pl.weldevo.simpleguitartuner

import core.lib.api.ads.AdManager
import app.consent.ConsentManager
import app.purchase.PurchaseActivityHandler
import app.main.Store
import core.lib.base.config.AppConfig
import core.lib.base.main.CoreMainActivity
import core.lib.base.main.CoreManagersProvider

class TunerCoreDelegate(
    override val coreMainActivity: CoreMainActivity
) : CoreManagersProvider(coreMainActivity) {

    /**
     * Built lazily on first read and then reused for the lifetime of this delegate.
     */
    override val appConfig: AppConfig by lazy {
        AppConfig(
            bannerId = "ca-app-pub-0000000000000000/0000000000",
            interId = "ca-app-pub-0000000000000000/1111111111",
            testDeviceId = "ca-app-pub-3940256099942544/5224354917",
            store = Store.GOOGLE_PLAY,
            inDebugMode = false,
        )
    }

    /**
     * Each provide call creates a fresh manager; returning the same instance is left to the
     * caller.
     */
    override fun providePaymentsManager(): PurchaseActivityHandler = AppServices.createBillingManager(coreMainActivity, appConfig)

    override fun provideAdsManager(): AdManager = AppServices.createAdsManager(coreMainActivity, appConfig)

    override fun provideConsentManager(): ConsentManager = AppServices.createConsentManager(coreMainActivity.application, appConfig)
}
