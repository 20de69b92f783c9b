/*
 * Exposes OTA operations to other processes through the IOtaInter AIDL binder. Each register call
 * stores the client's callback and starts the matching work at once: device info is pushed
 * straight away, while check, download and install go to OtaService's local binder, which
 * ensureServiceBound binds on first use. Listener objects relay each result to whichever client
 * callback is stored at that moment. A new registration replaces the previous callback, and
 * onDestroy drops an established OtaService binding.
 */
package com.selmero.fota.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.selmero.log.Logger;
import com.selmero.fota.IOtaInter;
import com.selmero.fota.ICheckVersionAidl;
import com.selmero.fota.IDownloadAidl;
import com.selmero.fota.IGetDeviceInfoAidl;
import com.selmero.fota.IUpdateAidl;
import com.selmero.fota.b.callback.DownloadCallback;
import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.data.local.DeviceAidlInfo;
import com.selmero.fota.utils.CountdownTimer;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.utils.SPFTool;

import java.util.List;

public class OtaAidlService extends Service {

    /**
     * One client callback per kind; a later registration overwrites the earlier one, so only the
     * latest client receives events.
     */
    IGetDeviceInfoAidl deviceInfoCallback;
    ICheckVersionAidl checkVersionCallback;
    IDownloadAidl downloadCallback;
    IUpdateAidl upgradeCallback;

    /**
     * Set by serviceConnection when OtaService connects and reset on disconnect; while it is null,
     * each task must bind first.
     */
    OtaService.OtaBinder otaServiceBinder;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only for a service in the same process, since a binder from
            // another process arrives as a proxy.
            otaServiceBinder = (OtaService.OtaBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            otaServiceBinder = null;
        }
    };

    @Override
    public void onCreate() {
        Logger.d("OtaAidlService", "onCreate() ");
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("OtaAidlService", "onBind() ");
        return aidlBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("OtaAidlService", "onUnbind() ");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.d("OtaAidlService", "onDestroy() ");
        // Releases the binding a client call made to OtaService.
        if (otaServiceBinder != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Binder returned to every client in onBind; its methods call the tasks directly, so on first
     * use a register call does not return until ensureServiceBound has finished, which can take up
     * to 5 s.
     */
    IOtaInter.Stub aidlBinder = new IOtaInter.Stub() {
        @Override
        public void registerDeviceInfoCallback(IGetDeviceInfoAidl callback) throws RemoteException {
            //存下客户端的callback
            deviceInfoCallback = callback;
            //推送device info
            pushDeviceInfo();
        }

        @Override
        public String getOtaVersion() throws RemoteException {
            // Returns the current OTA status, not a software version.
            return OtaStatusMgr.getInstance().getCurStatus().toString();
        }

        @Override
        public void registerCheckVersionCallback(ICheckVersionAidl callback) throws RemoteException {
            checkVersionCallback = callback;
            //去检测升级
            checkVersionTask();
        }

        @Override
        public void registerDownloadCallback(IDownloadAidl callback) throws RemoteException {
            downloadCallback = callback;
            //去下载升级
            downloadTask();
        }

        @Override
        public void startOta() throws RemoteException {
            runUpgrade();
        }

        @Override
        public void registerUpdateCallback(IUpdateAidl callback) throws RemoteException {
            upgradeCallback = callback;
            //去安装升级
            installTask();
        }

        @Override
        public void stopOta() throws RemoteException {
            // Only resets the shared status to IDLE; OtaService is not contacted.
            OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
        }
    };

    /**
     * Returns true once OtaService's binder is available. When unbound, it starts bindService and
     * polls every 200 ms for up to 5000 ms, which is at most 25 checks, then reports false if the
     * connection has still not arrived; callers then drop the request without telling the client.
     */
    private boolean ensureServiceBound() {
        if (otaServiceBinder == null) {
            Intent i = new Intent(this, OtaService.class);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            // wait up to 5s, polling every 200ms, for the service connection
            CountdownTimer.create()
                    .setTimeoutMillis(5000L)
                    .setIntervalMillis(200L)
                    .setConditionChecker(new CountdownTimer.ConditionChecker() {
                        @Override
                        public boolean onConditionComplete() {
                            return otaServiceBinder != null;
                        }
                    })
                    .startPolling();
            if (otaServiceBinder == null) {
                return false;
            }
        }
        return true;
    }

    private void checkVersionTask() {
        Logger.d("OtaAidlService", "checkVersionTask() ");
        if (!ensureServiceBound()) {
            return;
        }

        // The listener reads checkVersionCallback when an event arrives, not at registration, so a
        // callback registered later receives the results of an earlier check.
        otaServiceBinder.checkVersion(TRIGGER.CHECK.CHECK_AIDL, new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> list) {
                // Copying the field into a local means the null check and the call use the same
                // object, even if another register call replaces the field in between.
                final ICheckVersionAidl callback = checkVersionCallback;
                if (callback == null) return;
                try {
                    // Only the first entry is forwarded, converted to the AIDL form; its release
                    // note is saved only after the client call returns without RemoteException.
                    VersionInfo versionInfo = list.get(0);
                    callback.notifyNewVersion(OtaDeviceUtils.convertVersionInfo(versionInfo));
                    //存下Aidl的versionInfo
                    SPFTool.putString("release_version_info", versionInfo.getReleaseNoteByCurrentLanguage());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCheckFail(int errorCode) {
                final ICheckVersionAidl callback = checkVersionCallback;
                if (callback == null) return;
                try {
                    callback.notifyCheckResult(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void downloadTask() {
        Logger.d("OtaAidlService", "downloadTask() ");
        if (!ensureServiceBound()) {
            return;
        }

        // Each download event goes to one IDownloadAidl method: start to start, success to cancel,
        // progress to setPriority, a failure code to setSpeedLimit, and cancel to pause.
        otaServiceBinder.download(TRIGGER.DOWNLOAD.DOWNLOAD_AIDL, new DownloadCallback() {
            @Override
            public void onStart() {
                final IDownloadAidl callback = downloadCallback;
                if (callback == null) return;
                try {
                    callback.start();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                final IDownloadAidl callback = downloadCallback;
                if (callback == null) return;
                try {
                    callback.cancel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                final IDownloadAidl callback = downloadCallback;
                if (callback == null) return;
                try {
                    callback.setPriority(progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int code) {
                final IDownloadAidl callback = downloadCallback;
                if (callback == null) return;
                try {
                    callback.setSpeedLimit(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                final IDownloadAidl callback = downloadCallback;
                if (callback == null) return;
                try {
                    callback.pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void installTask() {
        Logger.d("OtaAidlService", "installTask() ");
        if (!ensureServiceBound()) {
            return;
        }

        // Install events are mapped the same way: progress is truncated to int and sent through
        // setUpdateType, so 42.7 becomes 42; success goes to notifySuccess, and error codes go to
        // setUpdateMode.
        otaServiceBinder.install(TRIGGER.UPGRADE.UPGRADE_AIDL, new IRebootUpgradeCallBack() {
            @Override
            public boolean rebootConditionPrepare() {
                //自定义安装进件条件
                return true;
            }

            @Override
            public void onUpgrading(int totalPackage, float progress) {
                final IUpdateAidl callback = upgradeCallback;
                if (callback == null) return;
                try {
                    callback.setUpdateType(((int) progress));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                final IUpdateAidl callback = upgradeCallback;
                if (callback == null) return;
                try {
                    callback.notifySuccess();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error) {
                final IUpdateAidl callback = upgradeCallback;
                if (callback == null) return;
                try {
                    callback.setUpdateMode(error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 开始安装
     */
    private void runUpgrade() {
        if (!ensureServiceBound()) {
            return;
        }
        otaServiceBinder.cancelDownload();
    }

    /**
     * Builds the device snapshot from the main entity and the params controller; if the main
     * entity lookup throws, nothing is sent and the client gets no report.
     */
    private void pushDeviceInfo() {
        DeviceAidlInfo deviceAidlInfo = new DeviceAidlInfo();
        DeviceInfo deviceInfo;
        ProductInfo productInfo;
        try {
            deviceInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getDeviceInfo();
            productInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo();
        } catch (Exception e) {
            return;
        }

        deviceAidlInfo.mid = OtaAgentPolicy.getParamsController().getParams().mid;
        deviceAidlInfo.oem = deviceInfo.oem;
        deviceAidlInfo.models = deviceInfo.models;
        deviceAidlInfo.platform = deviceInfo.platform;
        deviceAidlInfo.deviceType = deviceInfo.deviceType;
        deviceAidlInfo.version = deviceInfo.version;
        deviceAidlInfo.productId = productInfo.productId;
        deviceAidlInfo.productSecret = productInfo.productSecret;

        // registerDeviceInfoCallback sets deviceInfoCallback just before calling this method, so
        // the check only matters when a null callback was registered.
        if (deviceInfoCallback != null) {
            try {
                deviceInfoCallback.reportDeviceInfo(deviceAidlInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
