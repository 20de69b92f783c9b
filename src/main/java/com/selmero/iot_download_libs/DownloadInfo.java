package com.selmero.iot_download_libs;

/**
 * What the listeners are told about one download: where it comes from, where it goes, its size,
 * the MD5 it must match, its status and the caller's extra string.
 */
public class DownloadInfo {

    /**
     * Every part of the download fetches this same URL, each with its own Range header.
     */
    public String url;

    /**
     * The file the bytes are written into (for FOTA and SOTA the ".temp" path).
     */
    public String file_path;

    /**
     * Size in bytes; zero or less means unknown, read from the server before the download.
     */
    public long file_size;

    /**
     * MD5 (hex) the finished file must match; empty means not checked.
     */
    public String verifyCode;

    /**
     * 0 waiting, 1 downloading, 2 finished, 3 paused; below zero a failure: -1 MD5 mismatch,
     * -2 transfer error, -3 invalid path, -4 size unreadable, -6 not enough space.
     */
    public int download_status;

    public String str_extra;
}
