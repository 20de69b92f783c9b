/*
 * Settles the outcome of each pending update after a reboot. For every OTA entity it reads the
 * saved version name, delta id and file path for its product. It compares the saved version with
 * the version the device now reports, stores and broadcasts the result, and resets the saved info.
 * Afterwards it may put the client status back to IDLE. It then triggers one event: failure if any
 * entity failed, otherwise success if any entity succeeded.
 */
package com.selmero.iot_libs.engine.thread;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.UpgradeParamInfo;
import com.selmero.iot_libs.engine.state.RebootUpdateStore;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.utils.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RebootTask extends NamedRunnable {

    /**
     * Entities whose device version now matches the saved target version. Together with
     * failedEntities, this list decides the final event. Both lists are only added to, inside
     * execute.
     */
    private List<OtaEntity> successEntities = new ArrayList<>();
    private List<OtaEntity> failedEntities = new ArrayList<>();
    /**
     * Assigned inside the loop. The finally block checks that it is non-null before resetting the
     * product's saved update info.
     */
    private RebootUpdateStore upgradeCache;

    public RebootTask() {
        super("RebootTask");
    }

    @Override
    protected void execute() {
        Logger.log("RebootTask", "reboot task start... ");
        List<OtaEntity> list = OtaAgentPolicy.getOtaEntityController().getOtaEntities();
        for (OtaEntity entity : list) {
            String productId = entity.getProductInfo().productId;
            Logger.log("RebootTask", "product id: " + productId);
            try {
                upgradeCache = RebootUpdateStore.getInstance();
                String versionName = RebootUpdateStore.getVersionName(productId);
                String deltaId = RebootUpdateStore.getDeltaId(productId);
                String filePath = RebootUpdateStore.getUpdateFilePath(productId);
                Logger.log("RebootUpdateSave", "rebootUpgrade() version_name = " + versionName + ",deltaId:" + deltaId + ",file_path:" + filePath);
                // A product with any of the three values empty is skipped. The continue still runs
                // the finally block, so its saved info is reset too.
                if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(deltaId) || TextUtils.isEmpty(filePath)) {
                    continue;
                }
                Logger.log("RebootUpdateSave", "rebootUpgrade() version_name = " + versionName + ",deltaId:" + deltaId + ",file_path:" + filePath);
                String deviceVersion = entity.updateInter.getVersion();
                Logger.log("RebootTask", "device version:" + deviceVersion + " ,update version " + versionName);
                int status;
                boolean result;
                // Success means an exact string match. For example, saved "2.1" with device "2.1"
                // gives status 1 and result true, while device "2.0" gives status 99 and result
                // false.
                boolean success = versionName.equals(deviceVersion);
                if (success) {//更新成功
                    Logger.log("RebootTask", "boot_process() update success!");
                    successEntities.add(entity);
                    status = 1;
                    result = true;
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        // On success the downloaded package file is deleted, and whether the
                        // delete worked is only logged.
                        Logger.log("RebootTask", "delete file path: " + filePath + ", result: " + (file.delete() ? "success" : "failed"));
                    }
                } else {//更新失败
                    Logger.log("RebootTask", "boot_process() update failed!");
                    failedEntities.add(entity);
                    status = 99;
                    result = false;

                    //特殊处理 保存重启差分升级的失败回退日志
                    if (entity.isMainProduct()) {
                        Dispatcher.getDispatcher().enqueue(new RecoveryLogTask("saveRecoveryLog", new Object[0], deltaId));
                    }
                }
                String mid = OtaAgentPolicy.getParamsController().getParams().mid;
                // The status is stored as a string, "1" or "99", next to the product id, the
                // params mid and the delta id, so ReportManager can report it later.
                UpgradeParamInfo info = new UpgradeParamInfo(entity.getProductInfo().productId, mid, deltaId, String.valueOf(status));
                ReportManager.getInstance().saveUpgradeResult(info);

                // Local broadcast for in-app receivers carrying the product id, the boolean result
                // and the delta id.
                Intent intent = new Intent("action_fota_update_result");
                intent.putExtra("key_fota_update_productid", entity.getProductInfo().productId);
                intent.putExtra("key_fota_update_result", result);
                intent.putExtra("key_fota_update_deltaid", deltaId);
                LocalBroadcastManager.getInstance(OtaAgentPolicy.sCx).sendBroadcast(intent);
                //success:1, failed:99
                if (NetUtils.isNetWorkAvailable()) {//网络可用，直接上报
                    ReportManager.getInstance().reportAll();
                }
            } finally {
                if (upgradeCache != null) {
                    RebootUpdateStore.resetUpdateInfo(productId);
                }
            }
        }

        int triggerCode = 0;
        // Applies only with the default client status mechanism and exactly one entity. Any of the
        // upgrading, paused, success, need-reboot or failed states is then reset to IDLE.
        if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism
                && list.size() == 1) {
            OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();
            if (otaStatusMgr.isUpgrading()
                    || otaStatusMgr.isUpgradePause()
                    || otaStatusMgr.isUpgradeSuccess()
                    || otaStatusMgr.isNeedReboot()
                    || otaStatusMgr.isUpgradeFail()) {
                OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
            }
        }

        // Failure takes priority: one failed entity and two successful ones still give the failure
        // code.
        if (failedEntities.size() > 0) {
            triggerCode = EventTrackCode.UPGRADE_FAILED_CODE;
        } else if (successEntities.size() > 0) {
            triggerCode = EventTrackCode.UPGRADE_SUCCESS_CODE;
        } else {
            Logger.log("RebootTask", "No trigger upgrade");
        }


        // A code still at 0 means both lists are empty, so no event is triggered.
        if (triggerCode <= 0) {
            return;
        }

        ReportManager.getInstance().triggerEvent(triggerCode);
    }
}
