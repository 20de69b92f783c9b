/*
 * Handles the download library's intercept events. For a single success or failure it casts the
 * info to TimeInfo, finds the entity by the extra string, sets its download status to 2 or 3, and
 * queues a download task. That task carries the error code (0 on success) and the time. Cancel and
 * batch finish update the shared OTA status when both the instance flag and the default status
 * mechanism allow it.
 */
package com.selmero.iot_libs.interact.callback;

import com.selmero.iot_download_libs.DownloadInfo;
import com.selmero.iot_download_libs.InterceptListener;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.TimeInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;

import java.util.List;

public class InterceptListenerImpl implements InterceptListener<DownloadInfo> {

    /**
     * Defaults to true. When false, onCancel and onFinish leave OtaStatusMgr untouched, although
     * onCancel still updates entity download statuses.
     */
    private boolean changeOtaStatus = true;

    /**
     * Returns this so the call can be chained when the listener is created.
     */
    public InterceptListenerImpl setChangeOtaStatus(boolean changeOtaStatus) {
        this.changeOtaStatus = changeOtaStatus;
        return this;
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        try {
            // The info must be a TimeInfo. Only FotaException is caught here, so any other
            // exception reaches the caller.
            TimeInfo timeInfo = (TimeInfo) info;
            OtaEntity entity = DataManager.getInstance().getEntityByProduct(info.str_extra);
            DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 2);
            Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().newBuilder().build(entity, 0, timeInfo.getTime()));
        } catch (FotaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailed(DownloadInfo info) {
        try {
            TimeInfo timeInfo = (TimeInfo) info;
            OtaEntity entity = DataManager.getInstance().getEntityByProduct(info.str_extra);
            DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 3);
            // Failure passes the library's download_status as the code, where success passes 0.
            Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().newBuilder().build(entity, info.download_status, timeInfo.getTime()));
        } catch (FotaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // Only entities still at status 1 move to 4; entities already at 2 or 3 keep their result.
        for (OtaEntity entity : DataManager.getInstance().getOtaEntities()) {
            if (entity.getDownloadStatus() == 1) {
                DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 4);
            }
        }
        if (changeOtaStatus && FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_PAUSE);
        }
    }

    @Override
    public void onFinish(List<DownloadInfo> list_success, List<DownloadInfo> list_failed) {
        if (changeOtaStatus && FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();
            // A null or empty failed list marks the download finished; any failure marks it
            // failed.
            if (list_failed == null || list_failed.size() == 0) {
                otaStatusMgr.refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
            } else {
                otaStatusMgr.refreshOtaStatus(OtaStatus.DOWNLOAD_FAILED);
            }
        }
    }
}
