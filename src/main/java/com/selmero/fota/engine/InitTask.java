/*
 * Initializes logging and the OTA engine, then tunes the main entity's policy and records success
 * in a shared-preferences flag. SPFTool must be set up through initPreferences first, which also
 * clears the flag. execute sets the flag only after every step succeeds, and
 * BootCompletedDispatcher waits on it. The engine is committed either with its own build
 * configuration or, when DeviceUtil reports that invalid, with a main project configuration drawn
 * from CustomConfig that installs packages through UpdatePackageWriter.
 */
package com.selmero.fota.engine;

import android.content.Context;
import android.util.Log;

import com.selmero.log.Logger;
import com.selmero.fota.data.local.CustomConfig;
import com.selmero.fota.data.local.UpdatePathStore;
import com.selmero.fota.engine.policyParse.PolicyDLWifi;
import com.selmero.fota.engine.policyParse.PolicyForceDownload;
import com.selmero.fota.engine.policyParse.PolicyInstallForce;
import com.selmero.fota.gloable.App;
import com.selmero.fota.utils.DeviceUtil;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.OtaConstants;
import com.selmero.iot_libs.data.local.CustomOtaConfig;
import com.selmero.iot_libs.data.local.OtaConfig;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.utils.SPFTool;

/**
 * {@link InitTask#execute()}  - All objects that need to be initialized
 */
public class InitTask extends NamedRunnable {

    /**
     * Only its application context is used.
     */
    Context context;

    public InitTask(Context context) {
        super("FotaInitTask");
        this.context = context;
    }

    @Override
    protected void execute() {
        //Initialize the log
        initLogger();

        //Initialize the core engine
        OtaAgentPolicy.Builder builder = OtaAgentPolicy
                .init(context.getApplicationContext())
                .isReportLog(true)
                .setClientDefaultTriggerCycle(CustomConfig.getInstance().triggerCycle);
        // Everything from setMid on sits in the try, so a FotaException at any step skips the
        // rest, including markInitCompleted.
        String mid = CustomConfig.getInstance().getMid();
        try {
            builder.setMid(mid);

            if (DeviceUtil.isBuildConfigValid()) {
                builder.commit();
            } else {
                // The hand-built configuration takes device identity and product credentials from
                // CustomConfig, the download path from UpdatePathStore, and UpdatePackageWriter as
                // the install engine.
                builder.setMainProjectConfig(new OtaConfig()
                        .setOtaConfig(new CustomOtaConfig()
                                .setOem(CustomConfig.getInstance().oem)
                                .setModels(CustomConfig.getInstance().models)
                                .setDeviceType(CustomConfig.getInstance().deviceType)
                                .setPlatform(CustomConfig.getInstance().platform)
                                .setProductId(CustomConfig.getInstance().productId)
                                .setProductSecret(CustomConfig.getInstance().productSecret)
                                .setDownloadFilePath(UpdatePathStore.getInstance().getDownloadFilePath())
                        )
                        .setUpdateEngine(new UpdatePackageWriter()))
                        .commit();
            }
            Logger.info("FotaInitTask", "Apk compile time: 2025.05.26T14:23");
            // Resets the copy-file preference to false on each initialization.
            SPFTool.putBoolean("sp_is_copy_file", false);

            // The context's application must be App; its repository returns
            // DataManager.getInstance().
            DataManager manager = ((App) context.getApplicationContext()).getComponent().getRepository().provide(DataManager.class);
            PolicyManager policyManager = manager.getMainEntity().getPolicyManager();
            // Sets the minimum battery level from CustomConfig and replaces the engine's parsing
            // of the forced-download, Wi-Fi-only-download and forced-install policies with this
            // app's parsers.
            policyManager.getPolicyConfig()
                    //最低电量百分比
                    .request_battery(CustomConfig.getInstance().minBattery)
                    //重写解析策略
                    .parsePolicyYourself(OtaConstants.PolicyType.TYPE_DOWNLOAD_FORCE, new PolicyForceDownload())
                    .parsePolicyYourself(OtaConstants.PolicyType.TYPE_DOWNLOAD_REQUEST_WIFI, new PolicyDLWifi())
                    .parsePolicyYourself(OtaConstants.PolicyType.TYPE_INSTALL_FORCE, new PolicyInstallForce());
            //初始化完成
            markInitCompleted();
        } catch (FotaException e) {
            // On failure the init flag stays false, so the wait in BootCompletedDispatcher ends
            // without completion.
            Logger.error("FotaInitTask", "init fail ", e);
        }
    }

    private void initLogger() {
        Logger.setLevel(Log.DEBUG);
        Logger.setLogFilePath(OtaDeviceUtils.getLogFilePath(context));
        Logger.setFileLogEnabled(true);
    }

    /**
     * Must run before execute and before any other SPFTool use; clearing the flag here keeps a
     * completed value from carrying over into a new run.
     */
    public static void initPreferences(Context appContext) {
        SPFTool.init(appContext);
        SPFTool.putBoolean("sp_fota_init_completed", false);
    }

    public static void markInitCompleted() {
        SPFTool.putBoolean("sp_fota_init_completed", true);
    }

    public static boolean isInitCompleted() {
        return SPFTool.getBoolean("sp_fota_init_completed", false);
    }

}
