/*
 * Holds one download's numeric status, target path, bytes downloaded so far and total bytes as
 * plain mutable fields with getters and setters; nothing here checks that downloaded bytes stay
 * within the total.
 */
package com.selmero.iot_download_libs.model;

/**
 * 下载记录实体类
 */
public class DownloadRecord {
    private int status;

    private long downloadedBytes;

    private String path;

    private long totalBytes;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
