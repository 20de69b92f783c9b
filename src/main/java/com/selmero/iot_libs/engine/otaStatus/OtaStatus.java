/*
 * Lists the twelve states of an update; OtaStatusMgr stores one by its name, so renaming a
 * constant makes a stored status unreadable.
 */
package com.selmero.iot_libs.engine.otaStatus;

/**
 * The states of the firmware update.
 */
public enum OtaStatus {
    IDLE,
    CHECKING,
    CHECK_NEW_VERSION,
    DOWNLOADING,
    DOWNLOAD_PAUSE,
    DOWNLOAD_FAILED,
    DOWNLOAD_FINISHED,
    UPGRADING,
    UPGRADE_PAUSE,
    UPGRADE_FAIL,
    UPGRADE_SUCCESS,
    NEED_REBOOT
}
