/*
 * Runs OTA tasks (version check, download, install from server or local file, and notification
 * refresh) as queued intents, each handled on the IntentService worker. startAction and OtaBinder
 * build the intents, and OtaBinder also stores caller listeners in static fields. The handlers
 * then forward library results to those listeners and to notifications. Tasks can chain: a
 * CHECK_CLIENT check that succeeds queues a download. A forced download that succeeds can queue a
 * forced install after 10 seconds, and that install may reboot the device. The injected policy
 * manager and main entity are filled in onCreate, fetched again in onHandleIntent when missing,
 * and cleared in onDestroy.
 */
package com.selmero.fota.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UpdateEngine;
import android.support.annotation.Nullable;

import com.selmero.log.Logger;
import com.selmero.fota.b.callback.DownloadCallback;
import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.data.local.Counters;
import com.selmero.fota.gloable.App;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fota.utils.NotifyUtils;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.fotainject.FotaInject;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IDownSimpleListener;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.utils.NetUtils;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.sdk_annotation.Inject;

import java.util.List;
import java.util.Map;

/**
 * update and notification
 */
public class OtaService extends IntentService {

    /**
     * Static so OtaBinder calls and later intent runs share the same listeners; each task's
     * callbacks use whichever listener is set when they fire, and skip a null one.
     */
    static DownloadCallback downloadCallback;
    /**
     * Set only by OtaBinder.checkVersion; unlike the other two listeners it has no clear method.
     */
    static ICheckVersionCallback checkVersionCallback;
    static IRebootUpgradeCallBack rebootUpgradeCallback;

    /**
     * Filled during onCreate injection; onHandleIntent and several success callbacks fetch it
     * again from the main entity's product id while it is still null.
     */
    @Inject
    PolicyManager policyManager;
    /**
     * Its product id selects what both install handlers install.
     */
    @Inject
    OtaEntity otaEntity;

    /**
     * Set by the download and install handlers from the intent's trigger extra and read later by
     * their asynchronous callbacks and by updateNotification, so a newer task replaces the values
     * an earlier task's callbacks will read.
     */
    private boolean isUiTrigger;
    private boolean isForceTrigger;
    /**
     * Handle from FotaInjector.inject in onCreate; onDestroy uses it to clear the injected fields.
     */
    private FotaInject fotaInjector;
    /**
     * One binder per service instance, returned to every bound client.
     */
    OtaBinder binder = new OtaBinder();

    public OtaService() {
        super("OtaService");
    }

    /**
     * Only logs; the superclass queues the intent so onHandleIntent processes tasks one at a time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("OtaService", "onStartCommand() ");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resets status, checks connectivity and clears the notification before enqueuing the check;
     * only a CHECK_CLIENT extra lets a successful check go on to start a download.
     */
    private void handleCheckVersionTask(Intent intent) {

        final OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();
        Logger.log("OtaService", "checkVersionTask start");

        //1.set the status to idle unless the download was cancelled or failed
        if (!otaStatusMgr.isDownloadCancelled() && !otaStatusMgr.isDownloadFailed()) {
            Logger.log("OtaService", "restoreStatus() checkVersion");
            restoreIdleStatus();
        }

        final String extra = intent.getStringExtra("extra_com_selmero_param");
        //2.determine if the network can be used
        if (!NetUtils.isNetWorkAvailable()) {
            Logger.log("OtaService", "checkVersionTask:网络不通");
            return;
        }
        final boolean isClientCheck = TRIGGER.CHECK.CHECK_CLIENT.name().equals(extra);

        //3.cancel notification
        NotifyUtils.cancelNotification();
        //4.start the version check
        OtaAgentPolicy.checkVersion().enqueue(new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> versionInfo) {
                // Cleared before any listener runs, on every successful server check.
                SPFTool.putBoolean("sp_is_local_update", false);

                if (checkVersionCallback != null) {
                    checkVersionCallback.onCheckSuccess(versionInfo);
                }

                //force download task
                if (policyManager == null) {
                    Logger.log("OtaService", "onCheckSuccess() policy  manager is invalid");
                    try {
                        policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
                    } catch (FotaException e) {
                        e.printStackTrace();
                        Logger.log("OtaService", "onCheckSuccess() Exception: ", e);
                    }
                }

                // If the policy fetch above failed, policyManager is still null here and the
                // download starts without the forced-download conditions.
                if (isClientCheck) {
                    // With a forced-download policy the task starts only when Wi-Fi is not
                    // required or the network state is "WIFI"; either way the method returns here,
                    // so the start below runs only when the policy is null or not forced.
                    if (policyManager != null && policyManager.isDownloadForce()) {
                        //4-1:is strategy of the force download
                        if (!policyManager.isRequestWifi() || "WIFI".equals(NetUtils.getNetworkState(App.appContext))) {
                            //4-2:network satisfied
                            Logger.log("OtaService", "onReceiverNewVersion() is Download Force and not request wifi");
                            // DOWNLOAD_AUTO makes handleDownloadTask treat the download as forced,
                            // counting it and possibly chaining an install.
                            startAction("action_com_selmero_download_task", TRIGGER.DOWNLOAD.DOWNLOAD_AUTO.name());
                        }
                        Logger.log("OtaService", "Download force condition not satisfied");
                        return;
                    }
                    startAction("action_com_selmero_download_task", TRIGGER.DOWNLOAD.DOWNLOAD_AUTO.name());
                }
            }

            // The failure code only reaches the registered listener; status and notifications stay
            // unchanged.
            @Override
            public void onCheckFail(int code) {
                if (checkVersionCallback != null) {
                    checkVersionCallback.onCheckFail(code);
                }
            }
        });
    }

    /**
     * Puts the shared status manager back to IDLE; handleCheckVersionTask calls it before each
     * check unless the last download was cancelled or failed.
     */
    public void restoreIdleStatus() {
        Logger.log("OtaService", "restoreStatus1 ");
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
    }

    /**
     * Derives both trigger flags from the extra, counts forced downloads, then enqueues the
     * download and reports progress and result to downloadCallback and notifications.
     */
    private void handleDownloadTask(Intent intent) {

        String extra = intent.getStringExtra("extra_com_selmero_param");
        isUiTrigger = TRIGGER.DOWNLOAD.DOWNLOAD_UI.name().equals(extra);
        isForceTrigger = TRIGGER.DOWNLOAD.DOWNLOAD_AUTO.name().equals(extra);
        if (isForceTrigger) {
            // Only DOWNLOAD_AUTO runs add to this count; a download whose fail map is null or
            // empty sets it back to 0.
            OtaDeviceUtils.incrementDownloadFrequency();
        }
        NotifyUtils.cancelNotification();

        OtaAgentPolicy.download().enqueue(new IDownSimpleListener() {

            @Override
            public void on_start() {
                Logger.log(TAG, "on_start ");
                if (downloadCallback != null) {
                    downloadCallback.onStart();
                }
            }

            @Override
            public void onDownloadProgress(String url, long total, long progress, int percent) {
                Logger.log(TAG, "onDownloadProgress: " + percent);
                // Kept in a shared counter so updateNotification can redraw the progress later
                // without a live callback.
                Counters.downloadProgress = percent;

                if (downloadCallback != null) {
                    downloadCallback.onDownloadProgress(percent);
                }

                // An open activity hides the notification; only UI-triggered downloads redraw it,
                // and only while no activity shows.
                if (ActivityStack.isAnyShowing()) {
                    NotifyUtils.cancelNotification();
                }
                if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                    NotifyUtils.showDownloadProgress(percent);
                }
            }

            @Override
            public void onFinished(List<String> successList, Map<String, Integer> failMap) {
                if (ActivityStack.isAnyShowing()) {
                    NotifyUtils.cancelNotification();
                }
                // A null or empty fail map means success; any entry makes the whole download a
                // failure.
                if (failMap == null || (failMap.size() == 0)) {
                    Counters.downloadProgress = 100;

                    if (downloadCallback != null) {
                        downloadCallback.onSuccess();
                    }

                    // Queued on the shared dispatcher rather than run inside the listener.
                    Dispatcher.getDispatcher().enqueue(new NamedRunnable("download time reset") {
                        @Override
                        protected void execute() {
                            OtaDeviceUtils.setDownloadFrequency(0);
                        }
                    });

                    if (policyManager == null) {
                        Logger.log(TAG, "onFinished() policy  manager is invalid");
                        try {
                            policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
                        } catch (FotaException e) {
                            e.printStackTrace();
                            Logger.log(TAG, "onFinished() Exception: ", e);
                        }
                    }
                    //1:确定升级策略
                    if (isForceTrigger) {
                        // After a forced download, install starts when the policy forces install
                        // or the stored silent-update flag is set; the prompt is shown first and
                        // the UPGRADE_FORCE install intent is queued 10000 ms later.
                        if ((policyManager != null && policyManager.isForceInstall()) || SPFTool.getBoolean("sp_ota_silent_update", false)) {
                            Logger.log(TAG, "download finish ,will install force");
                            NotifyUtils.showUpdatePrompt(true);
                            Dispatcher.getDispatcher().enqueue(new NamedRunnable("WILL INSTALL TASK") {
                                @Override
                                protected void execute() {
                                    // The wait happens inside the queued task, so this listener
                                    // returns at once.
                                    SystemClock.sleep(10000);
                                    startAction("action_com_selmero_install_task", TRIGGER.UPGRADE.UPGRADE_FORCE.name());
                                }
                            });
                        } else {
                            Logger.log(TAG, "download finish, isn't foce install");
                            NotifyUtils.showUpdatePrompt(false);
                        }
                    } else if (TRIGGER.DOWNLOAD.DOWNLOAD_UI.name().equals(extra)) {
                        if (!ActivityStack.isAnyShowing()) {
                            NotifyUtils.showUpdatePrompt(false);
                        }
                    }
                } else {
                    // On failure the shared download progress is set to 1.
                    Counters.downloadProgress = 1;

                    if (downloadCallback != null) {
                        // Only one code is reported: the loop keeps the last value in the map's
                        // iteration order, so failures with codes 3 then 7 report 7.
                        int errorCode = 0;
                        for (int status : failMap.values()) {
                            errorCode = status;
                        }
                        downloadCallback.onFailed(errorCode);
                    }
                    if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                        NotifyUtils.showTaskFailed();
                    }
                }
            }

            // Cancellation only reaches the listener; no notification or counter changes here.
            @Override
            public void onCancel() {
                if (downloadCallback != null) {
                    downloadCallback.onCancel();
                }
            }
        });
    }

    /**
     * Installs the main product's package; progress, success and failure go to
     * rebootUpgradeCallback and notifications, and a forced install ends in a reboot when the
     * policy forces install.
     */
    private void handleInstallTask(Intent intent) {
        String extra = intent.getStringExtra("extra_com_selmero_param");
        isUiTrigger = TRIGGER.UPGRADE.UPGRADE_UI.name().equals(extra);
        isForceTrigger = TRIGGER.UPGRADE.UPGRADE_FORCE.name().equals(extra);

        NotifyUtils.cancelNotification();

        // otaEntity comes from injection, or from onHandleIntent's retry when injection failed;
        // it is null only when there is no main product, and then this throws.
        OtaAgentPolicy.update().install(otaEntity.getProductInfo().productId, new InstallListener() {
            @Override
            public void onUpgradeProgress(int status, int percent) {
                Counters.upgradeProgress = percent;
                if (rebootUpgradeCallback != null) {
                    rebootUpgradeCallback.onUpgrading(status, percent);
                }
                if (ActivityStack.isAnyShowing()) {
                    NotifyUtils.cancelNotification();
                }
                // Percent 100 with UPDATED_NEED_REBOOT counts as finished, so this listener's own
                // onUpgradeSuccess runs directly and no progress notification is drawn; any other
                // pair only updates the UI-triggered notification.
                if ((percent == 100) && (status == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT)) {

                    Logger.log("OtaService", "onUpgradeProgress i1==" + percent);
                    Logger.log("OtaService", "onUpgradeProgress i==" + status);

                    onUpgradeSuccess();
                } else {
                    if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                        NotifyUtils.showUpdatingProgress(percent);
                    }
                }
            }

            @Override
            public void onUpgradeSuccess() {
                if (rebootUpgradeCallback != null) {
                    rebootUpgradeCallback.onSuccess();
                }
                if (ActivityStack.isAnyShowing()) {
                    NotifyUtils.cancelNotification();
                }

                if (policyManager == null) {
                    Logger.log("OtaService", "onUpgradeSuccess() policy  manager is invalid");
                    try {
                        policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
                    } catch (FotaException e) {
                        e.printStackTrace();
                        Logger.log("OtaService", "onUpgradeSuccess() Exception: ", e);
                    }
                }

                // A forced install reboots only if the policy forces install; unlike the step
                // after download, the silent-update flag is not read here.
                if (isForceTrigger) {
                    if (policyManager != null && policyManager.isForceInstall()) {
                        Logger.log("OtaService", "Install success, will reboot ");
                        OtaDeviceUtils.rebootDevice();
                    } else {
                        Logger.log("OtaService", "Reboot condition not satisfied");
                    }
                } else if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                    // Shows the success notification from a new thread after a 500 ms pause, so
                    // the listener returns without waiting.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NotifyUtils.showSelmeRoSuccess();
                            super.run();
                        }
                    }.start();
                }
            }

            @Override
            public void onUpgradeFail(int errorCode) {
                // Reset to 0 so a later updateNotification does not show the failed run's
                // percentage.
                Counters.upgradeProgress = 0;

                if (rebootUpgradeCallback != null) {
                    rebootUpgradeCallback.onError(errorCode);
                }

                if (ActivityStack.isAnyShowing()) {
                    NotifyUtils.cancelNotification();
                }

                if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                    NotifyUtils.showValidateFileFail();
                }
            }
        });
    }

    /**
     * Redraws the progress notification from the shared counters: only DOWNLOADING and UPGRADING
     * draw anything, and only when the last download or install task set isUiTrigger and no
     * activity shows.
     */
    private void updateNotification() {
        OtaStatus status = OtaStatusMgr.getInstance().getCurStatus();
        if (status == OtaStatus.DOWNLOADING) {
            if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                NotifyUtils.showDownloadProgress(Counters.downloadProgress);
            }
        } else if (status == OtaStatus.UPGRADING) {
            if (isUiTrigger && !ActivityStack.isAnyShowing()) {
                NotifyUtils.showUpdatingProgress(Counters.upgradeProgress);
            }
        }
    }

    /**
     * Installs from the file path in the intent under the main product's id; unlike
     * handleInstallTask it never sets isForceTrigger or reboots, and it draws notifications for
     * any trigger whenever no activity shows.
     */
    private void handleLocalInstallTask(Intent intent) {
        String extra = intent.getStringExtra("extra_com_selmero_param");
        // Not read by this handler's listener; only updateNotification uses it later.
        isUiTrigger = TRIGGER.UPGRADE.UPGRADE_UI.name().equals(extra);
        String localFilePath = intent.getStringExtra("extra_com_selmero_param_local_file_path");

        NotifyUtils.cancelNotification();

        OtaAgentPolicy.update().installByLocal(otaEntity.getProductInfo().productId,
                localFilePath, new InstallListener() {
                    @Override
                    public void onUpgradeProgress(int status, int percent) {
                        Counters.upgradeProgress = percent;

                        if (rebootUpgradeCallback != null) {
                            rebootUpgradeCallback.onUpgrading(status, percent);
                        }

                        // Same completion rule as handleInstallTask: percent 100 plus
                        // UPDATED_NEED_REBOOT calls onUpgradeSuccess directly.
                        if ((percent == 100) && (status == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT)) {
                            Logger.log("OtaService", "onUpgradeProgress i1=" + percent);
                            onUpgradeSuccess();
                        } else if (ActivityStack.isAnyShowing()) {
                            NotifyUtils.cancelNotification();
                        } else {
                            NotifyUtils.showUpdatingProgress(percent);
                        }
                    }

                    @Override
                    public void onUpgradeSuccess() {
                        if (rebootUpgradeCallback != null) {
                            rebootUpgradeCallback.onSuccess();
                        }

                        if (ActivityStack.isAnyShowing()) {
                            NotifyUtils.cancelNotification();
                        } else {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    NotifyUtils.showSelmeRoSuccess();
                                    super.run();
                                }
                            }.start();
                        }
                    }

                    @Override
                    public void onUpgradeFail(int errorCode) {
                        Counters.upgradeProgress = 0;

                        if (rebootUpgradeCallback != null) {
                            rebootUpgradeCallback.onError(errorCode);
                        }

                        if (ActivityStack.isAnyShowing()) {
                            NotifyUtils.cancelNotification();
                        } else {
                            NotifyUtils.showValidateFileFail();
                        }
                    }
                });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("OtaService", "onBind() ");
        return binder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            try {
                // Retries when injection in onCreate left the entity or the policy unset; on failure
                // they stay null and the handlers try the policy again later.
                if (otaEntity == null) {
                    otaEntity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
                }
                if (policyManager == null) {
                    policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
                }
            } catch (FotaException e) {
                e.printStackTrace();
            }
            switch (action) {
                case "action_com_selmero_check_version_task":
                    handleCheckVersionTask(intent);
                    break;
                case "action_com_selmero_download_task":
                    handleDownloadTask(intent);
                    break;
                case "action_com_selmero_install_task":
                    handleInstallTask(intent);
                    break;
                case "action_com_selmero_show_notification":
                    updateNotification();
                    break;
                case "action_com_selmero_local_install_task":
                    handleLocalInstallTask(intent);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        Logger.log("OtaService", "onCreate() ");
        super.onCreate();
        fotaInjector = FotaInjector.inject(this);
    }

    @Override
    public void onDestroy() {
        Logger.log("OtaService", "onDestroy() ");
        // unInject nulls the fields on this same instance, so values fetched later in
        // onHandleIntent are cleared too.
        if (fotaInjector != null) {
            fotaInjector.unInject();
        }
        super.onDestroy();
    }

    /**
     * Builds an explicit intent for this service; the trigger goes in the param extra except for
     * the show-notification action, whose handler reads no extra. Each call adds one intent to the
     * service's queue.
     */
    public static void startAction(String action, String extra) {
        Intent intent = new Intent(App.appContext, OtaService.class);
        intent.setAction(action);
        if (!action.equals("action_com_selmero_show_notification")) {
            intent.putExtra("extra_com_selmero_param", extra);
        }
        App.appContext.startService(intent);
    }

    /**
     * Replaces any listener set earlier, including one set by OtaBinder.download.
     */
    public static void setDownloadCallback(DownloadCallback callBack) {
        downloadCallback = callBack;
    }

    public static void setRebootUpgradeCallback(IRebootUpgradeCallBack callback) {
        rebootUpgradeCallback = callback;
    }

    public static void clearDownloadCallback() {
        downloadCallback = null;
    }

    public static void clearRebootUpgradeCallback() {
        rebootUpgradeCallback = null;
    }

    /**
     * Each method stores the listener in the shared static field and queues an intent, so the work
     * happens later in onHandleIntent; a later call replaces the listener for tasks still pending.
     */
    public class OtaBinder extends Binder {

        public void checkVersion(TRIGGER.CHECK trigger, ICheckVersionCallback callback) {
            checkVersionCallback = callback;
            startAction("action_com_selmero_check_version_task", trigger.name());
        }

        public void download(TRIGGER.DOWNLOAD trigger, DownloadCallback callback) {
            downloadCallback = callback;
            startAction("action_com_selmero_download_task", trigger.name());
        }

        /**
         * Calls the download engine directly instead of queuing an intent, and returns whatever
         * downloadCancel reports.
         */
        public boolean cancelDownload() {
            return OtaAgentPolicy.download().downloadCancel();
        }

        public void install(TRIGGER.UPGRADE trigger, IRebootUpgradeCallBack callback) {
            rebootUpgradeCallback = callback;
            startAction("action_com_selmero_install_task", trigger.name());
        }

        /**
         * Builds its own intent because startAction takes only one extra and cannot carry the file
         * path.
         */
        public void installByLocal(String file, TRIGGER.UPGRADE trigger, IRebootUpgradeCallBack callback) {
            rebootUpgradeCallback = callback;
            Intent intent = new Intent(App.appContext, OtaService.class);
            intent.setAction("action_com_selmero_local_install_task");
            intent.putExtra("extra_com_selmero_param", trigger.name());
            intent.putExtra("extra_com_selmero_param_local_file_path", file);
            App.appContext.startService(intent);
        }
    }
}
