/*
 * Process-wide progress values for downloads and upgrades, shared through static fields starting
 * at 0.
 */
package com.selmero.fota.data.local;

public class Counters {
    public static int downloadProgress = 0;
    public static int upgradeProgress = 0;
}
