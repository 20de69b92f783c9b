/*
 * Stores per-product reboot-upgrade info through SPFTool key-value storage: the update file's
 * absolute path, version name and delta ID, under keys ending in the product ID. It also keeps one
 * shared last-recovery timestamp. saveUpdateInfo writes the three values and reads them back for a
 * debug log. The string getters return an empty string when a key is unset, and getRecoveryTime
 * returns -1. resetUpdateInfo overwrites the three product keys with empty strings instead of
 * removing them, so a reset product reads the same as one never saved. All accessors are static,
 * so the singleton instance holds no state.
 */
package com.selmero.iot_libs.engine.state;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.utils.SPFTool;

import java.io.File;

public class RebootUpdateStore {

    private static RebootUpdateStore instance;

    public static RebootUpdateStore getInstance() {
        if (instance == null) {
            synchronized (RebootUpdateStore.class) {
                if (instance == null) {
                    instance = new RebootUpdateStore();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are the fixed prefix plus the product ID. For "p1" they are "key_update_file_path_p1",
     * "key_version_name_p1" and "KEY_DELTAID_p1", and the delta-ID prefix is upper case, so
     * readers must match it exactly. versionInfo must not be null.
     */
    public static void saveUpdateInfo(String productId, File filePath, VersionInfo versionInfo) {
        String productPathKey = "key_update_file_path_" + productId;
        String productVersionNameKey = "key_version_name_" + productId;
        String productDeltaIdKey = "KEY_DELTAID_" + productId;
        SPFTool.putString(productPathKey, filePath.getAbsolutePath());
        SPFTool.putString(productVersionNameKey, versionInfo.versionName);
        SPFTool.putString(productDeltaIdKey, versionInfo.deltaID);
        // Reads the three keys back after writing, so the log shows the stored values, with "null"
        // for any missing key.
        Logger.debug("RebootUpdateSave", "rebootUpgrade() version_name = " + SPFTool.getString(productVersionNameKey, "null") + ",deltaId:" + SPFTool.getString(productDeltaIdKey, "null") + ",filePath:" + SPFTool.getString(productPathKey, "null"));
    }

    public static String getUpdateFilePath(String productId) {
        return SPFTool.getString("key_update_file_path_" + productId, "");
    }

    public static String getVersionName(String productId) {
        return SPFTool.getString("key_version_name_" + productId, "");
    }

    public static String getDeltaId(String productId) {
        return SPFTool.getString("KEY_DELTAID_" + productId, "");
    }

    public static void saveRecoveryTime() {
        long currTime = System.currentTimeMillis();
        Logger.debug("RebootUpdateSave", "saveAndroidUpdateTime() %s", currTime);
        // A single key shared by all products, so each call replaces the previous time.
        SPFTool.putLong("key_last_recovery_time", currTime);
    }

    public static long getRecoveryTime() {
        // Returns -1 when saveRecoveryTime has never run.
        return SPFTool.getLong("key_last_recovery_time", -1L);
    }

    public static void resetUpdateInfo(String productId) {
        Logger.debug("RebootUpdateSave", "RebootUpdateSave reset");
        String productPathKey = "key_update_file_path_" + productId;
        String productVersionNameKey = "key_version_name_" + productId;
        String productDeltaIdKey = "KEY_DELTAID_" + productId;
        // Writes empty strings to the same three keys that saveUpdateInfo fills; the recovery time
        // is left as it is.
        SPFTool.putString(productPathKey, "");
        SPFTool.putString(productVersionNameKey, "");
        SPFTool.putString(productDeltaIdKey, "");
    }
}
