/*
 * Room DAO for the WeldevoSkuDetails table. All rows can be observed as LiveData, one row looked
 * up by sku, or a row inserted, replacing any existing one. saveSkuDetails copies the fields of a
 * billing SkuDetails into a CachedSkuDetails.
 */
package pl.weldevo.gms.payments

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.android.billingclient.api.SkuDetails
import core.lib.api.payments.model.CachedSkuDetails

@Dao
interface SkuDetailsDao {

    @Query("SELECT * FROM WeldevoSkuDetails")
    fun getAllSkuDetails(): LiveData<List<CachedSkuDetails>>

    /**
     * Returns null when no row has this sku; as a plain blocking call it must run off the main
     * thread.
     */
    @Query("SELECT * FROM WeldevoSkuDetails WHERE sku = :sku")
    fun findSkuDetails(sku: String): CachedSkuDetails?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSkuDetails(skuDetails: CachedSkuDetails)

    /**
     * Does DB operation outside of a transaction,
     * so should be called on a background thread.
     */
    fun saveSkuDetails(skuDetails: SkuDetails, noAdsSku: Boolean): SkuDetails {
        // The final field drops the first 12 characters of toString, the length of "SkuDetails: ".
        insertSkuDetails(
            CachedSkuDetails(
                skuDetails.sku,
                skuDetails.type,
                noAdsSku,
                skuDetails.price,
                skuDetails.priceAmountMicros,
                skuDetails.priceCurrencyCode,
                skuDetails.title,
                skuDetails.description,
                skuDetails.toString().substring("SkuDetails: ".length)
            )
        )
        // Returns its input unchanged, so a caller can save and keep using the same object.
        return skuDetails
    }
}
