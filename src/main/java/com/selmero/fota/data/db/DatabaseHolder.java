/*
 * Declares a provider interface for Room databases, with a DEFAULT instance that needs no body
 * because the interface declares no methods.
 */
package com.selmero.fota.data.db;

import android.arch.persistence.room.RoomDatabase;

public class DatabaseHolder {

    public interface DatabaseProvider<DB extends RoomDatabase> {

        DatabaseProvider DEFAULT = new DatabaseProvider() {
        };
    }
}
