package com.selmero.iot_download_libs;

/**
 * Settings of the download engine.
 */
public final class DownloadConfig {

    /**
     * Whether the server's segment list sets the parts of a download.
     */
    public static boolean segmentEnabled = false;

    /**
     * Whether a download resumes each part from its saved record.
     */
    public static boolean segmentDownload = true;

    /**
     * Files below this size are fetched by one part; no part is smaller.
     */
    public static long minPartSize = 1024 * 1024;

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, twenty times minPartSize.
     */
    public static long maxPartSize = 20 * 1024 * 1024;
}
