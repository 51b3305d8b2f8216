/*
 * Implements LocalBillingDb on Room at schema version 2, with WeldevoSkuDetails keyed by sku and
 * CachedPurchase keyed by purchaseToken. createOpenHelper gives Room a delegate that creates and
 * drops both tables and, on each open, checks that each table's real shape matches the expected
 * columns. The identity hash is written at creation and compared on open. Both DAO getters build
 * their object lazily, once for the life of the database. The invalidation tracker watches both
 * tables, so observers of either hear of writes.
 */
package pl.weldevo.gms.payments;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The database that Room.databaseBuilder finds by name for LocalBillingDb.
 */
public final class LocalBillingDb_Impl extends LocalBillingDb {

    /**
     * Written into Room's master table when the tables are created and compared on every open;
     * passed as both the current and the legacy hash.
     */
    private static final String IDENTITY_HASH = "937c3db22fa77b56c294ad1a42f8f71b";

    private volatile SkuDetailsDao skuDetailsDao;
    private volatile PurchaseStore purchaseStore;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Room compares version 2 with the version stored in the file to decide whether to create,
        // migrate or accept it.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The two columns that version 2 added keep the defaults MIGRATION_1_2 gives them, so a
                // migrated table and a new one look alike.
                db.execSQL("CREATE TABLE IF NOT EXISTS `WeldevoSkuDetails` (`sku` TEXT NOT NULL, `type` TEXT NOT NULL, "
                        + "`isNoAds` INTEGER NOT NULL, `price` TEXT NOT NULL, `priceAmountMicros` INTEGER DEFAULT 0, "
                        + "`priceCurrencyCode` TEXT DEFAULT '', `title` TEXT NOT NULL, `description` TEXT NOT NULL, "
                        + "`originalJson` TEXT NOT NULL, PRIMARY KEY(`sku`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `CachedPurchase` (`state` INTEGER NOT NULL, `data` TEXT NOT NULL, "
                        + "`purchaseToken` TEXT NOT NULL, PRIMARY KEY(`purchaseToken`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                // Records the hash, so later opens can tell the file was made with this schema.
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `WeldevoSkuDetails`");
                db.execSQL("DROP TABLE IF EXISTS `CachedPurchase`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Intentionally empty: LocalBillingDb registers no callbacks.
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Gives the base class the opened database and starts table-change tracking on it
                // before any query runs.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected columns per table: a primary key position of 1 marks the key and 0 any
                // other column. notNull false on the two price columns matches their nullable
                // DEFAULT columns in createAllTables.
                final HashMap<String, TableInfo.Column> _columnsSkuDetails = new HashMap<>(9);
                _columnsSkuDetails.put("sku", column("sku", "TEXT", true, 1));
                _columnsSkuDetails.put("type", column("type", "TEXT", true, 0));
                _columnsSkuDetails.put("isNoAds", column("isNoAds", "INTEGER", true, 0));
                _columnsSkuDetails.put("price", column("price", "TEXT", true, 0));
                _columnsSkuDetails.put("priceAmountMicros", column("priceAmountMicros", "INTEGER", false, 0));
                _columnsSkuDetails.put("priceCurrencyCode", column("priceCurrencyCode", "TEXT", false, 0));
                _columnsSkuDetails.put("title", column("title", "TEXT", true, 0));
                _columnsSkuDetails.put("description", column("description", "TEXT", true, 0));
                _columnsSkuDetails.put("originalJson", column("originalJson", "TEXT", true, 0));
                final HashMap<String, TableInfo.Column> _columnsPurchases = new HashMap<>(3);
                _columnsPurchases.put("state", column("state", "INTEGER", true, 0));
                _columnsPurchases.put("data", column("data", "TEXT", true, 0));
                _columnsPurchases.put("purchaseToken", column("purchaseToken", "TEXT", true, 1));

                final RoomOpenHelper.ValidationResult _result = validate(db, "WeldevoSkuDetails", _columnsSkuDetails);
                // The first table that does not match is reported, and the second one is then not
                // checked.
                return _result.isValid ? validate(db, "CachedPurchase", _columnsPurchases) : _result;
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The file name and helper factory come from the configuration that Room.databaseBuilder
        // assembled.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No view or shadow tables; writes to the two listed tables notify observers such as the
        // LiveData queries.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
                "WeldevoSkuDetails", "CachedPurchase");
    }

    @Override
    public void clearAllTables() {
        // Both deletes share one transaction, so the tables are emptied together or, on an
        // exception, neither is.
        assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `WeldevoSkuDetails`");
            _db.execSQL("DELETE FROM `CachedPurchase`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public SkuDetailsDao getSkuDetailsDao() {
        // The volatile read skips the lock once the field is set. The second check under the lock
        // stops two threads from building two DAOs.
        if (skuDetailsDao != null) {
            return skuDetailsDao;
        }
        synchronized (this) {
            if (skuDetailsDao == null) {
                skuDetailsDao = new SkuDetailsDao_Impl(this);
            }
            return skuDetailsDao;
        }
    }

    @Override
    public PurchaseStore getPurchaseStore() {
        if (purchaseStore != null) {
            return purchaseStore;
        }
        synchronized (this) {
            if (purchaseStore == null) {
                purchaseStore = new PurchaseDao(this);
            }
            return purchaseStore;
        }
    }

    private static TableInfo.Column column(String name, String type, boolean notNull, int primaryKeyPosition) {
        // Every expected column here has null as its default value.
        return new TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
    }

    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase db, String table,
            Map<String, TableInfo.Column> columns) {
        final TableInfo _info = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0),
                new HashSet<TableInfo.Index>(0));
        // The table's real shape is read from the file and compared whole, including foreign keys
        // and indices, of which none are expected.
        final TableInfo _existing = TableInfo.read(db, table);
        if (!_info.equals(_existing)) {
            // The message carries both the expected and the found table info, so a mismatch can be
            // diagnosed.
            return new RoomOpenHelper.ValidationResult(false, table + "\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
