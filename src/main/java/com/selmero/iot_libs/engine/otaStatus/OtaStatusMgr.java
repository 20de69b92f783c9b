/*
 * Stores the update status by its enum name in SPFTool preferences, along with the time it was
 * last written, so both survive a process restart. The manager is a single eager instance with no
 * fields of its own. Every query reads the stored value again, so the answer always matches the
 * latest refreshOtaStatus call. refreshOtaStatus writes the new name and then stamps the current
 * time. The is* predicates each compare getCurStatus() against one constant.
 */
package com.selmero.iot_libs.engine.otaStatus;

import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.log.Logger;

/**
 * Keeps the current update status and the time it was saved; both survive a restart.
 */
public class OtaStatusMgr {
    private static final String TAG = "OtaStatusMgr";
    private static final String KEY_STATUS = "key_ota_status";
    private static final String KEY_STATUS_SAVE_TIME = "key_ota_status_save_time";
    /**
     * Created when the class loads, so getInstance never needs a lock.
     */
    private static final OtaStatusMgr INSTANCE = new OtaStatusMgr();

    public static OtaStatusMgr getInstance() {
        return INSTANCE;
    }

    public OtaStatus getCurStatus() {
        try {
            // Returns IDLE when nothing has been stored yet.
            return OtaStatus.valueOf(SPFTool.getString(KEY_STATUS, OtaStatus.IDLE.name()));
        } catch (IllegalArgumentException e) {
            // A stored name that matches no constant, such as one left by a renamed constant, is
            // read as IDLE instead of failing.
            return OtaStatus.IDLE;
        }
    }

    public void refreshOtaStatus(OtaStatus status) {
        // Reads the old status before the write below, so the log shows the transition as old ->
        // new.
        Logger.debug(TAG, "refreshOtaStatus() " + getCurStatus() + " -> " + status);
        SPFTool.putString(KEY_STATUS, status.name());
        // Every status change restamps the save time, even when the status written is the same as
        // before.
        saveOtaStatusSaveTime(System.currentTimeMillis());
    }

    /**
     * Can also be called on its own, which moves the timestamp without changing the status.
     */
    public void saveOtaStatusSaveTime(long time) {
        SPFTool.putLong(KEY_STATUS_SAVE_TIME, time);
    }

    public long getOtaStatusSaveTime() {
        // 0 means no status was ever saved.
        return SPFTool.getLong(KEY_STATUS_SAVE_TIME, 0L);
    }

    public boolean isIdle() {
        return getCurStatus() == OtaStatus.IDLE;
    }

    public boolean isChecking() {
        return getCurStatus() == OtaStatus.CHECKING;
    }

    public boolean isCheckNewVersion() {
        return getCurStatus() == OtaStatus.CHECK_NEW_VERSION;
    }

    public boolean isDownloading() {
        return getCurStatus() == OtaStatus.DOWNLOADING;
    }

    /**
     * A cancelled download is DOWNLOAD_PAUSE, which the download interceptor sets on cancel.
     */
    public boolean isDownloadCancelled() {
        return getCurStatus() == OtaStatus.DOWNLOAD_PAUSE;
    }

    public boolean isDownloadFailed() {
        return getCurStatus() == OtaStatus.DOWNLOAD_FAILED;
    }

    public boolean isDownloadFinished() {
        return getCurStatus() == OtaStatus.DOWNLOAD_FINISHED;
    }

    public boolean isUpgrading() {
        return getCurStatus() == OtaStatus.UPGRADING;
    }

    public boolean isUpgradePause() {
        return getCurStatus() == OtaStatus.UPGRADE_PAUSE;
    }

    public boolean isUpgradeFail() {
        return getCurStatus() == OtaStatus.UPGRADE_FAIL;
    }

    public boolean isUpgradeSuccess() {
        return getCurStatus() == OtaStatus.UPGRADE_SUCCESS;
    }

    public boolean isNeedReboot() {
        return getCurStatus() == OtaStatus.NEED_REBOOT;
    }
}
