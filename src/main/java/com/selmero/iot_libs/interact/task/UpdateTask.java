/*
 * Serves as the entry point for installing upgrades and launching system updates. install and
 * updateWithCustomAgent save an upgrade-start event through ReportManager before delegating to
 * UpgradeInstaller, while installByLocal delegates without one. selmero and localSelmero store the
 * callback in SelmeroService and then start that service with the update path and a localUpdate
 * flag. Both use the context in OtaAgentPolicy.sCx, which must be set before they are called.
 * setUpdateResult and setAllUpdateFinish forward results and the idle reset to UpgradeInstaller's
 * static methods.
 */
package com.selmero.iot_libs.interact.task;

import android.content.Intent;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.install.UpgradeInstaller;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.interact.callback.IUpdateAgent;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.interact.callback.UpdateInter;
import com.selmero.iot_libs.service.SelmeroService;

import java.util.List;

/**
 * 单例,升级功能对外提供类
 */
public class UpdateTask {
    private static UpdateTask mInstance;
    private static final String TAG = "UpdateTask";

    /**
     * Same double-checked lazy creation as DownloadTask.getInstance.
     */
    public static UpdateTask getInstance() {
        if (mInstance == null) {
            synchronized (UpdateTask.class) {
                if (mInstance == null) {
                    mInstance = new UpdateTask();
                }
            }
        }
        return mInstance;
    }

    public void install(String productName, InstallListener listener) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "install start", "--------------------------");
        //统计部分
        saveUpgradeStartEvent();

        // The start event is saved before the installer runs, so it is recorded whatever
        // specificUpdate then does.
        UpgradeInstaller.getInstance().specificUpdate(productName, listener);
    }


    /**
     * 系统自动升级
     */
    public void selmero(String path, UpdateInter.Callback callback) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "selmero start", "--------------------------");
        // The callback is stored before startService so it is already set when the service is
        // launched.
        SelmeroService.setCallback(callback);
        //启动服务
        Intent intent = new Intent(OtaAgentPolicy.sCx, SelmeroService.class);
        // Its callers pass the package path here, so updatePath carries a file path as for local
        // updates; localUpdate tells them apart.
        intent.putExtra("updatePath", path);
        intent.putExtra("localUpdate", false);
        // No upgrade-start event is saved on this path, unlike install.
        OtaAgentPolicy.sCx.startService(intent);
    }

    public void localSelmero(String path, UpdateInter.Callback callback) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "local selmero start", "--------------------------");
        SelmeroService.setCallback(callback);
        //启动服务
        Intent intent = new Intent(OtaAgentPolicy.sCx, SelmeroService.class);
        // Differs from selmero only in the localUpdate value.
        intent.putExtra("localUpdate", true);
        intent.putExtra("updatePath", path);
        OtaAgentPolicy.sCx.startService(intent);
    }

    public void installByLocal(String productName, String filePath, InstallListener installListener) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "installByLocal start", "--------------------------");
        // Unlike install, no upgrade-start event is saved before this local install.
        UpgradeInstaller.getInstance().specificUpdateLocal(productName, filePath, installListener);
    }

    public void updateWithCustomAgent(List<String> productNames, IUpdateAgent updateAgent, IRebootUpgradeCallBack rebootUpgradeCallBack) {
        Logger.log(TAG, "%s%s%s", "--------------------------", "updateWithCustomAgent start", "--------------------------");

        //统计部分
        saveUpgradeStartEvent();

        UpgradeInstaller.getInstance().updateWithCustomAgent(productNames, updateAgent, rebootUpgradeCallBack);
    }

    /**
     * 设置指定产品的升级结果
     *
     * @param productName 产品package名称
     * @param result      升级结果,true\false
     */
    public void setUpdateResult(String productName, boolean result) {
        UpgradeInstaller.getInstance();
        // The getInstance call above has its result discarded; the outcome goes through the static
        // notifyInstallResult.
        UpgradeInstaller.notifyInstallResult(productName, result);
    }

    /**
     * 设置所有的更新完成了
     */
    public void setAllUpdateFinish() {
        UpgradeInstaller.getInstance();
        // Called once the caller has finished all updates, to return the installer's status to
        // idle.
        UpgradeInstaller.resetStatusToIdle();
    }

    //上报升级开始事件
    private void saveUpgradeStartEvent() {
        // Upgrade-start events use the single-argument saveEvent, with no detail code, unlike the
        // download events.
        ReportManager.getInstance().saveEvent(EventTrackCode.UPGRADE_START_CODE);
    }
}
