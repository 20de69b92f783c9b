/*
 * Three states of a local OTA upgrade: in progress, succeeded, failed.
 */
package com.selmero.fota.data.constant;

public enum LocalOtaStatus {
    UPGRADING,
    UPGRADE_SUCCESS,
    UPGRADE_FAILED;

}
