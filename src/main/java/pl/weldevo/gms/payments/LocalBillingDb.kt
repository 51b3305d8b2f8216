/*
 * Room database with two tables: cached SKU details and cached purchases, where each Purchase is
 * stored as text through PurchaseSerializer. getInstance hands out one shared instance per
 * process. A 1 to 2 upgrade adds two price columns, and any version change without a registered
 * migration drops and recreates the tables.
 */
package pl.weldevo.gms.payments

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import core.lib.api.payments.model.CachedSkuDetails

@Database(
    entities = [CachedSkuDetails::class, CachedPurchase::class],
    version = 2,
    exportSchema = false
)
@TypeConverters(PurchaseSerializer::class)
abstract class LocalBillingDb : RoomDatabase() {
    abstract val skuDetailsDao: SkuDetailsDao
    abstract val purchaseStore: PurchaseStore

    companion object {
        @Volatile
        private var INSTANCE: LocalBillingDb? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get the column defaults, so priceAmountMicros reads 0 and
                // priceCurrencyCode reads an empty string until the SKU is saved again.
                database.execSQL("ALTER TABLE WeldevoSkuDetails ADD COLUMN priceAmountMicros INTEGER DEFAULT 0")
                database.execSQL("ALTER TABLE WeldevoSkuDetails ADD COLUMN priceCurrencyCode TEXT DEFAULT ''")
            }
        }

        /**
         * The volatile read skips locking once built; the second check inside the lock stops two
         * threads that both saw null from building twice. The application context is used so the
         * cached instance does not hold an activity.
         */
        fun getInstance(context: Context): LocalBillingDb =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext).also { INSTANCE = it }
            }

        private fun buildDatabase(context: Context): LocalBillingDb =
            Room.databaseBuilder(context, LocalBillingDb::class.java, "gms_purchase_db")
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build()
    }
}
