/*
 * Opens the SDK's SQLite file and creates its two tables on first use through SQLiteOpenHelper.
 * onCreate runs only when the file does not exist yet, and onUpgrade is empty.
 */
package com.selmero.iot_libs.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: per-product state in table_name_fota_entity_info and one row of client
 * parameters in table_name_fota_params. The column order is the one ParamsDBManager's positional
 * INSERTs use.
 */
public class FotaDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "fota_params.db";
    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade, which does nothing, so existing
     * tables would keep their old columns.
     */
    private static final int DB_VERSION = 1;

    public FotaDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique constraint, so SQLite itself does not stop two
        // rows with the same productID.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_name_fota_entity_info ("
                + "productID TEXT, "
                + "productSecret TEXT, "
                + "deviceKey TEXT, "
                + "deviceId TEXT, "
                + "deviceSecret TEXT, "
                + "downloadStatus INTEGER, "
                + "versionData TEXT, "
                + "oldVersion TEXT, "
                + "snVerify INTEGER, "
                + "mqttStatus INTEGER)");
        // SQLite has no boolean type, so flags such as showTrace are stored as INTEGER columns;
        // _id is assigned by AUTOINCREMENT and comes before the columns the INSERTs fill.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_name_fota_params ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "tracePath TEXT, "
                + "showTrace INTEGER, "
                + "reportLog INTEGER, "
                + "mid TEXT, "
                + "verifyCode TEXT, "
                + "keepConnect INTEGER, "
                + "httpRetryTimes INTEGER, "
                + "httpRedirectTimes INTEGER, "
                + "httpSocketTimeout INTEGER, "
                + "httpConnectTimeout INTEGER, "
                + "downloadConnectTimeout INTEGER, "
                + "downloadReadTimeout INTEGER, "
                + "downloadRetryTime INTEGER, "
                + "useDefaultClientTrigger INTEGER, "
                + "clientDefaultTriggerCycle INTEGER, "
                + "useDefaultClientStatusMechanism INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
