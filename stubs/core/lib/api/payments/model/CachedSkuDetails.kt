// Stand-in for the maker's core library (not served by any registry): the Room entity that caches one
// product's SKU details.
package core.lib.api.payments.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "WeldevoSkuDetails")
data class CachedSkuDetails(
    @PrimaryKey val sku: String,
    val type: String,
    val isNoAds: Boolean,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val title: String,
    val description: String,
    val originalJson: String
)
