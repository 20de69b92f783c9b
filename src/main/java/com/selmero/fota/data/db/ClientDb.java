/*
 * Room database declaration holding only the Client entity at schema version 2, with schema export
 * turned off.
 */
package com.selmero.fota.data.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {ClientEntity.class}, version = 2, exportSchema = false)
public abstract class ClientDb extends RoomDatabase {

    // Simple class name, for log tags.
    public static final String TAG = ClientDb.class.getSimpleName();

}
