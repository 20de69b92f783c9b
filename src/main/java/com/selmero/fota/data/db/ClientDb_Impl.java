/*
 * Builds the SQLite open helper behind ClientDb and describes its single Client table to Room.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and validates the
 * table, then hands it to the configured helper factory under the configured name. The delegate's
 * onOpen stores the database and starts invalidation tracking, which createInvalidationTracker
 * limits to the Client table. clearAllTables deletes rows through the writable database returned
 * by getOpenHelper.
 */
package com.selmero.fota.data.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class ClientDb_Impl extends ClientDb {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 here must agree with the version on ClientDb's @Database annotation, and the
        // hash literal passed as the last argument must match the one written into
        // room_master_table below.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Columns mirror those checked in validateMigration; _id is the primary key and
                // both time columns are NOT NULL, so inserts must supply them.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Client` (`_id` INTEGER NOT NULL, `Mid` TEXT, `DownloadTime` INTEGER NOT NULL, `ObtainMidTime` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the same identity hash literal that is passed to RoomOpenHelper at
                // the end of this constructor call; changing one without the other makes them
                // disagree.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4356df2610de236bd11515012ed59ee8\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Client is dropped; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `Client`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Registered callbacks run in list order; the null check covers the case where
                // none were set.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open database first, then starts invalidation tracking, then notifies
                // callbacks in list order.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Expected shape of Client: four columns with type, NOT NULL flag and primary-key
                // position (1 for _id, 0 for the rest), and no foreign keys or indices.
                final HashMap<String, TableInfo.Column> _columnsClient = new HashMap<String, TableInfo.Column>(4);
                _columnsClient.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                _columnsClient.put("Mid", new TableInfo.Column("Mid", "TEXT", false, 0));
                _columnsClient.put("DownloadTime", new TableInfo.Column("DownloadTime", "INTEGER", true, 0));
                _columnsClient.put("ObtainMidTime", new TableInfo.Column("ObtainMidTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysClient = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesClient = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoClient = new TableInfo("Client", _columnsClient, _foreignKeysClient, _indicesClient);
                final TableInfo _existingClient = TableInfo.read(_db, "Client");
                // Any difference between expected and actual table, for example DownloadTime
                // becoming nullable, fails the open with both descriptions in the exception
                // message.
                if (!_infoClient.equals(_existingClient)) {
                    throw new IllegalStateException("Migration didn't properly handle Client(com.selmero.fota.data.db.ClientEntity).\n"
                            + " Expected:\n" + _infoClient + "\n"
                            + " Found:\n" + _existingClient);
                }
            }
        }, "4356df2610de236bd11515012ed59ee8");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory from the configuration decides the concrete helper; this method only
        // supplies the name and callback.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Removes all rows but keeps the table and its schema.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Client`");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only changes to Client are tracked.
        return new InvalidationTracker(this, "Client");
    }
}
