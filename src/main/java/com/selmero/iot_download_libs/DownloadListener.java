package com.selmero.iot_download_libs;

import java.util.List;

/**
 * Callbacks of one download run: start, progress of each file and of all, the result of each
 * file, a manual cancel, and the end of the run with the succeeded and failed files.
 */
public interface DownloadListener {

    void on_start();

    /**
     * progress is cur over total as a percent from 0 to 100; total is the task's file_size, and
     * progress is 0 when that is zero or less.
     */
    void on_progress(DownloadInfo info, int progress, long cur, long total);

    void on_all_progress(int progress, long cur, long total);

    void on_success(DownloadInfo info);

    void on_failed(DownloadInfo info);

    void on_manual_cancel();

    /**
     * Either list may be null; after a cancel, on_manual_cancel ends the run instead.
     */
    void on_finished(List<DownloadInfo> list_success, List<DownloadInfo> list_failed);
}
