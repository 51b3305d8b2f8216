/*
 * Drives a Play Billing client for one-time in-app products and mirrors what it reports into
 * LocalBillingDb on the IO dispatcher. Purchases reach the database by two routes: the client's
 * purchase listener, and refreshPurchases, which also runs at construction and is the only caller
 * that opens a connection. buy looks for stored SKU details first and queries the store only when
 * the sku is not stored. It saves the answer before the billing flow opens on the UI thread.
 */
package pl.weldevo.gms.payments

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import app.logging.Logcat
import app.purchase.PurchaseActivityHandler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Buys through Google Play billing and caches SKU details and purchases in LocalBillingDb; the
 * no-ads state is read from the cached purchases only.
 */
class BillingManager(activity: Activity, private val testDeviceId: String) : PurchaseActivityHandler {

    private val db = LocalBillingDb.getInstance(activity)
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Only an OK update with a non-null list from a launched flow is cached; anything else is
     * dropped.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                cache(purchases)
            }
        }
        .enablePendingPurchases()
        .build()

    /**
     * True once any stored purchase is PURCHASED; pending purchases or an empty table give false.
     * It is worked out again on each emission of the stored purchases.
     */
    override val isNoAdsOwned: LiveData<Boolean> = db.purchaseStore.getPurchases()
        .map { purchases -> purchases.any { it.data.purchaseState == Purchase.PurchaseState.PURCHASED } }
        .asLiveData()

    init {
        refreshPurchases()
    }

    override fun buy(activity: Activity, sku: String) {
        // With no connected client, buy returns without connecting, so it relies on an earlier
        // refreshPurchases having connected.
        if (!billingClient.isReady) return
        scope.launch {
            // The database read runs on the IO scope, while the billing flow has to start on the
            // UI thread, hence runOnUiThread.
            val cached = db.skuDetailsDao.findSkuDetails(sku)
            if (cached != null) {
                val skuDetails = SkuDetails(cached.originalJson)
                activity.runOnUiThread { launchBillingFlow(activity, skuDetails) }
                return@launch
            }
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build()
            // Only an OK answer that contains the requested sku goes on; any other result ends the
            // attempt silently.
            billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                val skuDetails = skuDetailsList?.firstOrNull { it.sku == sku }
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    // The query callback moves back to the IO scope before writing to the
                    // database.
                    scope.launch {
                        db.skuDetailsDao.saveSkuDetails(skuDetails, true)
                        activity.runOnUiThread { launchBillingFlow(activity, skuDetails) }
                    }
                }
            }
        }
    }

    override fun refreshPurchases() {
        whenReady {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            // A failed query caches nothing, so the stored purchases stay as they were.
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    cache(purchases)
                }
            }
        }
    }

    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .setObfuscatedAccountId(testDeviceId)
            .build()
        billingClient.launchBillingFlow(activity, params)
    }

    private fun cache(purchases: List<Purchase>) {
        // The write is asynchronous, so isNoAdsOwned changes only after it lands.
        scope.launch { db.purchaseStore.addPurchases(purchases.toTypedArray()) }
    }

    // Runs the action once the client is connected; a failed connection runs nothing.
    private fun whenReady(action: () -> Unit) {
        if (billingClient.isReady) {
            action()
            return
        }
        // The action runs only if setup succeeds. A later disconnect is only logged, and nothing
        // here reconnects until whenReady runs again.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    action()
                } else {
                    Logcat.d("billing setup failed: ${result.responseCode}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Logcat.d("billing service disconnected")
            }
        })
    }
}
