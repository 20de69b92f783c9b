/*
 * Drives the main OTA screen by turning the model's check, download and reboot-upgrade results
 * into data-binding fields that the view observes. Once InitTask reports completion,
 * fotaInitCompleted injects the device, version, entity and policy fields and registers the
 * download and upgrade callbacks on MainModel; onResume registers them again and onDestroy clears
 * the injection, the listeners and the failure callback. The SP_IS_LOCAL_UPDATE preference decides
 * whether the local or the remote upgrade callback is attached: localUpgrade sets it true and the
 * remote callback's rebootConditionPrepare sets it false. Failures reach the view through the
 * FailureCallback passed to setCallback.
 */
package com.selmero.fota.mvvm.viewModel;

import android.app.Application;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import com.selmero.log.Logger;
import com.selmero.fota.b.callback.CheckCallback;
import com.selmero.fota.b.callback.DownloadCallback;
import com.selmero.fota.b.callback.FailureCallback;
import com.selmero.fota.data.constant.ErrorMessages;
import com.selmero.fota.data.constant.LocalOtaStatus;
import com.selmero.fota.engine.InitTask;
import com.selmero.fota.gloable.App;
import com.selmero.fota.mvvm.BaseViewModel;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.fota.utils.ActivityStack;
import com.selmero.fota.utils.CacheCleaner;
import com.selmero.fota.utils.CountdownTimer;
import com.selmero.fota.utils.DiskSpaceHelper;
import com.selmero.fotainject.FotaInject;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.Error;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.interact.task.UpdateTask;
import com.selmero.iot_libs.utils.NetUtils;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.sdk_annotation.Inject;
import com.rp.fota.R;

import java.io.File;

public class MainViewModel extends BaseViewModel<MainModel> {
    private static final String TAG = "MainViewModel";

    /**
     * Preference keys: SP_IS_CLOSE_TIPS mirrors isCloseTips, SP_IS_LOCAL_UPDATE selects the
     * upgrade callback in registerListener, and SP_IS_COPY_FILE is set true by localUpgrade.
     */
    public static final String SP_IS_CLOSE_TIPS = "sp_is_close_tips";
    public static final String SP_IS_LOCAL_UPDATE = "sp_is_local_update";
    public static final String SP_IS_COPY_FILE = "sp_is_copy_file";

    public final ObservableField<String> versionName = new ObservableField<>();
    public final ObservableField<String> progressObservable = new ObservableField<>();
    public final ObservableInt dlProgress = new ObservableInt();  //下载进度
    public final ObservableField<OtaStatus> otaStatusObservableField = new ObservableField<>();
    public final ObservableField<LocalOtaStatus> localOtaStatusObservableField = new ObservableField<>();

    public final ObservableField<Boolean> isCloseTips = new ObservableField<>();//下次更新是否提示

    /**
     * Writes isCloseTips to the SP_IS_CLOSE_TIPS preference only when the field differs from the
     * stored value, so loading the field from the preference in initData causes no write.
     */
    private Observable.OnPropertyChangedCallback mPropChanged = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (sender == isCloseTips) {
                if (isCloseTips.get() != SPFTool.getBoolean(SP_IS_CLOSE_TIPS, false)) {
                    SPFTool.putBoolean(SP_IS_CLOSE_TIPS, isCloseTips.get() == true ? true : false);
                }
            }
        }
    };

    /**
     * Filled by MainViewModel$$FotaInject from the main OTA entity and cleared again in onDestroy;
     * initData, upgrade and download read them, so injection through fotaInitCompleted has to run
     * first.
     */
    @Inject
    public DeviceInfo deviceInfo;
    @Inject
    public VersionInfo versionInfo;
    @Inject
    public OtaEntity otaEntity;
    @Inject
    public PolicyManager policyManager;
    /**
     * Handle returned by FotaInjector.inject, kept so onDestroy can clear the injected fields; it
     * stays null while initialisation has not completed.
     */
    private FotaInject fotaInject;
    public ObservableField<Pair<Drawable, String>> otaLogoTitle;//Logo显示页面数据更新

    public final ObservableField<VersionInfo> displayNewVersionInfo = new ObservableField<>();

    /**
     * Main-looper handler that the upgrade callbacks use to deliver failures and the local success
     * dialog on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public MainViewModel(Application application, MainModel model) {
        super(application, model);
    }

    /**
     * otaLogoTitle is created only when isOfficeApp is true and otherwise stays null.
     * mDiffMainViewModel is declared further down, but field initializers run before the
     * constructor body, so it is already set here.
     */
    public void setOtaLogo(boolean isOfficeApp) {
        if (isOfficeApp) {
            otaLogoTitle = new ObservableField<>();
            otaLogoTitle.set(mDiffMainViewModel.createOtaTitleRes(getApplication()));
        }
    }

    /**
     * Injects and registers listeners only once InitTask has finished. On false nothing is
     * injected, and the caller can call again later.
     */
    public boolean fotaInitCompleted() {
        boolean isInitCompleted = InitTask.isInitCompleted();
        if (isInitCompleted) {
            fotaInject = FotaInjector.inject(this);
            registerListener();
        }
        return isInitCompleted;
    }

    public void initData() {
        // A stored CHECKING state is shown as IDLE: getState() returning CHECKING leads to
        // initData(IDLE) and the current-version text.
        OtaStatus status = mModel.getState();
        if (status == OtaStatus.CHECKING) {
            status = OtaStatus.IDLE;
        }
        initData(status);
    }

    public void initData(OtaStatus otaStatus) {
        Logger.info(TAG, "current state: " + otaStatus.name());
        // Setting isCloseTips from the preference fires mPropChanged, which finds the two values
        // equal and writes nothing.
        isCloseTips.addOnPropertyChangedCallback(mPropChanged);
        isCloseTips.set(SPFTool.getBoolean(SP_IS_CLOSE_TIPS, false));
        otaStatusObservableField.set(otaStatus == null ? OtaStatus.IDLE : otaStatus);
        // The idle and checking states show the installed deviceInfo.version through
        // R.string.current_version. Every other state publishes versionInfo to
        // displayNewVersionInfo and shows its alias. When versionInfo is null, versionName keeps
        // its previous text.
        if (otaStatus == OtaStatus.IDLE || otaStatus == OtaStatus.CHECKING) {
            versionName.set(String.format(getApplication().getResources().getString(R.string.current_version), deviceInfo.version));
        } else {
            if (versionInfo != null) {
                displayNewVersionInfo.set(versionInfo);
                versionName.set(String.format(getApplication().getResources().getString(R.string.new_version),
                        versionInfo.versionAlias));
            } else {
                Logger.info(TAG, "versionInfo is null ");
            }
        }
    }

    public void checkVersion() {
        // CHECKING is set before the network test. Without a network the field goes back to IDLE
        // and the error goes through iCheckVersionInter.onFailed, the same path a failed remote
        // check takes.
        otaStatusObservableField.set(OtaStatus.CHECKING);
        if (!NetUtils.isNetWorkAvailable()) {
            otaStatusObservableField.set(OtaStatus.IDLE);
            iCheckVersionInter.onFailed(OtaAgentPolicy.sCx.getString(R.string.net_error_tips));
            return;
        }
        mModel.checkVersionTask(iCheckVersionInter);
    }

    public void cancelDownload() {
        // downloadCancel runs on the Dispatcher rather than on the caller's thread, and
        // DOWNLOAD_PAUSE is set only when the model reports that the cancel succeeded.
        Dispatcher.getDispatcher().enqueue(new NamedRunnable("download cancel") {
            @Override
            protected void execute() {
                if (mModel.downloadCancel()) {
                    otaStatusObservableField.set(OtaStatus.DOWNLOAD_PAUSE);
                }
            }
        });
    }


    public void localUpgrade(String dir) {
        // Before starting, checks that the package at dir exists and that free space is at least
        // 1.5 times its size. Each failure reports its code through
        // iLocalRebootUpgradeCallBack.onError.
        final File file = new File(dir);
        if (!file.exists()) {
            otaStatusObservableField.set(OtaStatus.IDLE);
            iLocalRebootUpgradeCallBack.onError(7002);
            return;
        } else {
            long internalAvailableSpace = DiskSpaceHelper.getInstance().getAvailableBytes(dir);
            // Example: a 400 MB package needs 600 MB available on the volume holding dir,
            // otherwise the upgrade stops with code 8010.
            double needSpace = new File(dir).length() * 1.5f;
            Logger.info(TAG, "internalAvailableSpace: " + internalAvailableSpace + ", needSpace: " + needSpace);
            if (internalAvailableSpace < needSpace) {
                localOtaStatusObservableField.set(LocalOtaStatus.UPGRADE_FAILED);
                iLocalRebootUpgradeCallBack.onError(8010);
                return;
            }
        }
        // The local callback is registered and SP_IS_LOCAL_UPDATE is stored before the upgrade
        // starts, so registerListener attaches the local callback again if the screen resumes
        // during the upgrade.
        mModel.registerUpgradeListener(iLocalRebootUpgradeCallBack);
        UpdateTask.getInstance().setAllUpdateFinish();
        SPFTool.putBoolean(SP_IS_LOCAL_UPDATE, true);
        SPFTool.putBoolean(SP_IS_COPY_FILE, true);
        otaStatusObservableField.set(OtaStatus.UPGRADING);
        localOtaStatusObservableField.set(LocalOtaStatus.UPGRADING);
        // Progress starts at 1, so it reads non-zero before the first onUpgrading report.
        dlProgress.set(1);
        mModel.localRebootUpgrade(dir, iLocalRebootUpgradeCallBack);
    }

    public void upgrade() {
        // Runs the same existence check and 1.5-times space check as localUpgrade, on the
        // downloaded package at otaEntity.getFilePath(). A missing file resets the shared status
        // through OtaStatusMgr rather than through the field, and onError then refreshes the
        // fields through initData.
        final File file = new File(otaEntity.getFilePath());
        if (!file.exists()) {
            Logger.info(TAG, "upgrade() file not exists");
            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
            iRebootUpgradeCallBack.onError(7002);
            return;
        }
        long internalAvailableSpace = DiskSpaceHelper.getInstance().getAvailableBytes(otaEntity.getFilePath());
        double needSpace = new File(otaEntity.getFilePath()).length() * 1.5f;
        Logger.info(TAG, "internal available space: " + internalAvailableSpace + ", needSpace: " + needSpace);
        if (internalAvailableSpace < needSpace) {
            otaStatusObservableField.set(OtaStatus.UPGRADE_FAIL);
            iRebootUpgradeCallBack.onError(8010);
            return;
        }

        otaStatusObservableField.set(OtaStatus.UPGRADING);
        // Clearing the local status stops a value left from an earlier local upgrade from showing
        // during this remote one.
        localOtaStatusObservableField.set(null);
        dlProgress.set(1);
        mModel.registerUpgradeListener(iRebootUpgradeCallBack);
        mModel.rebootUpgrade(iRebootUpgradeCallBack);
    }

    public void download() {
        // The checks run in order: network available, Wi-Fi policy, then storage space. Only when
        // all three pass does the model start downloading with iDownloadInter.
        String netWorkState = NetUtils.getNetworkState(App.appContext);
        String tips = "";
        if (!NetUtils.isNetWorkAvailable()) {
            // Each failure sets DOWNLOADING and then DOWNLOAD_FAILED around the failure callback.
            // The field therefore changes and notifies observers even when it already held
            // DOWNLOAD_FAILED.
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            tips = ErrorMessages.getDownloadErrorMessage(99);
            iOtaOperationFailedInter.downloadFailed(tips);
            otaStatusObservableField.set(OtaStatus.DOWNLOAD_FAILED);
            return;
        }
        // True only when the policy requires Wi-Fi and the network state is not WIFI. For example,
        // a mobile connection while isRequestWifi() is true blocks the download.
        boolean wifiCheck = policyManager.isRequestWifi() && !"WIFI".equals(netWorkState);
        Logger.info(TAG, "download() not satisfied wifi condition: %s", wifiCheck);
        if (wifiCheck) {//当前连接非WiFi网络
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            iOtaOperationFailedInter.downloadFailed(getApplication().getString(R.string.tips_only_wifi_download));
            otaStatusObservableField.set(OtaStatus.DOWNLOAD_FAILED);
            return;
        } else if (!policyManager.isStorageSpaceEnough(otaEntity.getFilePath())) {
            Logger.info(TAG, "memory not enough ");
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            iOtaOperationFailedInter.downloadFailed(getApplication().getString(R.string.tips_download_memory_not_enough));
            otaStatusObservableField.set(OtaStatus.DOWNLOAD_FAILED);
            return;
        } else {
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            dlProgress.set(1);
            mModel.download(iDownloadInter);
        }
    }

    /**
     * Receives check, download and upgrade failures for the view. unRegisterListener sets it to
     * null, so the model callbacks test it before use.
     */
    private FailureCallback iOtaOperationFailedInter;

    public void setCallback(FailureCallback iOtaOperationFailed) {
        this.iOtaOperationFailedInter = iOtaOperationFailed;
    }

    @Override
    public void onResume() {
        // Registers the listeners again on every resume once InitTask has finished; before that,
        // fotaInitCompleted does the registering.
        if (InitTask.isInitCompleted()) {
            registerListener();
        }
        super.onResume();
    }

    private void registerListener() {
        // The upgrade callback is picked from the persisted SP_IS_LOCAL_UPDATE flag, so a local
        // upgrade started earlier keeps reporting into iLocalRebootUpgradeCallBack after the view
        // model is recreated.
        mModel.registerDownloadListener(iDownloadInter);
        if (SPFTool.getBoolean(MainViewModel.SP_IS_LOCAL_UPDATE, false)) {
            Logger.info(TAG, "register local reboot Listener");
            mModel.registerUpgradeListener(iLocalRebootUpgradeCallBack);
        } else {
            Logger.info(TAG, "register Reboot Listener");
            mModel.registerUpgradeListener(iRebootUpgradeCallBack);
        }
    }

    private void unRegisterListener() {
        // Drops all three model listeners and the failure callback, so later model events no
        // longer reach the view.
        mModel.unRegisterUpgradeListener();
        mModel.unRegisterDownloadListener();
        mModel.unRegisterCheckListener();
        iOtaOperationFailedInter = null;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // fotaInject is null when initialisation never completed, and then only the listeners and
        // the isCloseTips callback are removed.
        if (fotaInject != null) {
            fotaInject.unInject();
        }

        unRegisterListener();
        isCloseTips.removeOnPropertyChangedCallback(mPropChanged);
        super.onDestroy();
    }

    /**
     * On success the status is set to CHECK_NEW_VERSION, and initData then rebuilds the fields
     * from the model's state. On failure the screen is reset through initData(IDLE) before the
     * message goes to the view.
     */
    CheckCallback iCheckVersionInter = new CheckCallback() {
        @Override
        public void onCheckSuccess(VersionInfo versionInfo) {
            otaStatusObservableField.set(OtaStatus.CHECK_NEW_VERSION);
            localOtaStatusObservableField.set(null);
            initData();
        }

        @Override
        public void onFailed(String message) {
            initData(OtaStatus.IDLE);
            if (iOtaOperationFailedInter != null) {
                iOtaOperationFailedInter.checkFailed(message);
            }
        }
    };

    DownloadCallback iDownloadInter = new DownloadCallback() {
        @Override
        public void onStart() {
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            Logger.info(TAG, "download start ");
        }

        @Override
        public void onSuccess() {
            otaStatusObservableField.set(OtaStatus.DOWNLOAD_FINISHED);
            Logger.info(TAG, "download success ");
        }

        @Override
        public void onDownloadProgress(final int progress) {
            // Each progress report also forces DOWNLOADING and clears the local status.
            // progressObservable holds the text form, so 42 becomes 42%.
            otaStatusObservableField.set(OtaStatus.DOWNLOADING);
            localOtaStatusObservableField.set(null);
            Logger.info(TAG, "onDownloadProgress() " + progress);
            dlProgress.set(progress);
            progressObservable.set(progress + "%");
        }

        @Override
        public void onFailed(final int code) {
            // initData restores the fields from the model's state. ErrorMessages turns the code
            // into the message for the view, and Error turns it into the one for the log.
            initData();
            if (iOtaOperationFailedInter != null) {
                iOtaOperationFailedInter.downloadFailed(ErrorMessages.getDownloadErrorMessage(code));
            }
            Logger.info(TAG, "download failed, code: " + code + " Error message: " + Error.getErrorMessage(code));
        }

        @Override
        public void onCancel() {
            otaStatusObservableField.set(OtaStatus.DOWNLOAD_PAUSE);
            Logger.info(TAG, "download pause");
        }
    };


    /**
     * Delivers a remote-upgrade success: it sets UPGRADE_SUCCESS and, if a MainActivity is on
     * ActivityStack, asks it to show the choice dialog.
     */
    Handler mSuccessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "415 createChooseSelmeroDialog ");

            otaStatusObservableField.set(OtaStatus.UPGRADE_SUCCESS);
            final MainActivity mainActivity = ActivityStack.getActivity(MainActivity.class);
            if (mainActivity != null) {
                Logger.info(TAG, "onSuccess:createChooseSelmeroDialog ");
                mainActivity.createChooseSelmeroDialog();
            }
        }
    };
    /**
     * 远程升级
     */
    private IRebootUpgradeCallBack iRebootUpgradeCallBack = new IRebootUpgradeCallBack() {
        @Override
        public boolean rebootConditionPrepare() {
            // Clears SP_IS_LOCAL_UPDATE and always allows the reboot, so the next registerListener
            // attaches the remote callback.
            SPFTool.putBoolean(SP_IS_LOCAL_UPDATE, false);
            return true;
        }

        @Override
        public void onUpgrading(int nowStage, float progress) {
            otaStatusObservableField.set(OtaStatus.UPGRADING);
            // The float progress is truncated, so 37.9 becomes 37.
            dlProgress.set((int) progress);
            Logger.info(TAG, "onUpgrading: " + progress);
        }

        @Override
        public void onSuccess() {
            Logger.info(TAG, "414 createChooseSelmeroDialog ");
            // Pending message 0 is removed before being posted again with a 40 000 ms delay.
            // Repeated success reports therefore give one delivery, 40 seconds after the last
            // report.
            mSuccessHandler.removeMessages(0);
            mSuccessHandler.sendEmptyMessageDelayed(0, 40 * 1000);
        }

        @Override
        public void onError(int code) {
            // Setting UPGRADING first makes initData's status write a change that notifies
            // observers, unless the model state is itself UPGRADING.
            otaStatusObservableField.set(OtaStatus.UPGRADING);
            initData();

            if (iOtaOperationFailedInter != null) {
                // The failure callback is posted to the main looper, since this callback may run
                // on another thread; it is read again there, as onDestroy may have cleared it.
                handler.post(() -> {
                    if (iOtaOperationFailedInter != null) iOtaOperationFailedInter.updateFailed(ErrorMessages.getUpgradeErrorMessage(code));
                });
            }
            Logger.info(TAG, "upgrade failed, code: " + code + " Error message: " + ErrorMessages.getUpgradeErrorMessage(code));
        }
    };

    /**
     * 本地升级
     */
    private IRebootUpgradeCallBack iLocalRebootUpgradeCallBack = new IRebootUpgradeCallBack() {
        @Override
        public boolean rebootConditionPrepare() {
            return true;
        }

        @Override
        public void onUpgrading(int nowStage, float progress) {
            otaStatusObservableField.set(OtaStatus.UPGRADING);
            localOtaStatusObservableField.set(LocalOtaStatus.UPGRADING);
            dlProgress.set((int) progress);
            Logger.info(TAG, "onUpgrading: " + progress);
        }

        @Override
        public void onSuccess() {
            Logger.info(TAG, "412 createChooseSelmeroDialog 1");
            // Success is reported at once, with no delay. MainActivity is looked up on the calling
            // thread, and the dialog is created on the main looper.
            otaStatusObservableField.set(OtaStatus.UPGRADE_SUCCESS);
            localOtaStatusObservableField.set(LocalOtaStatus.UPGRADE_SUCCESS);
            Logger.info(TAG, "onSuccess ");
            final MainActivity mainActivity = ActivityStack.getActivity(MainActivity.class);
            handler.post(() -> {
                if (mainActivity != null) {
                    Logger.info(TAG, "onSuccess createChooseSelmeroDialog ");
                    mainActivity.createChooseSelmeroDialog();
                }
            });
        }

        @Override
        public void onError(int code) {
            // Handles errors like the remote callback, including the second null check of the
            // failure callback inside the posted task.
            otaStatusObservableField.set(OtaStatus.UPGRADING);
            initData();
            if (iOtaOperationFailedInter != null) {
                handler.post(() -> {
                    if (iOtaOperationFailedInter != null) iOtaOperationFailedInter.updateFailed(ErrorMessages.getUpgradeErrorMessage(code));
                });
            }
            Logger.info(TAG, "upgrade failed, code: " + code + " Error message: " + ErrorMessages.getUpgradeErrorMessage(code));
        }
    };

    private DiffMainViewModel mDiffMainViewModel = new DiffMainViewModel();

    public void resetStatus() {
        // Resets the status to IDLE, refreshes the fields, clears the cache and shows a toast.
        // While a download is running, it first passes mModel.downloadCancel() to CountdownTimer
        // as its condition check with a 200 ms interval. The reset then runs only from onComplete,
        // after a further one-second sleep, and onTimeOut does nothing, so the status is left
        // unchanged.
        final OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();
        if (otaStatusMgr.isDownloading()) {
            CountdownTimer.create()
                    .setConditionAfterMillis(1 * 1000)
                    .setConditionChecker(() -> {
                        return mModel.downloadCancel();
                    })
                    .setIntervalMillis(200)
                    .startTimer(true, new CountdownTimer.TimeoutCallback() {
                        @Override
                        public void onComplete() {
                            try {
                                Thread.sleep(1 * 1000);
                                otaStatusMgr.refreshOtaStatus(OtaStatus.IDLE);
                                initData();
                                CacheCleaner.clearAll();
                                Logger.info(TAG, "Delete cache file");
                                Toast.makeText(App.appContext, App.appContext.getResources().getString(R.string.clean_cache_tips), Toast.LENGTH_SHORT).show();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onTimeOut() {

                        }
                    });
        } else {
            otaStatusMgr.refreshOtaStatus(OtaStatus.IDLE);
            initData();
            CacheCleaner.clearAll();
            Logger.info(TAG, "Delete cache file");
            Toast.makeText(App.appContext, App.appContext.getResources().getString(R.string.clean_cache_tips), Toast.LENGTH_SHORT).show();
        }
    }
}
