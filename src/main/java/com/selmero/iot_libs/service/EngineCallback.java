package com.selmero.iot_libs.service;

import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.constant.AbupError;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;

/**
 * Relays update_engine callbacks to the static status manager and upgrade listener held by
 * SelmeroService; the service field itself is not read here.
 */
final class EngineCallback extends UpdateEngineCallback {
    final SelmeroService service;
    EngineCallback(SelmeroService service) {
        super();
        this.service = service;
    }

    /**
     * A-B文件 升级安装进度回调
     * download_progress * 30% + verify_progress * 60% + finalize_progress * 10%
     * 此公式中 下载的数值按照30%的比例算进了整个升级过程中，验证按照60%来算，初始化升级流程按照10%来算
     * 最后算出这几个过程的加起来，就算出整个升级过程的进度
     *
     * @param status   : A-B文件升级过程中的状态
     *
     *                     statusCode
     *                     UPDATED_NEED_REBOOT
     *                     DOWNLOADING
     *                     VERIFYING
     *                     FINALIZING （这个状态回调是为了整个升级安装过程的进度统计）
     *                     CLEANUP_PREVIOUS_UPDATE
     *
     * @param progress : 升级某一阶段的进度，从0-1
     */
    @Override
    public final void onStatusUpdate(int status, float progress) {
        Logger.info(SelmeroService.TAG, "status2: " + status + ", progress2: " + progress);

        int progressInt;
        boolean notifyUpgradeProgress = true;
        switch (status) {
            case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                // Download maps to 0..30, e.g. progress 0.5 gives floor(15.0) = 15.
                progressInt = (int) Math.floor(progress * 30);
                Logger.info(SelmeroService.TAG, "DOWNLOADING progress1: " + progressInt);
                break;
            case UpdateEngine.UpdateStatusConstants.VERIFYING:
                // Verify maps to 30..90, e.g. progress 0.25 gives 30 + 15 = 45.
                progressInt = 30 + (int) Math.floor(progress * 60);
                Logger.info(SelmeroService.TAG, "VERIFYING progress1: " + progressInt);
                break;
            case UpdateEngine.UpdateStatusConstants.FINALIZING:
                // Finalize maps to 90..100; progress 1.0 gives exactly 100, the same value the
                // reboot state reports.
                progressInt = 90 + (int) Math.floor(progress * 10);
                Logger.info(SelmeroService.TAG, "FINALIZING i% progress% ", status, progressInt);
                break;
            // CLEANUP_PREVIOUS_UPDATE
            case 11:
                Logger.info(SelmeroService.TAG, "CLEANUP_PREVIOUS_UPDATE: ");
                progressInt = 0;
                notifyUpgradeProgress = false;
                break;
            case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                // Progress and success are reported here and the method returns, so the shared
                // notify step below is skipped for this state.
                progressInt = 100;
                SelmeroService.otaStatusMgr.refreshOtaStatus(OtaStatus.NEED_REBOOT);
                Logger.info(SelmeroService.TAG, "UPDATED_NEED_REBOOT_922");
                SelmeroService.upgradeListener.onUpgradeProgress(status, progressInt);
                SelmeroService.upgradeListener.onUpgradeSuccess();
                return;
            // Any other status returns without notifying and leaves the status as it was.
            default:
                Logger.info(SelmeroService.TAG, "onStatusUpdate default");
                return;
        }
        // Only the statuses of an update under way, handled above, mean upgrading.
        SelmeroService.otaStatusMgr.refreshOtaStatus(OtaStatus.UPGRADING);

        if (notifyUpgradeProgress) {
            SelmeroService.upgradeListener.onUpgradeProgress(status, progressInt);
        }

    }

    /**
     * 升级结束回调，errorCode 非 SUCCESS 时表示升级失败
     */
    @Override
    public final void onPayloadApplicationComplete(int errorCode) {
        Logger.info(SelmeroService.TAG, "onPayloadApplicationComplete code: %s, message: %s", errorCode, AbupError.getMessage(errorCode));
        // Success sends no callback here; success is reported only from onStatusUpdate on
        // UPDATED_NEED_REBOOT.
        if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            SelmeroService.otaStatusMgr.refreshOtaStatus(OtaStatus.UPGRADE_FAIL);
            SelmeroService.upgradeListener.onUpgradeFail(errorCode);
        }
    }
}
