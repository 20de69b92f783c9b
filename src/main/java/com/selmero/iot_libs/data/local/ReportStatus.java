package com.selmero.iot_libs.data.local;

/**
 * Maps download and update outcomes to int codes, each failure one above its success.
 */
public enum ReportStatus {
    DOWNLOAD_SUCCESSS(1000),
    DOWNLOAD_FAILED(1001),
    UPDATE_SUCCESS(2000),
    UPDATE_FAILED(2001);

    int type;

    ReportStatus(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

}
