/*
 * Wraps the bound OTA service for the UI. Each public action first makes sure a binder to the
 * service exists, then forwards the request to it on a background thread and reports the outcome
 * through the caller's callback. The shared binder field is set and cleared by the service
 * connection. prepare() starts the bind and blocks while polling for that field, so the check,
 * download and upgrade paths run it on an io thread. Check results reach the main thread no sooner
 * than 1.5 seconds and time out after 30. Local upgrades stage the given package, using an MD5
 * comparison to skip copying a matching file, before the service installs it.
 */
package com.selmero.fota.mvvm.model;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.b.callback.CheckCallback;
import com.selmero.fota.b.callback.DownloadCallback;
import com.selmero.fota.mvvm.BaseModel;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.utils.CountdownTimer;
import com.selmero.fota.utils.FileUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.Error;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.log.Logger;
import com.rp.fota.R;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainModel extends BaseModel {
    private static final String TAG = "MainModel";
    private Context mCx;
    /**
     * Null until onServiceConnected delivers it and again after a disconnect; every service call
     * goes through it.
     */
    OtaService.OtaBinder otaBinder;
    /**
     * Check results are delivered only while this is non-null, so clearing it drops a pending
     * result silently.
     */
    CheckCallback iCheckVersionInter;

    public MainModel(Application application) {
        super(application);
        mCx = application.getApplicationContext();
    }

    /**
     * Reads the current OTA state from the status manager supplied by the repository manager.
     */
    public OtaStatus getState() {
        OtaStatusMgr statusMgr = mRepositoryManager.provide(OtaStatusMgr.class);
        return statusMgr.getCurStatus();
    }

    /**
     * Both callbacks arrive on the main thread, which is why prepare() polls from another thread
     * to see the binder appear.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            otaBinder = (OtaService.OtaBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            otaBinder = null;
        }
    };

    public void registerDownloadListener(DownloadCallback iCallback) {
        OtaService.setDownloadCallback(iCallback);
    }

    public void unRegisterDownloadListener() {
        OtaService.clearDownloadCallback();
    }


    public void registerUpgradeListener(IRebootUpgradeCallBack iCallback) {
        OtaService.setRebootUpgradeCallback(iCallback);
    }

    public void unRegisterUpgradeListener() {
        OtaService.clearRebootUpgradeCallback();
    }

    public void unRegisterCheckListener() {
        iCheckVersionInter = null;
    }

    /**
     * A 1.5 s timer is zipped with the check, and the combiner (t1, t2) -> t2 emits the version
     * only after both have fired, so a check finishing at 300 ms still reports at 1500 ms; the 30
     * s timeout turns a slow check into an error.
     */
    public void checkVersionTask(CheckCallback iCheckVersionInter) {
        this.iCheckVersionInter = iCheckVersionInter;
        //检测结果至少在1.5秒后才回调
        Observable.zip(Observable.timer(1500L, TimeUnit.MILLISECONDS), Observable.create((ObservableOnSubscribe<VersionInfo>) e -> {
            if (prepare()) {
                otaBinder.checkVersion(TRIGGER.CHECK.CHECK_UI, new ICheckVersionCallback() {
                    @Override
                    public void onCheckSuccess(List<VersionInfo> versionInfos) {
                        // Exactly one version is accepted; a null, empty or longer list becomes
                        // FotaException 8003.
                        if (versionInfos == null || versionInfos.size() > 1 || versionInfos.size() == 0) {
                            Logger.d(TAG, "checkVersionTask() 版本信息列表错误");
                            e.tryOnError(new FotaException(8003));
                        } else {
                            e.onNext(versionInfos.get(0));
                        }
                        // onComplete after tryOnError has no effect because the emitter has
                        // already terminated.
                        e.onComplete();
                    }

                    @Override
                    public void onCheckFail(int code) {
                        Logger.i(TAG, "onCheckFail: code:" + code + ",msg:" + Error.getErrorMessage(code));
                        e.tryOnError(new FotaException(code));
                        e.onComplete();
                    }
                });
            } else {
                Logger.d(TAG, "checkVersionTask() service not bind");
                e.tryOnError(new Exception("service not bind"));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()), (t1, t2) -> t2)
                .timeout(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(versionInfo -> {
                    if (this.iCheckVersionInter != null)
                        this.iCheckVersionInter.onCheckSuccess(versionInfo);
                }, e -> {
                    // Reason code 3003 shows the network-error text; any other failure, including
                    // the bind failure and the 30 s timeout, shows the no-new-version text.
                    if (this.iCheckVersionInter == null) {
                        return;
                    }
                    if (e instanceof FotaException && ((FotaException) e).getReasonCode() == 3003) {
                        this.iCheckVersionInter.onFailed(mCx.getString(R.string.net_error_tips));
                    } else
                        this.iCheckVersionInter.onFailed(mCx.getString(R.string.no_new_version));
                });
    }

    /**
     * The bind check runs on io, code 10001 for an unbound service is reported on the main thread,
     * and the download call runs back on io only when bound.
     */
    public void download(DownloadCallback downloadCallback) {
        //注意:此处需要在一个独立线程中操作
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            e.onNext(prepare());
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(bound -> {
            if (!bound) {
                Logger.d(TAG, "download() service not bind");
                downloadCallback.onFailed(10001);
            }
        }).observeOn(Schedulers.io()).subscribe(bound -> {
            if (bound) otaBinder.download(TRIGGER.DOWNLOAD.DOWNLOAD_UI, downloadCallback);
        });
    }

    /**
     * Same bind-then-forward sequence as download; an unbound service is reported through
     * onError(10001), and stream errors are only logged.
     */
    public void rebootUpgrade(IRebootUpgradeCallBack iCallBack) {
        //注意:此处需要在一个独立线程中操作
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            e.onNext(prepare());
            e.onComplete();
        }).subscribeOn(Schedulers.io())//prepare()会阻塞线程，需要在一个独立线程中进行
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(bound -> {
                    if (!bound) iCallBack.onError(10001);
                }).observeOn(Schedulers.io())
                .subscribe(bound -> {
                    if (bound) otaBinder.install(TRIGGER.UPGRADE.UPGRADE_UI, iCallBack);
                }, e -> Logger.i(TAG, "rebootUpgrade onError() " + e.getMessage()));
    }

    /**
     * Returns false without touching the service unless the state is DOWNLOADING; only then may
     * prepare() bind, blocking the caller while it polls.
     */
    public boolean downloadCancel() {
        if (getState() == OtaStatus.DOWNLOADING && prepare()) {
            return otaBinder.cancelDownload();
        }
        return false;
    }

    /**
     * Stages the package at path as the update file, then asks the service to install it from
     * there.
     */
    public void localRebootUpgrade(String path, IRebootUpgradeCallBack iCallBack) {
        //注意:此处需要在一个独立线程中操作
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            e.onNext(prepare());
            e.onComplete();
        }).subscribeOn(Schedulers.io())//prepare()会阻塞线程，需要在一个独立线程中进行
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(bound -> {
                    if (!bound) iCallBack.onError(10001);
                }).observeOn(Schedulers.io())
                .subscribe(bound -> {
                    File f = null;
                    boolean staged = false;
                    try {
                        // The entity lookup can throw FotaException; the copy flag is then cleared
                        // and staging continues.
                        File updateFolder = new File(OtaAgentPolicy.getOtaEntityController().getMainEntity().getFilePath()).getParentFile();
                        f = new File(updateFolder.getAbsolutePath() + File.separator + File.separator + "update.zip");
                        Logger.i(TAG, "run:  file " + f);
                        f = new File("/data/ota_package/update.zip");
                    } catch (FotaException e) {
                        SPFTool.putBoolean("sp_is_copy_file", false);
                        e.printStackTrace();
                    }
                    // Copies only when the target is missing or its MD5 differs, ignoring case,
                    // from the source's; a matching existing file counts as staged without a copy.
                    if (!f.exists() || !String.valueOf(FileUtils.getFileMd5(f)).equalsIgnoreCase(FileUtils.getFileMd5ByPath(path))) {
                        if (f.exists()) f.delete();
                        staged = FileUtils.copyFile(new File(path), f);
                        Logger.i(TAG, "run: copy file " + (staged ? "success" : "failed"));
                    } else {
                        staged = true;
                    }

                    // The copy flag ends false on either outcome; the thrown IOException goes to
                    // the error consumer below.
                    if (!staged) {
                        SPFTool.putBoolean("sp_is_copy_file", false);
                        throw new IOException("copy file failed");
                    } else {
                        SPFTool.putBoolean("sp_is_copy_file", false);
                    }

                    if (bound) {
                        otaBinder.installByLocal(f.getAbsolutePath(), TRIGGER.UPGRADE.UPGRADE_UI, iCallBack);
                    }
                }, e -> {
                    // A failed copy or entity lookup ends here: the package is not in place (7002).
                    Logger.i(TAG, "rebootUpgrade onError() " + e.getMessage());
                    iCallBack.onError(7002);
                });
    }

    /**
     * Returns true at once when a binder exists; otherwise starts the bind with BIND_AUTO_CREATE
     * and polls every 200 ms for up to 20 s (about 100 checks), returning false if the binder is
     * still null.
     */
    private boolean prepare() {
        boolean unbound = false;
        if (otaBinder == null) {
            Intent intent = new Intent(mCx, OtaService.class);
            mCx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            CountdownTimer.create()
                    .setTimeoutMillis(20000)
                    .setIntervalMillis(200)
                    .setConditionChecker(() -> otaBinder != null)
                    .startPolling();
            unbound = otaBinder == null;
        }
        return !unbound;
    }
}
