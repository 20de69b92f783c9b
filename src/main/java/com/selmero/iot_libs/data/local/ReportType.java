package com.selmero.iot_libs.data.local;

/**
 * Tags the two report kinds with fixed strings returned by getType.
 */
public enum ReportType {
    DOWNLOAD("sota:download"),
    UPDATE("sota:update");

    String type;

    ReportType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }

}
