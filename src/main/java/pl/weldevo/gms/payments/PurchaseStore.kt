/*
 * Room DAO for the CachedPurchase table: observe every row as a Flow, clear the table, or insert
 * rows, replacing any row with the same purchase token.
 */
package pl.weldevo.gms.payments

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow

@Dao
interface PurchaseStore {

    @Query("SELECT * FROM CachedPurchase")
    fun getPurchases(): Flow<List<CachedPurchase>>

    @Query("DELETE FROM CachedPurchase")
    suspend fun clearPurchases()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPurchase(purchase: CachedPurchase)

    /**
     * Inside one transaction, a failure partway leaves no new rows; a repeated token in the array
     * keeps the last one.
     */
    @Transaction
    suspend fun addPurchases(purchaseList: Array<Purchase>) {
        for (purchase in purchaseList) {
            insertPurchase(CachedPurchase(purchase))
        }
    }

    /**
     * The argument goes through the serializer, so this only matches a row whose stored
     * originalJson and signature text are identical.
     */
    @Query("SELECT * FROM CachedPurchase WHERE data = :purchase")
    suspend fun cachePurchase(purchase: Purchase): CachedPurchase
}
