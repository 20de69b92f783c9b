package com.selmero.iot_download_libs;

import java.util.List;

/**
 * Told of each result before the {@link DownloadListener}, so the SDK can keep its state and
 * reports.
 */
public interface InterceptListener<T extends DownloadInfo> {

    /**
     * Called on the download thread, even when the listener's callbacks go to the main thread.
     */
    void onSuccess(T info);

    void onFailed(T info);

    void onCancel();

    void onFinish(List<T> list_success, List<T> list_failed);
}
