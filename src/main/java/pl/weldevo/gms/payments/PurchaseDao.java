/*
 * Caches billing purchases in a Room table and reads them back, turning each Purchase into the
 * text stored in the data column and back through one shared PurchaseSerializer. The constructor
 * prepares the insert and clear statements once, and each writing method runs them on Room's
 * coroutine executor inside its own transaction. getPurchases hands out a Flow that re-runs its
 * query after every change to the table, so inserts and clears reach observers without extra
 * calls. addPurchases wraps the PurchaseStore default in one transaction, and cachePurchase finds
 * a stored row by exact match of the serialized text.
 */
package pl.weldevo.gms.payments;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

/**
 * Room data access object for the CachedPurchase cache. Each row holds the purchase serialized to a
 * string by PurchaseSerializer, its state and its purchase token, the key.
 */
public final class PurchaseDao implements PurchaseStore {

    /**
     * Used both when binding rows for insert and when rebuilding rows that are read back, so
     * writing and parsing always go through the same format.
     */
    private final PurchaseSerializer converter = new PurchaseSerializer();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<CachedPurchase> insertAdapter;
    /**
     * Compiled once and shared; each use must acquire it and hand it back with release, as
     * clearPurchases does.
     */
    private final SharedSQLiteStatement clearStatement;

    public PurchaseDao(RoomDatabase db) {

        database = db;
        insertAdapter = new EntityInsertionAdapter<CachedPurchase>(db) {

            @Override
            public String createQuery() {
                // A purchase with a token already cached replaces that row.
                return "INSERT OR REPLACE INTO `CachedPurchase` (`state`,`data`,`purchaseToken`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CachedPurchase entity) {
                statement.bindLong(1, entity.getState());
                // If serialization returns null, the data column is bound to SQL NULL instead of a
                // string.
                String _tmp = converter.serialize(entity.getData());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, _tmp);
                }
                // The token comes from the wrapped purchase itself, so two CachedPurchase objects
                // for the same purchase land on one row and the later insert wins.
                statement.bindString(3, entity.getData().getPurchaseToken());
            }
        };
        new EntityDeletionOrUpdateAdapter<CachedPurchase>(db) {

            @Override
            public String createQuery() {
                return "DELETE FROM `CachedPurchase` WHERE `purchaseToken` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CachedPurchase entity) {
                statement.bindString(1, entity.getData().getPurchaseToken());
            }
        };
        clearStatement = new SharedSQLiteStatement(db) {

            @Override
            public String createQuery() {
                return "DELETE FROM CachedPurchase";
            }
        };
        new SharedSQLiteStatement(db) {

            @Override
            public String createQuery() {
                return "DELETE FROM CachedPurchase WHERE data = ?";
            }
        };
    }

    @Override
    public Flow<List<CachedPurchase>> getPurchases() {
        final String _sql = "SELECT * FROM CachedPurchase";
        // Zero bind arguments, since the select has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The flow re-runs the query whenever CachedPurchase changes. The query object is released
        // only when this Callable is finalized, because every emission reuses it.
        return CoroutinesRoom.createFlow(database, false, new String[]{"CachedPurchase"}, new Callable<List<CachedPurchase>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<CachedPurchase> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);

                try {
                    // Indexes are looked up by name on each run and throw if a column is missing;
                    // purchaseToken is not read because the deserialized purchase already carries
                    // it.
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");

                    // Sized from the row count so the list does not grow while it fills.
                    final List<CachedPurchase> _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {

                        final String _tmpData = _cursor.getString(_cursorIndexOfData);
                        final Purchase _tmpPurchase;
                        _tmpPurchase = converter.deserialize(_tmpData);

                        final CachedPurchase _item;
                        // The constructor takes only the purchase, so the stored state is copied
                        // in afterwards with setState.
                        _item = new CachedPurchase(_tmpPurchase);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);

                        _item.setState(_tmpState);
                        _result.add(_item);
                    }

                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Object clearPurchases(Continuation<? super Unit> continuation) {
        // The true flag runs the callable through Room's transaction dispatcher, and the result is
        // delivered through the continuation.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {

                final SupportSQLiteStatement _stmt = clearStatement.acquire();
                // The statement is acquired before the transaction opens and released in the
                // finally block after it ends, so it goes back to the shared pool even when the
                // delete throws.
                database.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    // Reached only when the delete returned normally; if it threw, endTransaction
                    // rolls the delete back.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    clearStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object insertPurchase(final CachedPurchase purchase, Continuation<? super Unit> continuation) {

        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {

            @Override
            public Unit call() throws Exception {

                // Same transaction pattern as clearPurchases: a failed insert leaves the table
                // unchanged.
                database.beginTransaction();
                try {
                    insertAdapter.insert(purchase);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object addPurchases(final Purchase[] purchases, Continuation<? super Unit> continuation) {
        // Runs the interface's default implementation inside a single transaction
        return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super Unit>, Object>() {

            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // Passing the transaction's continuation makes each store call the default makes
                // on PurchaseDao.this join the one open transaction, so a failure part way through
                // rolls back the whole batch.
                return PurchaseStore.DefaultImpls.addPurchases(PurchaseDao.this, purchases, transactionContinuation);
            }
        }, continuation);
    }

    @Override
    public Object cachePurchase(final Purchase purchase, Continuation<? super CachedPurchase> continuation) {
        // The match is on the whole serialized text, so a purchase whose serialization differs in
        // any character finds no row.
        final String _sql = "SELECT * FROM CachedPurchase WHERE data = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        String _tmp = converter.serialize(purchase);
        // When serialization yields null, the query becomes data = NULL, which SQL never treats as
        // true, so the lookup returns null.
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        // The read needs no transaction, so false keeps it off the transaction dispatcher.
        return CoroutinesRoom.execute(database, false, new Callable<CachedPurchase>() {

            @Override
            public CachedPurchase call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);

                try {
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final CachedPurchase _result;

                    // Only the first matching row is used; with no row the result is null.
                    if (_cursor.moveToFirst()) {

                        final String _tmpData = _cursor.getString(_cursorIndexOfData);
                        final Purchase _tmpPurchase;
                        _tmpPurchase = converter.deserialize(_tmpData);
                        _result = new CachedPurchase(_tmpPurchase);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _result.setState(_tmpState);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Unlike the flow in getPurchases, this query runs once, so its statement is
                    // released right after the cursor closes.
                    _statement.release();
                }
            }
        }, continuation);
    }
}
