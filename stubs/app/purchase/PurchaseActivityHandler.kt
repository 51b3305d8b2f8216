// Stand-in for the maker's core library (not served by any registry): buys products from an activity and
// reports whether the "no ads" product is owned.
package app.purchase

import android.app.Activity
import androidx.lifecycle.LiveData

interface PurchaseActivityHandler {
    val isNoAdsOwned: LiveData<Boolean>

    fun buy(activity: Activity, sku: String)

    fun refreshPurchases()
}
