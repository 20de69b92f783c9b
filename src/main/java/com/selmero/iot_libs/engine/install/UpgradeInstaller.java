/*
 * Starts firmware upgrades in three ways. specificUpdate (server-scheduled) and
 * specificUpdateLocal (local file) look up the product entity, check its update interface and
 * battery, then enqueue an install task on the Dispatcher. updateWithCustomAgent checks each
 * listed product, records reboot info in RebootUpdateStore, then runs an external agent's
 * installPackage. Every failure goes through notifyRebootFailed or notifyUpgradeFailed. When the
 * default client status mechanism is on and refresh is true, these move OtaStatusMgr to a fallback
 * status, post the callback through the shared main-thread Handler and report the failure.
 * notifyInstallResult separately turns an install outcome into a report task.
 */
package com.selmero.iot_libs.engine.install;

import android.os.Handler;
import android.os.Looper;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.EventTrackDetailsCode;
import com.selmero.iot_libs.data.constant.OtaConstants;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.state.RebootUpdateStore;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.interact.callback.IUpdateAgent;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.interact.callback.UpdateInter;
import com.selmero.iot_libs.utils.AppVersionUtils;

import java.io.File;
import java.util.List;

public class UpgradeInstaller {

    /**
     * Lazily created singleton, assigned under the class lock in getInstance.
     */
    private static UpgradeInstaller instance;
    /**
     * Main-looper Handler, created on the first failure notification and shared by both failure
     * paths, so callbacks always run on the main thread.
     */
    private Handler mainHandler;

    public static UpgradeInstaller getInstance() {
        if (instance == null) {
            synchronized (UpgradeInstaller.class) {
                if (instance == null) {
                    instance = new UpgradeInstaller();
                }
            }
        }
        return instance;
    }

    /**
     * 服务端升级调度下载安装.
     */
    public final void specificUpdate(String productId, InstallListener listener) {
        //新状态不允许外部拉起升级
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            // With the default status mechanism, an upgrade may start only from download-finished,
            // paused or failed states. Any other state is rejected with 1111 and refresh false, so
            // the current status is left as it is.
            OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();
            if (!(statusMgr.isDownloadFinished() || statusMgr.isUpgradePause() || statusMgr.isUpgradeFail())) {
                Logger.warn("Installer", "updateInter() 发起升级任务失败，当前ota status:" + statusMgr.getCurStatus().name());
                notifyUpgradeFailed(listener, 1111, false);
                return;
            } else if (!AppVersionUtils.checkVersion()) {
                statusMgr.refreshOtaStatus(OtaStatus.UPGRADING);
            }
        }

        // Declared outside the try so the battery and main-product checks below can use it.
        OtaEntity entity = null;
        UpdateInter updateInter;
        try {
            entity = OtaAgentPolicy.getOtaEntityController().getEntityByProduct(productId);
            updateInter = entity.updateInter;
        } catch (FotaException e) {
            e.printStackTrace();
            // A lookup FotaException maps to 1001, which notifyUpgradeFailed reports as invalid
            // params.
            notifyUpgradeFailed(listener, 1001, true);
            return;
        }
        // 7007 is used when the product has no registered update interface.
        if (updateInter == null) {
            notifyUpgradeFailed(listener, 7007, true);
            return;
        }
        boolean isBatteryEnough = entity.getPolicyManager().isBatteryEnough(OtaAgentPolicy.sCx);
        // 7003 means low battery. For a single entity, notifyUpgradeFailed then restores
        // DOWNLOAD_FINISHED rather than IDLE.
        if (!isBatteryEnough) {
            notifyUpgradeFailed(listener, 7003, true);
            return;
        }
        DownloadTaskBuilder.InstallTask installTask = DownloadTaskBuilder.getInstance().newInstallTask().setUpdateInter(updateInter).setProductId(productId).setListener(listener);
        // Only the main product carries the version-check result into the task.
        if (entity.isMainProduct()) {
            installTask.setVersionChecked(AppVersionUtils.checkVersion());
        }
        Logger.debug("Installer", "specificUpdate " + installTask.toString());
        Dispatcher.getDispatcher().enqueue(installTask);
    }

    /**
     * 本地升级调度下载安装.
     */
    public final void specificUpdateLocal(String productId, String localPath, InstallListener listener) {

        // Runs the same entity, interface and battery checks as specificUpdate, but with no OTA
        // status gate and no move to UPGRADING.
        OtaEntity entity = null;
        UpdateInter updateInter;
        try {
            entity = OtaAgentPolicy.getOtaEntityController().getEntityByProduct(productId);
            updateInter = entity.updateInter;
        } catch (FotaException e) {
            e.printStackTrace();
            notifyUpgradeFailed(listener, 1001, true);
            return;
        }
        if (updateInter == null) {
            notifyUpgradeFailed(listener, 7007, true);
            return;
        }
        boolean isBatteryEnough = entity.getPolicyManager().isBatteryEnough(OtaAgentPolicy.sCx);
        if (!isBatteryEnough) {
            notifyUpgradeFailed(listener, 7003, true);
            return;
        }
        // The local path is the only difference from the server-scheduled task.
        DownloadTaskBuilder.InstallTask installTask = DownloadTaskBuilder.getInstance().newInstallTask().setUpdateInter(updateInter).setProductId(productId).setLocalPath(localPath).setListener(listener);
        if (entity.isMainProduct()) {
            installTask.setVersionChecked(AppVersionUtils.checkVersion());
        }
        Logger.debug("Installer", "specificUpdateLocal: " + installTask.toString());
        Dispatcher.getDispatcher().enqueue(installTask);
    }

    /**
     * 使用自定义代理安装升级包.
     */
    public final void updateWithCustomAgent(List<String> productIdList, IUpdateAgent agent, IRebootUpgradeCallBack installCallback) {
        //新状态不允许外部拉起升级
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();
            if (!(statusMgr.isDownloadFinished() || statusMgr.isUpgradePause() || statusMgr.isUpgradeFail())) {
                Logger.warn("Installer", "updateInter() 发起升级任务失败，当前ota status:" + statusMgr.getCurStatus().name());
                // Entity is null here, so notifyRebootFailed enqueues no report task.
                notifyRebootFailed(null, installCallback, 1111, false);
                return;
            } else if (!AppVersionUtils.checkVersion()) {
                statusMgr.refreshOtaStatus(OtaStatus.UPGRADING);
            }
        }

        OtaEntity entity;
        // Products are checked in list order, and the first failure aborts the whole call. Earlier
        // products may already have saved reboot info by then. An empty list skips straight to the
        // agent install.
        for (String productId : productIdList) {
            try {
                entity = OtaAgentPolicy.getOtaEntityController().getEntityByProduct(productId);
            } catch (FotaException e) {
                e.printStackTrace();
                notifyRebootFailed(null, installCallback, 1001, true);
                return;
            }

            // The reboot condition is asked once per product, and a refusal fails with 7006.
            if (!installCallback.rebootConditionPrepare()) {
                Logger.debug("Installer", "startUpdate() update conditions does not meet");
                notifyRebootFailed(entity, installCallback, 7006, true);
                return;
            }

            boolean isBatteryEnough = entity.getPolicyManager().isBatteryEnough(OtaAgentPolicy.sCx);
            if (!isBatteryEnough) {
                notifyRebootFailed(entity, installCallback, 7003, true);
                return;
            }

            //保存升级时间和升级包信息
            VersionInfo versionInfo = entity.getVersionInfo();
            // Reboot info is saved only when the version name and delta ID are present. The shared
            // recovery time is overwritten for every product that qualifies, so the last one wins.
            File updateFile = new File(entity.getFilePath());
            if (updateFile.getAbsoluteFile() != null && versionInfo != null && versionInfo.versionName != null && versionInfo.deltaID != null) {
                RebootUpdateStore.getInstance().saveRecoveryTime();
                RebootUpdateStore.getInstance().saveUpdateInfo(entity.getProductInfo().productId, updateFile, versionInfo);
            }
        }

        // 调用外部文件安装
        try {
            // The agent installs once, after every product passes. A non-success status gives 8003
            // and an exception gives 7004. Success sends no callback from here.
            OtaConstants.InstallStatus installStatus = agent.installPackage();
            Logger.info("Installer", "updateWithCustomAgent() install result:" + installStatus);
            if (installStatus != OtaConstants.InstallStatus.STATUS_SUCCESS) {
                notifyRebootFailed(null, installCallback, 8003, true);
            }
        } catch (Exception e) {
            Logger.debug("Installer", "onUpdateFail() .", e);
            notifyRebootFailed(null, installCallback, 7004, true);
        }
    }

    /**
     * Failure path for custom-agent upgrades. It updates the status, calls back on the main thread
     * and reports only when an entity is known.
     */
    private void notifyRebootFailed(final OtaEntity entity, final IRebootUpgradeCallBack callback, final int errorCode, boolean refresh) {
        Logger.debug("Installer", "onRebootCallbackFailed() reboot failed:" + errorCode);

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Fallback status: with more than one entity, UPGRADE_FAIL. With one entity, 7003 gives
        // DOWNLOAD_FINISHED and any other code gives IDLE. For example, a single product failing
        // with 1001 goes to IDLE.
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism && refresh) {
            if (DataManager.getInstance().getOtaEntities().size() > 1) {
                OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.UPGRADE_FAIL);

            } else {
                if (7003 == errorCode) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
                } else {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                }
            }
        }

        //回调到应用层
        mainHandler.post(new RebootFailTask(this, callback, errorCode));

        //数据上报
        if (entity != null && entity.getVersionInfo() != null) {
            Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().newReportTask().create(entity, errorCode));
        }
    }

    /**
     * Failure path for InstallListener upgrades. It applies the same status fallback as
     * notifyRebootFailed but always reports, with or without an entity.
     */
    private void notifyUpgradeFailed(final InstallListener listener, final int errorCode, boolean refresh) {
        Logger.debug("Installer", "onRebootCallbackFailed() reboot failed:" + errorCode);

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism && refresh) {
            if (DataManager.getInstance().getOtaEntities().size() > 1) {
                OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.UPGRADE_FAIL);

            } else {
                if (7003 == errorCode) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
                } else {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                }
            }
        }

        //回调到应用层
        if (listener != null) {
            // A null listener just skips the callback; status and reporting still happen.
            mainHandler.post(new UpgradeFailTask(this, listener, errorCode));
        }
        //数据上报：错误码转换为上报原因
        int reason = 0;
        switch (errorCode) {
            case 1001:
                reason = EventTrackDetailsCode.UPGRADE_PARAMS_INVALID_DETAILS_CODE;
                break;
            case 1111:
                reason = EventTrackDetailsCode.UPGRADE_OTA_STATUS_EXCEPTION_DETAILS_CODE;
                break;
            case 7003:
                reason = EventTrackDetailsCode.UPGRADE_BATTERY_NOT_ENOUGH_DETAILS_CODE;
                break;
            case 7007:
                reason = EventTrackDetailsCode.UPGRADE_PARAMS_INVALID_DETAILS_CODE;
                break;

            default:
                break;
        }
        ReportManager.getInstance().report(EventTrackCode.UPGRADE_FAILED_CODE, reason);
    }

    /**
     * 将ota status设置为idle.
     */
    public static void resetStatusToIdle() {
        // Does nothing unless the default client status mechanism is enabled.
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
        }

    }
    
    /**
     * 回调安装结果.
     * @param productId 指定产品
     * @param result 安装结果
     */
    public static void notifyInstallResult(String productId, boolean result) {
        OtaEntity entity = null;
        try {
            // A lookup exception is swallowed and leaves entity null, which the next check turns
            // into a logged early return.
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            e.printStackTrace();
        }
        if (entity == null) {
            Logger.error("Installer", "productId is invalid");
            return;
        }
        // A successful result reports code 1, and a failed one reports 8003, the same code as a
        // failed custom-agent install.
        Dispatcher.getDispatcher().enqueue(DownloadTaskBuilder.getInstance().newReportTask().create(entity, result ? 1 : 8003));
    }

}
