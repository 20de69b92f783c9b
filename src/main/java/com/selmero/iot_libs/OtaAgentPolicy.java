/*
 * Static entry point of the OTA library. init() accepts only an Application context, stores it in
 * sCx, initialises SPFTool and returns a Builder that collects parameters and OtaConfig projects.
 * Builder.commit() applies the parameters to the FotaParamController singleton and initialises the
 * download library and MQTT. It then builds and registers one OtaEntity per config with
 * DataManager, restores and corrects saved state, and enqueues InitTimelessTask for the rest of
 * startup. The remaining static methods return task objects or singletons for checking,
 * downloading and updating.
 */
package com.selmero.iot_libs;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadLibManager;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.EventTrackDetailsCode;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.CustomOtaConfig;
import com.selmero.iot_libs.data.local.DefaultMainOtaConfig;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.data.local.SotaConfig;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.state.MqttStatusObserver;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyConfig;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.security.FotaUncaughtExceptionHandler;
import com.selmero.iot_libs.engine.security.SecurityGuard;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.interact.callback.INewVersionListener;
import com.selmero.iot_libs.interact.task.CheckVersionTask;
import com.selmero.iot_libs.interact.task.DownloadTask;
import com.selmero.iot_libs.interact.task.UpdateTask;
import com.selmero.iot_libs.utils.FileUtil;
import com.selmero.iot_libs.utils.SPFTool;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 1 提供配置业务层参数入口
 * 2 提供访问服务器的接口.
 */
public class OtaAgentPolicy {

    /**
     * Application context saved by init(); commit() and InitTimelessTask both read it, so init()
     * has to be called first.
     */
    public static Context sCx;

    /**
     * 版本检测.<br/>
     *
     * @return CheckVersionTask
     */
    public static CheckVersionTask checkVersion() {
        // Builds a new check task on every call, whereas download() and update() return their
        // getInstance() results.
        return new CheckVersionTask();
    }

    /**
     * 下载任务.<br/>
     *
     * @return DownloadTask
     */
    public static DownloadTask download() {
        return DownloadTask.getInstance();
    }

    /**
     * 升级任务.<br/>
     *
     * @return UpdateTask
     */
    public static UpdateTask update() {
        return UpdateTask.getInstance();
    }

    /**
     * 获取OTA的数据管理类
     */
    public static DataManager getOtaEntityController() {
        return DataManager.getInstance();
    }

    /**
     * 获取指定产品的PolicyManager
     */
    public static PolicyManager getPolicy(String productId) {
        // commit() creates one PolicyManager per entity through PolicyCreator, using an empty id
        // for products configured without productId and product_secret.
        return DataManager.getInstance().getPolicy(productId);
    }

    /**
     * 设置检测到新的版本后回调接口类
     */
    public static void setNewVersionListener(INewVersionListener newVersionListener) {
        // Plain field assignment on the controller singleton: the last listener set replaces any
        // earlier one, with or without a committed Builder.
        FotaParamController.getInstance().newVersionListener = newVersionListener;
    }

    /**
     * 初始化
     * <p>
     * 注意：传入应用级别的Context
     *
     * @param context 应用级别的Context
     * @return Builder，方便链式调用
     */
    public static Builder init(Context context) {
        // Any context that is not an Application object, such as an Activity, throws here; a
        // static field holding an Activity would outlive that Activity.
        if (!(context instanceof Application)) {
            throw new RuntimeException("context should be ApplicationContext");
        }
        sCx = context;
        Builder builder = new Builder(sCx);
        // SPFTool is initialised before commit() and InitTimelessTask read saved values such as
        // sp_mqtt_policy through it.
        SPFTool.init(sCx);
        return builder;
    }

    public static FotaParamController getParamsController() {
        return FotaParamController.getInstance();
    }

    /**
     * Collects settings into a FotaParams object and a list of OtaConfig entries. None of it
     * reaches the library until commit(), except setUncaughtExceptionHandler, which writes to the
     * controller singleton at once.
     */
    public static class Builder {
        /**
         * InitTimelessTask nulls params and otaConfigs once it has run, so the builder must not be
         * used after commit().
         */
        FotaParamController.FotaParams params;
        List<OtaConfig> otaConfigs;
        /**
         * Read by NetworkBindCallback, which skips binding while this is null.
         */
        ConnectivityManager connectivityManager;

        @RequiresApi(api = Build.VERSION_CODES.M)
        private final ConnectivityManager.NetworkCallback networkCallback = new NetworkBindCallback(this);

        public Builder(Context context) {
            otaConfigs = new ArrayList<>();
            // Built from the Application context passed to init(); its values reach
            // FotaParamController only through params.apply() in commit().
            params = new FotaParamController.FotaParams(context);
        }

        public Builder setTracePath(String path) {
            params.setTracePath(path);
            return this;
        }

        /**
         * @param isShowTrace true:打印debug日志; false:不打印debug日志
         */
        public Builder showTrace(boolean isShowTrace) {
            params.setShowTrace(isShowTrace);
            return this;
        }

        public Builder isReportLog(boolean isReportLog) {
            params.setReportLog(isReportLog);
            return this;
        }

        public Builder setMid(String mid) {
            // trim() throws NullPointerException on a null mid; otherwise surrounding whitespace
            // is dropped, so " abc " is stored as "abc".
            mid = mid.trim();
            params.setMid(mid);
            return this;
        }

        public Builder setVerifyCode(String code) {
            params.setVerifyCode(code);
            return this;
        }

        /**
         * 设置主项目信息
         */
        public Builder setMainProjectConfig(OtaConfig config) throws FotaException {
            // No validity or duplicate check here: calling this twice adds two main configs, and
            // commit() turns both into main entities.
            config.setMainConfig(true);
            otaConfigs.add(config);
            return this;
        }

        /**
         * 可多次设置多项目信息
         */
        public Builder addSecondaryProjectConfig(OtaConfig config) throws FotaException {
            // Secondary configs must pass isValid() (error 212) and must not already be in the
            // list by equals() (error 211). The main flag is then cleared, so a config added here
            // never counts as main.
            if (!config.getOtaConfig().isValid()) {
                throw new FotaException(212);
            }
            if (otaConfigs.contains(config)) {
                throw new FotaException(211);
            }
            config.setMainConfig(false);
            otaConfigs.add(config);
            return this;
        }

        /**
         * 保持与服务器的长连接
         */
        public Builder setKeepConnect(boolean keep) {
            params.setKeepConnect(keep);
            return this;
        }

        /**
         * Set retry times per send failed
         */
        public Builder setHttpRetryTimes(int retryTimes) {
            params.setHttpRetryTimes(retryTimes);
            return this;
        }

        /**
         * Set redirect times
         */
        public Builder setHttpRedirectTimes(int redirectTimes) {
            params.setHttpRedirectTimes(redirectTimes);
            return this;
        }

        /**
         * set time of readTime(ms)
         */
        public Builder setHttpReadTimeout(int readTimeout) {
            params.setHttpReadTimeout(readTimeout);
            return this;
        }

        /**
         * set  service connect  time(ms)
         */
        public Builder setHttpConnectTimeout(int connectTimeout) {
            params.setHttpConnectTimeout(connectTimeout);
            return this;
        }

        /**
         * set  service download connect  time(ms)
         */
        public Builder setDownloadConnectTimeout(int connectTimeout) {
            params.setDownloadConnectTimeout(connectTimeout);
            return this;
        }

        /**
         * set download time of readTime(ms)
         */
        public Builder setDownloadReadTimeout(int readTimeout) {
            params.setDownloadReadTimeout(readTimeout);
            return this;
        }

        public Builder setDownloadRetryTime(int downloadRetryTime) {
            params.setDownloadRetryTime(downloadRetryTime);
            return this;
        }


        /**
         * set a  crash listener
         */
        public Builder setUncaughtExceptionHandler(FotaUncaughtExceptionHandler crashListener){
            // Goes straight to the controller singleton instead of params, so it takes effect
            // without commit().
            FotaParamController.getInstance()
                    .setUncaughtExceptionHandler(crashListener);
            return this;
        }


        /**
         * 取消默认的定时唤醒
         */
        public Builder setCancelDefaultClientTrigger() {
            params.setCancelDefaultClientTrigger();
            return this;
        }

        /**
         * 设置默认的定时唤醒周期 单位ms，范围为60分钟至10140分钟
         */
        public Builder setClientDefaultTriggerCycle(int cycle) {
            // Bounds are in milliseconds: 60 minutes is 3,600,000 and 10140 minutes is
            // 608,400,000, both within int range. For example, 7,200,000 (two hours) passes and
            // 1,800,000 (thirty minutes) throws.
            if (cycle < TimeUnit.MINUTES.toMillis(60)
                    || cycle > TimeUnit.MINUTES.toMillis(10140)) {
                throw new InvalidParameterException("trigger cycle is illegal");
            }
            params.setClientDefaultTriggerCycle(cycle);
            return this;
        }

        public Builder setCancelDefaultOtaStatusMgr() {
            params.setCancelUseDefaultClientStatusMechanism();
            return this;
        }

        /**
         * 设置sota升级配置信息
         */
        public Builder setSotaConfig(SotaConfig sotaConfig) {
            params.setSotaConfig(sotaConfig);
            return this;
        }

        /**
         * 提交配置信息至OTA库
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void commit() throws FotaException {
            // Steps run in this order: checks, parameter apply, download library and MQTT setup,
            // entity creation, local restore, then the deferred task, which still reads
            // builder.params.
            SecurityGuard.check(sCx);
            SDKConfig.init();

            params.apply(OtaAgentPolicy.getParamsController());
            Logger.info("OtaAgentPolicy", "%s%s%s",
                    "--------------------------",
                    "init info",
                    "--------------------------");
            //初始化下载库
            DownloadLibManager.getInstance().init(sCx);
            //初始化mqtt
            MqttAgentPolicy.initMqtt();
            // Looks for any config marked main; if there is none, DefaultMainOtaConfig.gen() is
            // appended as the default main project before entities are built.
            boolean mainFlag = false;
            for (OtaConfig item : otaConfigs) {
                if (item.isMainConfig()) {
                    mainFlag = true;
                    break;
                }
            }
            //未设置主项目时使用默认主项目配置
            if (!mainFlag) {
                otaConfigs.add(DefaultMainOtaConfig.gen());
            }

            for (OtaConfig cfg : otaConfigs) {
                CustomOtaConfig customConfig = cfg.getOtaConfig();
                OtaEntity entity;
                entity = new OtaEntity();
                //设置路径
                if (!(!TextUtils.isEmpty(customConfig.downloadFilePath) && new File(customConfig.downloadFilePath).getParentFile() != null
                        && FileUtil.createOrExistsDir(new File(customConfig.downloadFilePath).getParentFile().getAbsolutePath()))) {
                    // Reached when downloadFilePath is empty, has no parent directory (a bare name
                    // like "a.zip"), or its parent cannot be created. commit() stops with error
                    // 208 and later configs are not processed, though entities built earlier stay
                    // registered in DataManager.
                    Logger.error("OtaAgentPolicy", "set download file path failed");
                    throw new FotaException(208, new Throwable(customConfig.downloadFilePath + " is invalid"));
                }

                entity.setFilePath(customConfig.downloadFilePath);
                entity.setMainProduct(cfg.isMainConfig());

                //用户设置了升级引擎时使用
                if (cfg.getUpdateEngine() != null) {
                    entity.updateInter = cfg.getUpdateEngine();
                }
                // Without a configured update engine, updateInter stays null and the version
                // handed to DeviceInfo is the empty string.
                String currentVersion = "";
                if (entity.updateInter != null) {
                    currentVersion = entity.updateInter.getVersion();
                }
                // Each entity gets its own DeviceInfo, ProductInfo, RegisterInfo and VersionInfo
                // objects, so projects never share them.
                DeviceInfo localInfo = new DeviceInfo();
                localInfo.initInfo(currentVersion, customConfig.oem, customConfig.models, customConfig.platform, customConfig.deviceType);
                ProductInfo productInfo = new ProductInfo();
                PolicyManager manager;
                RegisterInfo registerInfo = new RegisterInfo();
                //各自项目都有自己的版本信息
                VersionInfo versionInfo = new VersionInfo();
                //设置了productId和product_secret时使用
                if (!TextUtils.isEmpty(customConfig.productId)
                        && !TextUtils.isEmpty(customConfig.product_secret)) {
                    // Only when both productId and product_secret are non-empty are ProductInfo
                    // filled and RegisterInfo restored by productId. Otherwise the manager is
                    // created under an empty id and ProductInfo stays uninitialised for
                    // setInfoFromLocal() to handle.
                    productInfo.init(customConfig.productId, customConfig.product_secret);
                    registerInfo.restore(customConfig.productId);
                    manager = PolicyManager.PolicyCreator(customConfig.productId).bindConfig(new PolicyConfig());
                } else {
                    manager = PolicyManager.PolicyCreator("").bindConfig(new PolicyConfig());
                }

                entity.setDeviceInfo(localInfo);
                entity.setProductInfo(productInfo);
                entity.setRegisterInfo(registerInfo);
                entity.setVersionInfo(versionInfo);
                entity.setPolicyManager(manager);
                //放入Map
                DataManager.getInstance().addOtaEntity(entity);
            }
            //从本地获取赋值,提前库里查询
            setInfoFromLocal();

            // Enqueued only after every entity is registered and local state is restored; the task
            // later clears this builder's configs and params.
            Dispatcher.getDispatcher().enqueue(new InitTimelessTask(this, "init timeless task"));

            //监听主产品信息的变化
            MqttStatusObserver mqttStatusObserver = MqttStatusObserver.getInstance();
            OtaEntity mainEntity;
            try {
                // If getMainEntity throws, the error is only printed and commit() returns
                // normally, with MqttStatusObserver attached to no product info.
                mainEntity = getOtaEntityController().getMainEntity();
                mainEntity.getProductInfo().addPropertyChangeListener(mqttStatusObserver);
            } catch (FotaException e) {
                e.printStackTrace();
            }

        }


        /**
         * 从本地存储恢复各产品的信息，并校正OTA状态
         */
        private static void setInfoFromLocal() {

            // Each registered entity ends up in one of three paths: credentials still invalid,
            // device key changed, or full restore of version, download, SN and MQTT state from
            // ParamsDBManager. The global OTA status is corrected once after the loop.
            List<OtaEntity> list = getOtaEntityController().getOtaEntities();
            for (OtaEntity otaEntity : list) {
                ProductInfo info = otaEntity.getProductInfo();
                if (!info.isProductValid()) {
                    if (otaEntity.isMainProduct()) {
                        //主产品信息无效时，使用本地保存的productId和product_secret
                        String localProductId = DataManager.getInstance().getProductIdFromSP();
                        String localProduct_secret = DataManager.getInstance().getProductSecretFromSP();
                        if (!TextUtils.isEmpty(localProductId) && !TextUtils.isEmpty(localProduct_secret)) {
                            info.productId = localProductId;
                            info.productSecret = localProduct_secret;
                            DataManager.getInstance().relevantMainProductId(localProductId);
                        }
                    }
                }

                // Still invalid after the fallback: under the default status mechanism a non-idle
                // OTA status is forced to IDLE with a fresh save time, and the entity is skipped.
                if (!info.isProductValid()) {
                    Logger.error("Builder", "setInfoFromLocal() productInfo is invalid");
                    if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {

                        OtaStatusMgr mgr = OtaStatusMgr.getInstance();
                        if (!mgr.isIdle()) {
                            Logger.info("Builder", "cause product info invalid, ota status will reset ");
                            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                            OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis());
                        }
                    }

                    continue;
                }

                String saveDeviceKey = ParamsDBManager.getInstance().getDeviceKey(info.productId);
                //如果相同 则认为产品ID有效
                String currentDK = otaEntity.getDeviceInfo().getDeviceKey();
                // For example, on a first run the saved key is empty and the current one is not:
                // the key is stored, nothing is reset, the status goes to IDLE and restoring is
                // skipped. TextUtils.equals treats two nulls as equal, so they count as a match.
                if (!TextUtils.equals(saveDeviceKey, currentDK)) {
                    Logger.warn("Builder", String.format("setInfoFromLocal() DeviceKey has changed,lastDeviceKey:%s,currentDeviceKey:%s", saveDeviceKey, currentDK));
                    ParamsDBManager.getInstance().saveDeviceKey(info.productId, currentDK);
                    //清除上一次的信息
                    if (!TextUtils.isEmpty(saveDeviceKey)) {
                        otaEntity.getRegisterInfo().reset();
                        otaEntity.getProductInfo().reset();
                    }
                    if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                        OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis());
                    }
                    // Skips restoring version, download, SN and MQTT state for this entity, since
                    // that data was saved under a different device key.
                    continue;
                }

                //1.version
                VersionInfo versionInfo = ParamsDBManager.getInstance().getVersionInfo(otaEntity.getProductInfo().productId);
                // Replaces the empty VersionInfo built in commit(). If the engine now reports a
                // version different from oldVersionName, the status goes to IDLE without updating
                // the save time.
                if (versionInfo != null) {
                    otaEntity.setVersionInfo(versionInfo);
                    if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                        //当前版本与保存的旧版本不同时，状态重置
                        if (otaEntity.updateInter != null && !TextUtils.equals(otaEntity.updateInter.getVersion(), versionInfo.oldVersionName)){
                            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                        }
                    }
                }



                //2.set cache
                DataManager.getInstance().setDownloadPathFromPolicy(otaEntity);
                //5.setDownload status ,保存的状态1转换为3
                int downloadStatus = ParamsDBManager.getInstance().getDownloadStatus(otaEntity.getProductInfo().productId);
                // Any other stored value, including 0, is passed through unchanged.
                if (downloadStatus == 1) {
                    downloadStatus = 3;
                }
                otaEntity.setDownloadStatus(downloadStatus);

                //7.setSn verification
                int snStatus = ParamsDBManager.getInstance().getSnVerify(otaEntity.getProductInfo().productId);
                otaEntity.getProductInfo().snVerify = snStatus;

                //8.eng mqtt report status
                int mqttStatus = ParamsDBManager.getInstance().getMqttStatus(otaEntity.getProductInfo().productId);
                otaEntity.getProductInfo().setMqttStatus(mqttStatus);
            }

            //使用默认状态机制作特殊处理
            if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                OtaStatusMgr mgr = OtaStatusMgr.getInstance();
                // Status saved 72 or more hours ago is reset to IDLE with a fresh time, unless a
                // reboot is pending; both paths return without reporting. For example, a save 73
                // hours ago resets, and one 71 hours ago goes on to the checks below.
                long time = mgr.getOtaStatusSaveTime();
                //状态保存超过72小时则重置
                if (System.currentTimeMillis() - time >= TimeUnit.HOURS.toMillis(72)) {
                    Logger.warn("OtaAgentPolicy", "Status has expired and will be reset");
                    if (mgr.isNeedReboot()) {
                        Logger.info("OtaAgentPolicy", "Though status has expired, but status is NEED_REBOOT, needn't reset");
                        return;
                    }
                    Logger.warn("OtaAgentPolicy", "Status has expired and will be reset");
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                    OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis());
                    return;
                }

                int detailsCode = 0;
                int eventCode = 0;
                // Leftover in-progress states from before this start are converted: DOWNLOADING
                // becomes DOWNLOAD_FAILED, while CHECKING and UPGRADING become IDLE. Only the
                // first two carry event and detail codes, and none of these branches updates the
                // save time.
                if (mgr.getCurStatus() == OtaStatus.DOWNLOADING) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FAILED);
                    detailsCode = EventTrackDetailsCode.DOWNLOAD_FAILED_STATUS_ERROR_DETAILS_CODE;
                    eventCode = EventTrackCode.DOWNLOAD_FAILED_CODE;

                } else if (mgr.getCurStatus() == OtaStatus.CHECKING) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                    detailsCode = EventTrackDetailsCode.CHECK_OTA_STATUS_EXCEPTION_DETAILS_CODE;
                    eventCode = EventTrackCode.CHECK_FAILED_CODE;
                } else if (mgr.getCurStatus() == OtaStatus.UPGRADING) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
                }
                // Reached with both codes 0 whenever the status was not DOWNLOADING or
                // CHECKING.
                ReportManager.getInstance().report(eventCode, detailsCode);
            }
        }
    }

}
