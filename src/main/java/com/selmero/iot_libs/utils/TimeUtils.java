package com.selmero.iot_libs.utils;

public class TimeUtils {

    /**
     * Milliseconds since the epoch.
     */
    public static long getTimestamp() {
        // Wall-clock time; it moves when the device clock is changed.
        return System.currentTimeMillis();
    }
}
