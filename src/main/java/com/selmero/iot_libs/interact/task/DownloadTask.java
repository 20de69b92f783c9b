/*
 * Serves as the entry point for starting, queueing and cancelling downloads. Each start method
 * first saves a download-start event through ReportManager and then delegates to DownloadManager.
 * executed and singleExecuted go on to start DownloadLibManager only when DownloadManager returns
 * true, while the enqueue methods stop after handing over the listener. downloadCancel saves a
 * cancel event only when DownloadManager reports a cancel. executed, enqueue and downloadCancel
 * are synchronized on the instance; the two single-product methods are not.
 */
package com.selmero.iot_libs.interact.task;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadLibManager;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.EventTrackDetailsCode;
import com.selmero.iot_libs.engine.download.DownloadManager;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.interact.callback.IDownSimpleListener;

/**
 * 单例,下载功能对外提供类
 */
public class DownloadTask {
    /**
     * Created lazily by getInstance and then held in this static field.
     */
    private static DownloadTask mInstance;
    private static final String TAG = "DownloadTask";

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test keeps two racing threads from each creating one.
     */
    public static DownloadTask getInstance() {
        if (mInstance == null) {
            synchronized (DownloadTask.class) {
                if (mInstance == null) {
                    mInstance = new DownloadTask();
                }
            }
        }
        return mInstance;
    }

    /**
     * 下载所有的产品。
     */
    public synchronized void executed(IDownSimpleListener simpleListener, boolean isSilent) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "Download executed", "--------------------------");
        //统计部分
        saveDownloadStatEvent();

        // When download returns false, the library is not started, but the start event above has
        // already been saved.
        if (DownloadManager.getInstance().download(simpleListener, isSilent)) {
            DownloadLibManager.getInstance().startDownload(simpleListener);
        }
    }

    /**
     * 取消下载
     *
     * @return 是否取消下载
     */
    public synchronized boolean downloadCancel() {
        Logger.log(TAG, "%s%s%s", "--------------------------", "Download Cancel", "--------------------------");

        boolean cancelled;

        cancelled = DownloadManager.getInstance().cancelDownload();

        // Only a successful cancel is tracked, with the positive-cancel detail code; a false
        // result saves nothing and is returned unchanged.
        if(cancelled) {
            //上报取消下载事件
            saveDownloadEvent(EventTrackCode.DOWNLOAD_CANCEL_CODE, EventTrackDetailsCode.DOWNLOAD_POSITIVE_CANCEL_DETAILS_CODE);
        }

        return cancelled;
    }

    /**
     * 下载所有的产品。
     */
    public synchronized void enqueue(IDownSimpleListener downloadListener) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "Download enqueue", "--------------------------");

        //统计部分
        saveDownloadStatEvent();

        // The returned instance is discarded; the work below goes through the static downloadAll.
        DownloadManager.getInstance();

        DownloadManager.downloadAll(downloadListener);
    }

    /**
     * 下载特定的产品。
     *
     * @param productName      下载的产品名称
     */
    public void singleExecuted(String productName, IDownSimpleListener downloadListener, boolean isSilent) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "Download single executed", "--------------------------");

        //统计部分
        saveDownloadStatEvent();

        DownloadManager.getInstance();

        // Same gate as in executed: the library starts only when downloadProduct returns true.
        if (DownloadManager.downloadProduct(productName, downloadListener, isSilent)) {
            DownloadLibManager.getInstance().startDownload(downloadListener);
        }
    }

    public void singleEnqueue(String productName, IDownSimpleListener downloadListener) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "Download single enqueue", "--------------------------");

        //统计部分
        saveDownloadStatEvent();

        DownloadManager.getInstance();

        // Queues the product without starting DownloadLibManager, unlike singleExecuted.
        DownloadManager.enqueueProduct(productName, downloadListener);
    }

    //上报下载开始事件
    private void saveDownloadStatEvent() {
        // Start events reuse saveDownloadEvent with a fixed code of 0.
        saveDownloadEvent(EventTrackCode.DOWNLOAD_START_CODE, 0);
    }

    //下载的相关事件
    private void saveDownloadEvent(int eventId, int errorCode) {
        ReportManager.getInstance().saveEvent(eventId, errorCode);
    }
}
