/*
 * Factory that builds the ads, consent and billing managers from one AppConfig. Each call makes a
 * new instance and nothing is cached here.
 */
package pl.weldevo.simpleguitartuner

import android.app.Application
import app.purchase.PurchaseActivityHandler
import core.lib.base.config.AppConfig
import core.lib.base.main.CoreMainActivity
import core.lib.impl.consent.DefaultConsentManager
import pl.weldevo.gms.ads.AdManager as GmsAdManager
import pl.weldevo.gms.payments.BillingManager

object AppServices {
    fun createAdsManager(coreMainActivity: CoreMainActivity, appConfig: AppConfig): GmsAdManager =
        GmsAdManager(coreMainActivity, appConfig)

    fun createConsentManager(application: Application, appConfig: AppConfig): DefaultConsentManager =
        DefaultConsentManager(application, appConfig)

    /**
     * Of the whole config, the billing manager only takes the test device hash, next to the
     * hosting activity.
     */
    fun createBillingManager(coreMainActivity: CoreMainActivity, appConfig: AppConfig): PurchaseActivityHandler =
        BillingManager(
            activity = coreMainActivity,
            testDeviceId = appConfig.testDeviceHash()
        )
}
