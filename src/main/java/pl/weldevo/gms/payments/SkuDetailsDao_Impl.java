/*
 * Maps WeldevoSkuDetails rows to and from CachedSkuDetails through the database passed in. Writes
 * go through one insert adapter; every read maps rows through read, which finds columns by name.
 * getAllSkuDetails returns LiveData that runs its query again whenever the table is written.
 * findSkuDetails and insertSkuDetails run at once on the calling thread, and both refuse to run
 * inside a suspending transaction.
 */
package pl.weldevo.gms.payments;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import core.lib.api.payments.model.CachedSkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access object for the WeldevoSkuDetails cache, one row per sku.
 */
public final class SkuDetailsDao_Impl implements SkuDetailsDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<CachedSkuDetails> insertAdapter;

    public SkuDetailsDao_Impl(RoomDatabase db) {

        database = db;
        // INSERT OR REPLACE makes a second save of a sku overwrite the earlier row instead of
        // failing on the primary key.
        insertAdapter = new EntityInsertionAdapter<CachedSkuDetails>(db) {

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `WeldevoSkuDetails` (`sku`,`type`,`isNoAds`,`price`,`priceAmountMicros`,"
                        + "`priceCurrencyCode`,`title`,`description`,`originalJson`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CachedSkuDetails entity) {
                // Values are bound by position in the column order of createQuery; isNoAds is
                // stored as 1 or 0.
                statement.bindString(1, entity.getSku());
                statement.bindString(2, entity.getType());
                statement.bindLong(3, entity.isNoAds() ? 1 : 0);
                statement.bindString(4, entity.getPrice());
                statement.bindLong(5, entity.getPriceAmountMicros());
                statement.bindString(6, entity.getPriceCurrencyCode());
                statement.bindString(7, entity.getTitle());
                statement.bindString(8, entity.getDescription());
                statement.bindString(9, entity.getOriginalJson());
            }
        };
    }

    @Override
    public LiveData<List<CachedSkuDetails>> getAllSkuDetails() {
        final String _sql = "SELECT * FROM WeldevoSkuDetails";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Like the purchases flow, every refresh of the LiveData reuses the query object.
        return database.getInvalidationTracker().createLiveData(new String[]{"WeldevoSkuDetails"}, false, new Callable<List<CachedSkuDetails>>() {
            @Override
            protected void finalize() {
                // The shared query object is released only when the callable is garbage-collected,
                // since every run needs it.
                _statement.release();
            }

            @Override
            public List<CachedSkuDetails> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);

                try {
                    // An empty table gives an empty list, never null.
                    final List<CachedSkuDetails> _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        _result.add(read(_cursor));
                    }

                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public CachedSkuDetails findSkuDetails(String sku) {
        final String _sql = "SELECT * FROM WeldevoSkuDetails WHERE sku = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, sku);
        // Throws if called inside a suspending transaction, because this query blocks the calling
        // thread.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);

        try {
            // sku is the key, so at most one row matches. No match gives null, which buy in
            // BillingManager takes as not cached.
            return _cursor.moveToFirst() ? read(_cursor) : null;
        } finally {
            _cursor.close();
            // Released in finally, so the pooled query goes back even when reading the row throws.
            _statement.release();
        }
    }

    @Override
    public void insertSkuDetails(CachedSkuDetails skuDetails) {
        database.assertNotSuspendingTransaction();
        // The single insert has its own transaction and is committed only if binding and executing
        // finish without an exception.
        database.beginTransaction();
        try {
            insertAdapter.insert(skuDetails);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static CachedSkuDetails read(Cursor cursor) {
        // Columns are found by name, so the column order of SELECT * does not matter, and a
        // missing column throws. Any nonzero isNoAds reads as true.
        return new CachedSkuDetails(
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "sku")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type")),
                cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "isNoAds")) != 0,
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "price")),
                cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "priceAmountMicros")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "priceCurrencyCode")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "title")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "description")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "originalJson")));
    }
}
