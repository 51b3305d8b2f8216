/*
 * Checks the purchase cache and SKU details DAO against an in-memory Room database, calling the
 * Kotlin suspend functions of PurchaseStore from Java through the run helper. Purchases are read
 * back as the first value of the getPurchases flow and compared with CachedPurchase objects built
 * from the same Purchase, so the assertions rest on CachedPurchase equality.
 */
package pl.weldevo.gms.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import core.lib.api.payments.model.CachedSkuDetails;
import java.util.Arrays;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCacheTest {
    /**
     * Each test instance gets its own in-memory database; allowMainThreadQueries lets the blocking
     * DAO calls in the SKU test run on the test thread.
     */
    private final LocalBillingDb db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(),
            LocalBillingDb.class).allowMainThreadQueries().build();

    @After
    public void close() {
        // Closing after every test releases the in-memory database, so the next test starts from
        // an empty one.
        db.close();
    }

    @Test
    public void purchasesRoundTripThroughTheCache() throws Exception {
        PurchaseStore store = db.getPurchaseStore();
        // Two purchases of the same product with different tokens and purchase states, so both
        // rows stay in the cache side by side.
        Purchase first = new Purchase("{\"productId\":\"noads\",\"purchaseState\":0,\"purchaseToken\":\"a\"}", "sig1");
        Purchase second = new Purchase("{\"productId\":\"noads\",\"purchaseState\":4,\"purchaseToken\":\"b\"}", "sig2");
        // The purchases enter by two paths, addPurchases with an array and insertPurchase with a
        // ready CachedPurchase, and the read below expects them in that order.
        run(c -> store.addPurchases(new Purchase[]{first}, c));
        run(c -> store.insertPurchase(new CachedPurchase(second), c));

        List<CachedPurchase> cached = run(c -> FlowKt.first(store.getPurchases(), c));
        assertEquals(Arrays.asList(new CachedPurchase(first), new CachedPurchase(second)), cached);
        // cachePurchase hands back the stored entry for a cached purchase; after clearPurchases
        // the same lookup for first gives null.
        assertEquals(new CachedPurchase(second), run(c -> store.cachePurchase(second, c)));

        // clearPurchases takes only the continuation, so a method reference fits the helper's
        // Function1 as it is.
        run(store::clearPurchases);
        cached = run(c -> FlowKt.first(store.getPurchases(), c));
        assertTrue(cached.isEmpty());
        assertNull(run(c -> store.cachePurchase(first, c)));
    }

    @Test
    public void theSamePurchaseCachedAgainKeepsOneRowAndItsState() throws Exception {
        PurchaseStore store = db.getPurchaseStore();
        Purchase bought = new Purchase("{\"productId\":\"noads\",\"purchaseState\":0,\"purchaseToken\":\"a\"}", "sig1");
        run(c -> store.addPurchases(new Purchase[]{bought}, c));
        // Adding the same purchase a second time must leave one row, still with state 0 from its
        // JSON.
        run(c -> store.addPurchases(new Purchase[]{bought}, c));

        List<CachedPurchase> cached = run(c -> FlowKt.first(store.getPurchases(), c));
        assertEquals(Arrays.asList(new CachedPurchase(bought)), cached);
        assertEquals(0, cached.get(0).getState());
    }

    @Test
    public void skuDetailsAreSavedAndFoundBySku() throws Exception {
        String json = "{\"productId\":\"noads\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"No ads\",\"description\":\"Removes ads\"}";
        SkuDetailsDao dao = db.getSkuDetailsDao();
        // The boolean given to saveSkuDetails comes back as the third field of the expected
        // CachedSkuDetails, after sku and type.
        dao.saveSkuDetails(new SkuDetails(json), true);

        assertEquals(new CachedSkuDetails("noads", "inapp", true, "$1.99", 1990000L, "USD", "No ads", "Removes ads",
                json), dao.findSkuDetails("noads"));
        // A SKU that was never saved is found as null.
        assertNull(dao.findSkuDetails("other"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(Function1<Continuation<Object>, Object> call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> call.invoke((Continuation<Object>) (Continuation) continuation));
    }
}
