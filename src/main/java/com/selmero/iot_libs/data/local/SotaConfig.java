package com.selmero.iot_libs.data.local;

/**
 * Holds one directory path string, set through setDownloadApkDir and otherwise null.
 */
public class SotaConfig {
    public String downloadApkDir;

    public void setDownloadApkDir(String downloadApkDir) {
        this.downloadApkDir = downloadApkDir;
    }
}
