/*
 * Starts, queues and cancels downloads of update packages. download() handles every entity that
 * DataManager reports as needing download, and downloadProduct() handles a single product. Both
 * build a TimeInfo task per entity with createDownloadTask and set the product's download status
 * to 1. They skip the storage check when a file of the expected size already exists, mark files
 * with a matching MD5 as completed, and add the rest to DownloadLibManager. Outcomes reach
 * listeners through the shared DownloadSession, whose listener, silent flag and interceptor each
 * call replaces. downloadAll and enqueueProduct hand a DownloadTaskBuilder to the Dispatcher
 * instead of starting a download directly.
 */
package com.selmero.iot_libs.engine.download;

import com.selmero.iot_download_libs.DownloadConfig;
import com.selmero.iot_download_libs.DownloadEntity;
import com.selmero.iot_download_libs.DownloadLibManager;
import com.selmero.iot_download_libs.DownloadSession;
import com.selmero.log.Logger;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.EventTrackDetailsCode;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.TimeInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.IDownSimpleListener;
import com.selmero.iot_libs.interact.callback.InterceptListenerImpl;
import com.selmero.iot_libs.utils.AppVersionUtils;
import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 下载控制器
 */
public class DownloadManager {

    public static DownloadManager instance;
    /**
     * Shared status manager consulted by download and cancelDownload.
     */
    private OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Unlike download, this checks no OTA status, and its interceptor is set not to change the
     * status. It returns true when DownloadLibManager's queue is non-empty, leaving completion to
     * be notified later. When it returns false, the result has already been sent to
     * DownloadSession.
     */
    public static boolean downloadProduct(String productId, IDownSimpleListener listener, boolean isSilent) {
        InterceptListenerImpl interceptListener = new InterceptListenerImpl().setChangeOtaStatus(false);
        DownloadSession.getInstance().setListener(listener).setSilent(isSilent).setInterceptor(interceptListener);
        OtaEntity entity;
        DownloadEntity task;
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
            task = createDownloadTask(entity);
        } catch (FotaException e) {
            Logger.e("Downloader", e);
            // A missing entity or a failed task build is reported as a download failure with the
            // status-error detail; the listener gets no result.
            ReportManager.getInstance().report(EventTrackCode.DOWNLOAD_FAILED_CODE,EventTrackDetailsCode.DOWNLOAD_FAILED_STATUS_ERROR_DETAILS_CODE);
            return false;
        }
        List<DownloadEntity> failed = new ArrayList<DownloadEntity>();
        List<DownloadEntity> completed = new ArrayList<DownloadEntity>();
        DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 1);
        // The free-space check is skipped when either the partial .temp file or the final file
        // already has the expected fileSize. For example, a 1048576-byte package with a
        // 1048576-byte .temp file skips it.
        if ((new File(entity.getFilePath() + ".temp").exists() && new File(entity.getFilePath() + ".temp").length() == entity.getVersionInfo().fileSize) ||
                (new File(entity.getFilePath()).exists() && new File(entity.getFilePath()).length() == entity.getVersionInfo().fileSize)) {
            Logger.e("Downloader", "Temp file already exist ");
        } else {
            if (!entity.getPolicyManager().isStorageSpaceEnough(entity.getFilePath())) {
                // Status -6 marks the task as failed for lack of storage. The task is notified,
                // and the session result is sent with a null completed list before returning
                // false.
                task.download_status = -6;
                failed.add(task);
                DownloadSession.getInstance().notifyTask(task);
                DownloadSession.getInstance().notifyResult(null, failed);
                return false;
            }
        }
        //去重
        if (new File(entity.getFilePath()).exists() && FileUtil.validateFile(entity.getFilePath(), entity.getVersionInfo().md5sum)) {
            // Only the final file, not the .temp one, counts as done, and only when its MD5
            // matches md5sum; nothing is then downloaded for it.
            DownloadSession.getInstance().markCompleted(task);
            completed.add(task);
        } else {
            ((TimeInfo) task).setTime(AppVersionUtils.getCurrentTime());
            // The task is always a TimeInfo from createDownloadTask; it gets the current time
            // before it is queued.
            DownloadLibManager.getInstance().addTask(task);
        }
        // The queue size is global to DownloadLibManager, so tasks still queued from another call
        // also make this return true.
        if (DownloadLibManager.getInstance().getQueue().size() > 0) {
            return true;
        }
        DownloadSession.getInstance().notifyResult(completed, failed);
        return false;
    }

    /**
     * With the default status mechanism, a download may start only from CHECK_NEW_VERSION,
     * DOWNLOAD_FAILED or DOWNLOAD_CANCELLED, and the status becomes DOWNLOADING before any task is
     * built.
     */
    public final boolean download(IDownSimpleListener listener, boolean isSilent) {
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            if (statusMgr.isCheckNewVersion() || statusMgr.isDownloadFailed() || statusMgr.isDownloadCancelled()) {
                statusMgr.refreshOtaStatus(OtaStatus.DOWNLOADING);
            } else {
                Logger.w("Downloader", "downloadTask() 发起下载任务失败，当前ota status:" + statusMgr.getCurStatus().name());
                try {
                    // When refused, the listener gets code 1111 and a failure is reported only if
                    // the main entity also fails to load; otherwise false is returned without
                    // notifying anyone.
                    DataManager.getInstance().getMainEntity();
                } catch (FotaException e) {
                    e.printStackTrace();
                    listener.onFailed("", 1111);
                    ReportManager.getInstance().report(EventTrackCode.DOWNLOAD_FAILED_CODE,EventTrackDetailsCode.DOWNLOAD_FAILED_STATUS_ERROR_DETAILS_CODE);
                }
                return false;
            }
        }
        InterceptListenerImpl interceptListener = new InterceptListenerImpl();
        DownloadSession.getInstance().setListener(listener).setSilent(isSilent).setInterceptor(interceptListener);
        List<OtaEntity> entityList = DataManager.getInstance().getNeedDownloadEntity();
        List<DownloadEntity> taskList = new ArrayList<DownloadEntity>();
        for (OtaEntity entity : entityList) {
            taskList.add(createDownloadTask(entity));
            // Each product is set to download status 1 as its task is built, before the file and
            // storage checks below.
            DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 1);
        }
        List<DownloadEntity> failed = new ArrayList<DownloadEntity>();
        List<DownloadEntity> completed = new ArrayList<DownloadEntity>();
        try {
            for (DownloadEntity task : taskList) {
                // str_extra holds the productId that createDownloadTask stored, which is how each
                // task finds its entity again.
                OtaEntity ent = DataManager.getInstance().getEntityByProduct(task.str_extra);
                if ((new File(ent.getFilePath() + ".temp").exists() && new File(ent.getFilePath() + ".temp").length() == ent.getVersionInfo().fileSize) ||
                        (new File(ent.getFilePath()).exists() && new File(ent.getFilePath()).length() == ent.getVersionInfo().fileSize)) {
                    Logger.e("Downloader", "Temp file already exist ");
                } else {
                    if (!ent.getPolicyManager().isStorageSpaceEnough(ent.getFilePath())) {
                        task.download_status = -6;
                        failed.add(task);
                        DownloadSession.getInstance().notifyTask(task);
                        DownloadSession.getInstance().notifyResult(null, failed);
                        // One product lacking space ends the whole call. Tasks already queued stay
                        // queued, and the result carries only this failure.
                        return false;
                    }
                }
                //去重
                if (new File(ent.getFilePath()).exists() && FileUtil.validateFile(ent.getFilePath(), ent.getVersionInfo().md5sum)) {
                    DownloadSession.getInstance().markCompleted(task);
                    completed.add(task);
                } else {
                    ((TimeInfo) task).setTime(AppVersionUtils.getCurrentTime());
                    DownloadLibManager.getInstance().addTask(task);
                }
            }
        } catch (FotaException e) {
            // A lookup failure ends the loop. Products handled before it keep their state, and the
            // queue check below still decides the return value.
            e.printStackTrace();
        }

        if (DownloadLibManager.getInstance().getQueue().size() > 0) {
            return true;
        }
        DownloadSession.getInstance().notifyResult(completed, failed);
        return false;
    }

    /**
     * Builds a TimeInfo task that fetches newest.deltaUrl with the registration queryParams
     * appended after a question mark, writing to the entity's file path plus .temp. Segment hashes
     * are attached only when DownloadConfig enables segments and the version lists at least one
     * hash. The productId goes into str_extra for lookup once the task is queued.
     */
    private static DownloadEntity createDownloadTask(OtaEntity entity) {
        VersionInfo newest = entity.getVersionInfo();
        String path = entity.getFilePath() + ".temp";
        String queryParams = entity.getRegisterInfo().queryParams;
        String deltaId = entity.getVersionInfo().deltaID;
        DownloadEntity task;
        if (DownloadConfig.segmentEnabled && newest.segmentSha != null && newest.segmentSha.size() > 0) {
            task = new TimeInfo().setUrl(newest.deltaUrl + "?" + queryParams)
                    .setDeltaId(deltaId)
                    .setFilePath(path)
                    .setFileSize(newest.fileSize)
                    .setVerifyCode(newest.md5sum)
                    .setSegmentDownInfo(newest.segmentSha);
        } else {
            task = new TimeInfo().setUrl(newest.deltaUrl + "?" + queryParams)
                    .setDeltaId(deltaId)
                    .setFilePath(path)
                    .setFileSize(newest.fileSize)
                    .setVerifyCode(newest.md5sum);
        }
        task.str_extra = entity.getProductInfo().productId;
        return task;
    }


    /**
     * 下载全部升级包
     */
    public static void downloadAll(IDownSimpleListener callback) {
        // Hands the shared DownloadTaskBuilder instance, set with the callback, to the Dispatcher
        // rather than downloading during this call.
        Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().setListener(callback));
    }

    /**
     * 下载指定productId 升级包
     */
    public static void enqueueProduct(String productId, IDownSimpleListener callback) {
        // Same as downloadAll, but the builder also gets the productId.
        Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().setListener(callback).setProductId(productId));
    }

    /**
     * 取消下载
     */
    public final boolean cancelDownload() {
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            // With the status mechanism on, cancelling is refused unless the status is
            // DOWNLOADING; the status itself is not changed here.
            if (!statusMgr.isDownloading()) {
                Logger.w("Downloader", "downloadTask() 取消下载失败，当前ota status:" + statusMgr.getCurStatus().name());
                return false;
            }
        }
        // Returns true only if DownloadLibManager reports it is running; cancelAll is then called
        // on the whole library manager.
        if (DownloadLibManager.getInstance().isRunning()) {
            DownloadLibManager.getInstance().cancelAll();
            return true;
        }
        return false;
    }
}
