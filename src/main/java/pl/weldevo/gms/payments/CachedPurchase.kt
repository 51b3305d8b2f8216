/*
 * Wraps a billing Purchase as a Room row keyed by its purchase token. Equality and hash depend
 * only on the wrapped Purchase, so state is ignored and a row can equal a bare Purchase.
 */
package pl.weldevo.gms.payments

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.Purchase

@Entity(tableName = "CachedPurchase")
data class CachedPurchase(
    val data: Purchase
) {
    var state: Int = 0

    @PrimaryKey
    private val purchaseToken: String = data.purchaseToken

    /**
     * Comparing against a raw Purchase lets a list of cached rows be checked directly with a
     * Purchase from the billing client.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is CachedPurchase -> {
                data == other.data
            }
            is Purchase -> {
                data == other
            }
            else -> {
                false
            }
        }
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }
}
