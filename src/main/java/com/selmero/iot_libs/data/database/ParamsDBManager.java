/*
 * Stores per-product device and firmware-update state, plus one shared row of update settings, in
 * a SQLite database reached through FotaDBHelper. Callers obtain the single instance through
 * getInstance and call its synchronized save and get methods; each call opens a writable database,
 * does its work and closes it before returning. The save methods for per-product data look up the
 * productID row first, then either insert a full ten-column row with defaults or update only their
 * own columns. The get methods return a fixed default when no row matches, and the clear methods
 * wipe one or both tables.
 */
package com.selmero.iot_libs.data.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.utils.ContentParser;

/**
 * Every public data method is synchronized on this single instance, so the shared database field
 * is used by only one call at a time.
 */
public class ParamsDBManager {
    private static ParamsDBManager instance;
    /**
     * Reassigned at the start of every data method and closed at its end, so it holds no open
     * connection between calls.
     */
    private SQLiteDatabase database;
    private final FotaDBHelper dbHelper;

    /**
     * Checks for null once without the lock and again inside it, so concurrent first callers still
     * create only one manager.
     */
    public static ParamsDBManager getInstance() {
        if (instance == null) {
            synchronized (ParamsDBManager.class) {
                if (instance == null) {
                    instance = new ParamsDBManager();
                }
            }

        }
        return instance;
    }

    /**
     * The helper receives whatever OtaAgentPolicy.sCx holds at the first getInstance call, so that
     * context has to be set before then.
     */
    private ParamsDBManager() {
        dbHelper = new FotaDBHelper(OtaAgentPolicy.sCx);
    }

    /**
     * Upserts the version JSON and previous version name for one product. On a new product the
     * other columns get defaults: empty strings, and 0 for the three status fields.
     */
    public final synchronized void saveVersionData(String productID, String oldVersion, String versionData) {
        database = dbHelper.getWritableDatabase();
        // The lookup runs before the transaction begins and outside the try block, so if it
        // throws, the exception reaches the caller instead of being printed.
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            // An empty cursor means no row exists for this productID, so the insert branch must
            // supply a value for every column in table order.
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?,?,?)";
                // Table order, as the save methods use it: productID, an unnamed slot always bound
                // to an empty string, deviceKey, deviceId, deviceSecret, downloadStatus,
                // versionData, oldVersion, snVerify, mqttStatus.
                bindArgs = new Object[]{productID, "", "", "", "", 0, versionData, oldVersion, 0, 0};
            } else {
                sql = "update table_name_fota_entity_info set versionData=?, oldVersion=?  where productID=?";
                bindArgs = new Object[]{versionData, oldVersion, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Builds a VersionInfo from the stored JSON of the last row that matches. It returns null when
     * no row matches, and returns an empty VersionInfo without oldVersionName when versionData is
     * empty.
     */
    public final synchronized VersionInfo getVersionInfo(String productID) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        VersionInfo verInfo = null;
        try {
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                verInfo = new VersionInfo();
                String versionDataJson = cursor.getString(cursor.getColumnIndex("versionData"));
                if (!TextUtils.isEmpty(versionDataJson)) {
                    // ContentParser fills the object passed in, and its return value replaces
                    // verInfo. oldVersionName is set only after a successful parse.
                    verInfo = ContentParser.parseVersionInfo(verInfo, versionDataJson);
                    verInfo.oldVersionName = cursor.getString(cursor.getColumnIndex("oldVersion"));
                }
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return verInfo;
    }

    /**
     * Returns the raw versionData text of the last matching row, or an empty string when the
     * product has no row.
     */
    public final synchronized String getVersionData(String productID) {
        database = dbHelper.getWritableDatabase();
        String versionData = "";
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                versionData = cursor.getString(cursor.getColumnIndex("versionData"));
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return versionData;
    }


    /**
     * Upserts deviceId and deviceSecret for one product and leaves the other columns unchanged. A
     * new row gets empty strings and zero statuses in the other columns.
     */
    public final synchronized void saveDeviceIdentity(String productID, String deviceId, String deviceSecret) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?,?,?)";
                bindArgs = new Object[]{productID, "", "", deviceId, deviceSecret, 0, "", "", 0, 0};
            } else {
                sql = "update table_name_fota_entity_info set deviceId=?, deviceSecret=?  where productID=?";
                bindArgs = new Object[]{deviceId, deviceSecret, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }


    /**
     * Returns the stored credentials as a RegisterInfo, or null when productID is empty or no row
     * matches.
     */
    public final synchronized RegisterInfo getDeviceInfo(String productID) {
        database = dbHelper.getWritableDatabase();
        RegisterInfo registerInfo = null;
        Cursor cursor = null;
        try {
            // This early return happens after the database is opened. The finally block still
            // closes it.
            if (TextUtils.isEmpty(productID)) {
                Logger.e("ParamsDBManager", "productId is invalid!");
                return null;
            }
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                registerInfo = new RegisterInfo();
                String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
                String deviceSecret = cursor.getString(cursor.getColumnIndex("deviceSecret"));
                registerInfo.deviceId = deviceId;
                registerInfo.deviceSecret = deviceSecret;
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return registerInfo;
    }

    /**
     * Loads the single settings row into a FotaParams object. When the table is empty, or reading
     * a column fails, the caller receives the object with whatever defaults its constructor set.
     */
    public final synchronized FotaParamController.FotaParams getFotaParams() {
        database = dbHelper.getWritableDatabase();
        String sql = "SELECT * FROM table_name_fota_params";
        Cursor cursor = database.rawQuery(sql, null);
        FotaParamController.FotaParams fotaParams = new FotaParamController.FotaParams(OtaAgentPolicy.sCx);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String tracePath = cursor.getString(cursor.getColumnIndex("tracePath"));
                // saveFotaParams binds Java booleans, and Android stores them as integer 1 or 0.
                // Read back as text, true becomes "1", which is what these comparisons test.
                boolean showTrace = "1".equals(cursor.getString(cursor.getColumnIndex("showTrace")));
                boolean reportLog = "1".equals(cursor.getString(cursor.getColumnIndex("reportLog")));
                String mid = cursor.getString(cursor.getColumnIndex("mid"));
                boolean keepConnect = "1".equals(cursor.getString(cursor.getColumnIndex("keepConnect")));
                int httpRetryTimes = cursor.getInt(cursor.getColumnIndex("httpRetryTimes"));
                int httpRedirectTimes = cursor.getInt(cursor.getColumnIndex("httpRedirectTimes"));
                int httpSocketTimeout = cursor.getInt(cursor.getColumnIndex("httpSocketTimeout"));
                int httpConnectTimeout = cursor.getInt(cursor.getColumnIndex("httpConnectTimeout"));
                int downloadConnectTimeout = cursor.getInt(cursor.getColumnIndex("downloadConnectTimeout"));
                int downloadReadTimeout = cursor.getInt(cursor.getColumnIndex("downloadReadTimeout"));
                int downloadRetryTime = cursor.getInt(cursor.getColumnIndex("downloadRetryTime"));
                boolean useDefaultClientTrigger = "1".equals(cursor.getString(cursor.getColumnIndex("useDefaultClientTrigger")));
                int clientDefaultTriggerCycle = cursor.getInt(cursor.getColumnIndex("clientDefaultTriggerCycle"));
                boolean useDefaultClientStatusMechanism = "1".equals(cursor.getString(cursor.getColumnIndex("useDefaultClientStatusMechanism")));

                fotaParams.setTracePath(tracePath);
                fotaParams.setShowTrace(showTrace);
                fotaParams.setReportLog(reportLog);
                fotaParams.setMid(mid);
                fotaParams.setKeepConnect(keepConnect);
                fotaParams.setHttpRetryTimes(httpRetryTimes);
                fotaParams.setHttpRedirectTimes(httpRedirectTimes);
                // The column stored as httpSocketTimeout feeds the read-timeout setter.
                // saveFotaParams writes that same column from params.httpSocketTimeout.
                fotaParams.setHttpReadTimeout(httpSocketTimeout);
                fotaParams.setHttpConnectTimeout(httpConnectTimeout);
                fotaParams.setDownloadConnectTimeout(downloadConnectTimeout);
                fotaParams.setDownloadReadTimeout(downloadReadTimeout);
                fotaParams.setDownloadRetryTime(downloadRetryTime);
                fotaParams.useDefaultClientTrigger = useDefaultClientTrigger;
                fotaParams.setClientDefaultTriggerCycle(clientDefaultTriggerCycle);
                fotaParams.useDefaultClientStatusMechanism = useDefaultClientStatusMechanism;
            }
        } catch (Exception e) {
            Logger.e("ParamsDBManager", e);

        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return fotaParams;
    }

    /**
     * Writes every settings field into the one settings row: it inserts the row if the table is
     * empty and otherwise overwrites it.
     */
    public final synchronized void saveFotaParams(FotaParamController.FotaParams params) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_params", null);
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                Log.d("ParamsDBManager", "first save fota params");
                // The null first value lets SQLite assign _id itself. The sixteen bound values
                // follow the table's column order after _id.
                sql = "INSERT INTO table_name_fota_params VALUES(null, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?,?,?,?)";
                bindArgs = new Object[]{params.tracePath, params.showTrace, params.reportLog, params.mid, params.verifyCode,
                        params.keepConnect, params.httpRetryTimes, params.httpRedirectTimes, params.httpSocketTimeout, params.httpConnectTimeout, params.downloadConnectTimeout, params.downloadReadTimeout, params.downloadRetryTime,
                        params.useDefaultClientTrigger, params.clientDefaultTriggerCycle, params.useDefaultClientStatusMechanism};
            } else {
                Log.d("ParamsDBManager", "update fota params");
                // The update only touches the row whose _id is 1, so it changes nothing if the
                // existing row has a different id.
                sql = "update table_name_fota_params set tracePath=?, showTrace=?, reportLog=?, mid=?,verifyCode=?, keepConnect=?, httpRetryTimes=?, httpRedirectTimes=?, httpSocketTimeout=?, httpConnectTimeout=?, downloadConnectTimeout=?, downloadReadTimeout=?, downloadRetryTime=?,useDefaultClientTrigger=?,clientDefaultTriggerCycle=?,useDefaultClientStatusMechanism=?  where _id=1";

                // Same values in the same order as the insert, matching the column list in the SET
                // clause one for one.
                bindArgs = new Object[]{params.tracePath, params.showTrace, params.reportLog, params.mid, params.verifyCode,
                        params.keepConnect, params.httpRetryTimes, params.httpRedirectTimes, params.httpSocketTimeout, params.httpConnectTimeout, params.downloadConnectTimeout, params.downloadReadTimeout, params.downloadRetryTime,
                        params.useDefaultClientTrigger, params.clientDefaultTriggerCycle, params.useDefaultClientStatusMechanism};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Upserts the download status for one product. A new row stores the status in the sixth column
     * and zeros for snVerify and mqttStatus.
     */
    public final synchronized void saveDownloadStatus(String productID, int status) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                bindArgs = new Object[]{productID, "", "", "", "", status, "", "", 0, 0};
            } else {
                sql = "update table_name_fota_entity_info set downloadStatus=?  where productID=?";
                bindArgs = new Object[]{status, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the stored download status, or 0 when no row matches. That is the same value an
     * inserted row gets by default, so the two cases cannot be told apart.
     */
    public final synchronized int getDownloadStatus(String productID) {
        database = dbHelper.getWritableDatabase();
        int status = 0;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return status;
    }


    /**
     * Upserts snVerify for one product. A new row stores verify in the ninth column and zero
     * download and MQTT statuses.
     */
    public final synchronized void saveSnVerify(String productID, int verify) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                bindArgs = new Object[]{productID, "", "", "", "", 0, "", "", verify, 0};
            } else {
                sql = "update table_name_fota_entity_info set snVerify=? where productID=?";
                bindArgs = new Object[]{verify, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * The default is -1, while rows inserted by the other save methods store 0. So a product with
     * no row returns -1, and a product saved only through saveDownloadStatus returns 0.
     */
    public final synchronized int getSnVerify(String productID) {
        database = dbHelper.getWritableDatabase();
        int snVerify = -1;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                snVerify = cursor.getInt(cursor.getColumnIndex("snVerify"));
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return snVerify;
    }


    /**
     * Upserts the MQTT status, which is the last column. A new row stores it there and zeros for
     * downloadStatus and snVerify.
     */
    public final synchronized void saveMqttStatus(String productID, int status) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                bindArgs = new Object[]{productID, "", "", "", "", 0, "", "", 0, status};
            } else {
                sql = "update table_name_fota_entity_info set mqttStatus=? where productID=?";
                bindArgs = new Object[]{status, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the MQTT status of the last matching row, or 0 when none matches. This method has no
     * try/finally, so the closing steps run only when the loop completes normally.
     */
    public final synchronized int getMqttStatus(String productID) {
        database = dbHelper.getWritableDatabase();
        int status = 0;
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID = ?", new String[]{productID});
        while (cursor != null && cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("mqttStatus"));
        }
        if (database.isOpen()) {
            database.close();
        }
        if (cursor != null)
            cursor.close();
        return status;
    }


    /**
     * Upserts deviceKey, the third column, for one product. A new row gets empty strings for the
     * identity and version fields.
     */
    public final synchronized void saveDeviceKey(String productID, String deviceKey) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM table_name_fota_entity_info where productID=?", new String[]{productID});
        database.beginTransaction();
        try {
            String sql;
            Object[] bindArgs;
            if (null == cursor || !cursor.moveToFirst()) {
                sql = "INSERT INTO table_name_fota_entity_info VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                bindArgs = new Object[]{productID, "", deviceKey, "", "", 0, "", "", 0, 0};
            } else {
                sql = "update table_name_fota_entity_info set deviceKey=? where productID=?";
                bindArgs = new Object[]{deviceKey, productID};
            }
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the stored deviceKey of the last matching row, or an empty string when the product
     * has no row.
     */
    public final synchronized String getDeviceKey(String productID) {
        database = dbHelper.getWritableDatabase();
        String deviceKey = "";
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM table_name_fota_entity_info where productID = ?";
            cursor = database.rawQuery(sql, new String[]{productID});
            while (cursor != null && cursor.moveToNext()) {
                deviceKey = cursor.getString(cursor.getColumnIndex("deviceKey"));
            }
        } finally {
            if (database.isOpen()) {
                database.close();
            }
            if (cursor != null)
                cursor.close();
        }
        return deviceKey;
    }

    /**
     * Deletes the rows of every product but keeps the settings row, so getFotaParams still returns
     * saved values afterward.
     */
    public final synchronized void clearEntityInfo() {
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM table_name_fota_entity_info");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Both deletes run in one transaction, so if the second one fails, both are rolled back and
     * neither table is emptied.
     */
    public final synchronized void clearAll() {
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            database.execSQL("DELETE FROM table_name_fota_entity_info");
            database.execSQL("DELETE FROM table_name_fota_params");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

}
