package pl.weldevo.gms.payments

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase
import org.json.JSONException

/**
 * A serializer that can convert a [Purchase] to/from a single string
 */
class PurchaseSerializer {

    @TypeConverter
    @Throws(JSONException::class)
    fun deserialize(data: String): Purchase {
        // Stored form is "json|signature"; split takes every '|', so this relies on the json
        // containing none.
        val values = data.split('|')
        return Purchase(values[0], values[1])
    }

    @TypeConverter
    fun serialize(purchase: Purchase): String {
        // Must stay the exact inverse of deserialize, as the column is also compared by equality
        // in queries.
        return purchase.originalJson + "|" + purchase.signature
    }
}
