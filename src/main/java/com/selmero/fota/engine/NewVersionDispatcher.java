/*
 * Decides what to do when a version check returns results, based on the OTA status and the main
 * entity's policy. Unless install is forced, it does nothing while any app screen is showing.
 * Otherwise the first matching status wins. An upgrade failure triggers a new check. A new
 * version, or a failed or cancelled download, leads to a forced download or a notification. A
 * finished download leads to a forced install or a prompt, and a pending reboot to a forced reboot
 * or a success notice.
 */
package com.selmero.fota.engine;

import com.selmero.log.Logger;
import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.gloable.App;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fota.utils.NotifyUtils;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.utils.NetUtils;
import com.selmero.iot_libs.utils.SPFTool;

import java.util.List;

/**
 * Version request response,notice to client
 */
public class NewVersionDispatcher {

    public static void dispatch(List<VersionInfo> list) {

        // The list must hold at least one entry; an empty list throws IndexOutOfBoundsException on
        // this log line.
        Logger.debug(NewVersionDispatcher.class.getSimpleName(), "onReceiverNewVersion() new version:" + list.get(0).versionAlias);
        DataManager manager = ((App) App.appContext).getComponent().getRepository().provide(DataManager.class);
        OtaEntity mainEntity;
        try {
            // If the main entity cannot be read, the result is dropped.
            mainEntity = manager.getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            return;
        }
        final OtaStatusMgr statusMgr = OtaStatusMgr.getInstance();

        PolicyManager policyManager = mainEntity.getPolicyManager();
        if (!policyManager.isForceInstall() && ActivityStack.isAnyShowing()) {
            Logger.info(NewVersionDispatcher.class.getSimpleName(), "FOTA App is displayed in the foreground, will ignore this notify");
            //有界面时 不处理 由程序检测处理
            return;
        }

        // Clears the sp_is_local_update preference before any branch runs.
        SPFTool.putBoolean("sp_is_local_update", false);

        if (statusMgr.isUpgradeFail()) {
            Logger.info(NewVersionDispatcher.class.getSimpleName(), "upgrade failed will check version");
            OtaService.startAction("action_com_selmero_check_version_task", TRIGGER.CHECK.CHECK_CLIENT.name());
        } else if (((statusMgr.isCheckNewVersion() || statusMgr.isDownloadFailed())
                || statusMgr.isDownloadCancelled())) {
            if (policyManager.isDownloadForce()) {
                boolean isAutoDownload = true;
                // As in NetworkChangeDispatcher, a Wi-Fi-only policy blocks the forced download
                // unless the network reads "WIFI"; no notification is shown in that case.
                if (policyManager.isRequestWifi() && !"WIFI".equals(NetUtils.getNetworkState(App.appContext))) {
                    isAutoDownload = false;
                }
                if (isAutoDownload) {
                    Logger.info(NewVersionDispatcher.class.getSimpleName(), "onReceiverNewVersion() is Download Force and not request wifi");
                    OtaService.startAction("action_com_selmero_download_task", TRIGGER.DOWNLOAD.DOWNLOAD_AUTO.name());
                } else {
                    Logger.info(NewVersionDispatcher.class.getSimpleName(), "Download force condition not satisfied");
                }
            } else {
                Logger.info(NewVersionDispatcher.class.getSimpleName(), "onReceiverNewVersion() will notice new version");

                NotifyUtils.showNotifyTips();
            }
        } else if (statusMgr.isDownloadFinished()) {
            // A forced install starts the install action with the UPGRADE_FORCE trigger; otherwise
            // showUpdatePrompt(false) asks the user.
            if (policyManager.isForceInstall()) {
                Logger.info(NewVersionDispatcher.class.getSimpleName(), "onReceiverNewVersion() is Install Force");
                OtaService.startAction("action_com_selmero_install_task", TRIGGER.UPGRADE.UPGRADE_FORCE.name());
            } else {
                Logger.info(NewVersionDispatcher.class.getSimpleName(), "onReceiverNewVersion() will notice install");
                NotifyUtils.showUpdatePrompt(false);
            }
        } else if (statusMgr.isNeedReboot()) {
            // A status that matches none of these branches leads to no action.
            if (policyManager.isForceInstall()) {
                Logger.info(NewVersionDispatcher.class.getSimpleName(), "Install force, will reboot");
                // A forced install reboots the device directly to finish the pending update.
                OtaDeviceUtils.rebootDevice();
            } else {
                NotifyUtils.showSelmeRoSuccess();
                Logger.info(NewVersionDispatcher.class.getSimpleName(), "Reboot condition not satisfied");
            }
        }
    }

}
