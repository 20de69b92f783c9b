/*
 * A singleton whose nested tasks, most of them NamedRunnables, are built by callers and run on a
 * dispatcher; each task calls the engine part that does its work (version check, download manager,
 * update engine, report manager, SOTA requests) and wraps the result in a small runnable. Those
 * runnables go through post, which reads the singleton's handler at the moment of posting, so a
 * caller sets the handler before enqueuing, as CheckVersionTask does. The nested classes are inner
 * classes, made with the factory methods here or with builder.new, and each one keeps a reference
 * to this singleton for post.
 */
package com.selmero.iot_libs.engine.thread;

import android.os.Handler;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.cache.VersionChecker;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.sota.ApkInstaller;
import com.selmero.iot_libs.engine.sota.SotaAppInfoManager;
import com.selmero.iot_libs.engine.state.RebootUpdateStore;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IDownSimpleListener;
import com.selmero.iot_libs.interact.callback.ILogoutCallback;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.interact.callback.UpdateInter;
import com.selmero.iot_libs.interact.callback.sota.BaseListener;
import com.selmero.iot_libs.interact.callback.sota.CheckAllAppListener;
import com.selmero.iot_libs.interact.callback.sota.CheckNewVersionListener;
import com.selmero.iot_libs.interact.callback.sota.CheckSelfListener;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.io.File;
import java.util.List;

/**
 * Builds the tasks the SDK runs on its dispatchers (check, download, install, reports, SOTA) and
 * posts their results to the listeners on the handler set last (the main thread when a caller
 * asks for it; the worker thread itself when the handler is null).
 */
public final class DownloadTaskBuilder {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance rather than a partly constructed one.
     */
    private static volatile DownloadTaskBuilder instance;

    /**
     * One field for all tasks: post reads it when a result is ready, so a setHandler made after a
     * task was enqueued still changes where that task's result is delivered.
     */
    Handler handler;

    private DownloadTaskBuilder() {
    }

    public static DownloadTaskBuilder getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskBuilder.class) {
                // The second test, under the lock, keeps two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    instance = new DownloadTaskBuilder();
                }
            }
        }
        return instance;
    }

    public DownloadTaskBuilder setHandler(Handler handler) {
        this.handler = handler;
        // Returns this so the call chains, e.g. getInstance().setHandler(h).
        return this;
    }

    /**
     * Runs the runnable on the handler's thread, or right here when no handler is set.
     */
    void post(Runnable runnable) {
        // Read once into a local so the null test and the post use the same handler even if
        // setHandler runs in between.
        Handler h = handler;
        if (h != null) {
            h.post(runnable);
        } else {
            // Without a handler the listener call runs synchronously on the worker thread and is
            // finished before post returns.
            runnable.run();
        }
    }

    /**
     * Posts the failure of a SOTA request: 3003 is the network error, no response at all is -1.
     */
    void postFailure(BaseListener listener, CommonResponse response) {
        // Traced: a null response gives FailedRunnable with -1, errorCode 3003 gives
        // NetErrorRunnable with no code, and any other code, say 1001, gives FailedRunnable with
        // 1001.
        if (response != null && response.errorCode == 3003) {
            post(new NetErrorRunnable(this, listener));
        } else {
            post(new FailedRunnable(this, listener, response == null ? -1 : response.errorCode));
        }
    }

    // ------------------------------------------------------------------ check

    /**
     * Checks every product and hands the result to the listener.
     */
    public final class CheckResultBuilder extends NamedRunnable {
        final ICheckVersionCallback listener;

        public CheckResultBuilder(ICheckVersionCallback listener) {
            super("check version task");
            this.listener = listener;
        }

        @Override
        protected void execute() {
            // The check runs before the listener test, so it happens even when no one is told the
            // result.
            CommonResponse<List<VersionInfo>> response = VersionChecker.getInstance().check();
            if (listener != null) {
                post(new CheckResultRunnable(this, response));
            }
        }
    }

    // ------------------------------------------------------------------ download

    public DownloadBuilder setListener(IDownSimpleListener listener) {
        // A new task each call; the singleton keeps no reference to it.
        return new DownloadBuilder(listener);
    }

    /**
     * Downloads the packages of all products, or of the product set with setProductId.
     */
    public final class DownloadBuilder extends NamedRunnable {
        final IDownSimpleListener listener;
        /**
         * Left null unless setProductId is called, which chooses the all-products branch in
         * execute.
         */
        String productId;

        DownloadBuilder(IDownSimpleListener listener) {
            super("download task");
            this.listener = listener;
        }

        public DownloadBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        @Override
        protected void execute() {
            // The engine starts only when DownloadManager accepts the request, as in DownloadTask.executed.
            boolean accepted = productId == null
                    ? com.selmero.iot_libs.engine.download.DownloadManager.getInstance().download(listener, false)
                    : com.selmero.iot_libs.engine.download.DownloadManager.downloadProduct(productId, listener, false);
            if (accepted) {
                com.selmero.iot_download_libs.DownloadLibManager.getInstance().startDownload(listener);
            }
        }
    }

    // ------------------------------------------------------------------ install

    public InstallTask newInstallTask() {
        // Every field starts unset; productId must be set for the entity lookup and updateInter
        // for writePackage before execute runs.
        return new InstallTask();
    }

    /**
     * Installs the downloaded (or local) package of one product through its UpdateInter.
     */
    public final class InstallTask extends NamedRunnable {
        UpdateInter updateInter;
        String productId;
        String localPath;
        InstallListener listener;
        boolean versionChecked;

        InstallTask() {
            super("install task");
        }

        public InstallTask setUpdateInter(UpdateInter updateInter) {
            this.updateInter = updateInter;
            return this;
        }

        public InstallTask setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public InstallTask setLocalPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public InstallTask setListener(InstallListener listener) {
            this.listener = listener;
            return this;
        }

        public InstallTask setVersionChecked(boolean versionChecked) {
            this.versionChecked = versionChecked;
            return this;
        }

        /**
         * Installs the local path when one is set, else the product's downloaded package; a
         * downloaded package is remembered with RebootUpdateStore so RebootTask can settle it after
         * the reboot. A missing file fails with 7002.
         */
        @Override
        protected void execute() {
            // All outcomes, including the early failures below, reach the listener through this
            // wrapper and so through post; with a null listener they are dropped.
            UpgradeBuilder callback = new UpgradeBuilder(listener);
            OtaEntity entity;
            try {
                entity = OtaAgentPolicy.getOtaEntityController().getEntityByProduct(productId);
            } catch (FotaException e) {
                Logger.error("InstallTask", "execute() no product " + productId, e);
                // An unknown product ends the task with 1001 before any file is looked at.
                callback.onUpgradeFail(1001);
                return;
            }
            // A local path wins over the entity's file, but the entity must still exist because
            // the lookup above comes first.
            String path = localPath != null ? localPath : entity.getFilePath();
            if (path == null || !new File(path).exists()) {
                Logger.warn("InstallTask", "execute() package not found: " + path);
                // The client status is set to UPGRADE_FAIL only when the default status mechanism
                // is on; the 7002 failure is reported either way.
                if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                    OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.UPGRADE_FAIL);
                }
                callback.onUpgradeFail(7002);
                return;
            }
            VersionInfo versionInfo = entity.getVersionInfo();
            // Only a downloaded package whose version info has both versionName and deltaID is
            // recorded; a local path skips this, so nothing is left for after the reboot.
            if (localPath == null && versionInfo != null && versionInfo.versionName != null && versionInfo.deltaID != null) {
                // The recovery time is saved before the update info, both ahead of writePackage,
                // so they exist even if the write ends in a reboot.
                RebootUpdateStore.saveRecoveryTime();
                RebootUpdateStore.saveUpdateInfo(productId, new File(path), versionInfo);
            }
            Logger.info("InstallTask", "execute() write package " + path);
            // The engine reports through callback, whose methods each post to the listener.
            updateInter.writePackage(path, callback);
        }

        @Override
        public String toString() {
            // updateInter and listener are left out of the text.
            return "InstallTask{productId=" + productId + ", localPath=" + localPath
                    + ", versionChecked=" + versionChecked + "}";
        }
    }

    /**
     * Hands the install progress and result on to the listener on the handler's thread.
     */
    public final class UpgradeBuilder implements InstallListener {
        final InstallListener listener;
        int progress;
        /**
         * The latest values are stored here; UpgradeProgressRunnable is given this builder, not
         * the two numbers.
         */
        int total;

        public UpgradeBuilder(InstallListener listener) {
            this.listener = listener;
        }

        @Override
        public void onUpgradeProgress(int progress, int total) {
            this.progress = progress;
            this.total = total;
            if (listener != null) {
                post(new UpgradeProgressRunnable(this, listener));
            }
        }

        @Override
        public void onUpgradeSuccess() {
            if (listener != null) {
                post(new UpgradeSuccessRunnable(this, listener));
            }
        }

        @Override
        public void onUpgradeFail(int code) {
            if (listener != null) {
                // The code is passed on unchanged, e.g. 1001 or 7002 from InstallTask.
                post(new UpgradeFailRunnable(this, listener, code));
            }
        }
    }

    // ------------------------------------------------------------------ reports

    public ReportTask newReportTask() {
        // create must be called before the task runs, since execute reads entity without a null
        // test.
        return new ReportTask();
    }

    /**
     * Saves a product's upgrade result and sends what is pending.
     */
    public final class ReportTask extends NamedRunnable {
        OtaEntity entity;
        int code;

        ReportTask() {
            super("report upgrade result task");
        }

        public ReportTask create(OtaEntity entity, int code) {
            this.entity = entity;
            this.code = code;
            return this;
        }

        @Override
        protected void execute() {
            // With no version info the result is saved with a null deltaId rather than skipped.
            String deltaId = entity.getVersionInfo() == null ? null : entity.getVersionInfo().deltaID;
            ReportManager.getInstance().setUpgradeResult(entity.getProductInfo().productId, code, deltaId);
            // The result is saved first so that reportAll sends it along with any earlier unsent
            // reports.
            ReportManager.getInstance().reportAll();
        }
    }

    public DownloadResultBuilder newBuilder() {
        return new DownloadResultBuilder();
    }

    /**
     * Saves a product's download result and sends what is pending.
     */
    public final class DownloadResultBuilder extends NamedRunnable {
        OtaEntity entity;
        int code;
        /**
         * Paired in execute with System.currentTimeMillis() as the end time, so it should come
         * from the same clock.
         */
        long start;

        DownloadResultBuilder() {
            super("report download result task");
        }

        /**
         * Fills all three fields; called before enqueuing, since execute uses entity directly.
         */
        public DownloadResultBuilder build(OtaEntity entity, int code, long start) {
            this.entity = entity;
            this.code = code;
            this.start = start;
            return this;
        }

        @Override
        protected void execute() {
            ReportManager.getInstance().saveDownloadResult(entity, code, start, System.currentTimeMillis());
            ReportManager.getInstance().reportAll();
        }
    }

    // ------------------------------------------------------------------ SOTA

    /**
     * Asks the server for the package names of the apps it manages.
     */
    public final class CheckAllBuilder extends NamedRunnable {
        final CheckAllAppListener listener;

        public CheckAllBuilder(CheckAllAppListener listener) {
            super("sota check all app task");
            this.listener = listener;
        }

        @Override
        protected void execute() {
            // The request is made before the listener test, so it runs even when there is no
            // listener.
            CommonResponse<List<String>> response = SotaAppInfoManager.getPackageList();
            if (listener == null) {
                return;
            }
            // Success needs a response that is non-null and isOK; anything else goes through
            // postFailure, giving -1, the network case or the server's code.
            if (response != null && response.isOK) {
                post(new CheckAllSuccessRunnable(this, response));
            } else {
                postFailure(listener, response);
            }
        }
    }

    /**
     * Asks the server for the new version of the calling app itself.
     */
    public final class AppInfoBuilder extends NamedRunnable {
        final CheckSelfListener listener;

        public AppInfoBuilder(CheckSelfListener listener) {
            super("sota check self task");
            this.listener = listener;
        }

        @Override
        protected void execute() {
            CommonResponse<NewAppInfo> response = SotaAppInfoManager.getSelfApkInfo();
            if (listener == null) {
                return;
            }
            if (response != null && response.isOK) {
                post(new AppInfoSuccessRunnable(this, response));
            } else {
                // Unlike the other SOTA checks, a failure here skips postFailure and hands the
                // whole response, possibly null, to AppInfoFailRunnable.
                post(new AppInfoFailRunnable(this, response));
            }
        }
    }

    /**
     * Asks the server for the new versions of the installed apps.
     */
    public final class ListBuilder extends NamedRunnable {
        final CheckNewVersionListener listener;

        public ListBuilder(CheckNewVersionListener listener) {
            super("sota check new version task");
            this.listener = listener;
        }

        @Override
        protected void execute() {
            CommonResponse<List<NewAppInfo>> response = SotaAppInfoManager.getApkInfoList(null);
            if (listener == null) {
                return;
            }
            if (response != null && response.isOK) {
                post(new ListSuccessRunnable(this, response));
            } else {
                // Same failure mapping as CheckAllBuilder: network error 3003, null response -1,
                // else the response's code.
                postFailure(listener, response);
            }
        }
    }

    /**
     * Installs one APK.
     */
    public final class InstallBuilder extends NamedRunnable {
        NewAppInfo apkInfo;
        /**
         * Defaults to false unless setSilent is called.
         */
        boolean silent;

        public InstallBuilder() {
            super("sota install task");
        }

        public InstallBuilder setNewApkInfo(NewAppInfo apkInfo) {
            this.apkInfo = apkInfo;
            return this;
        }

        public InstallBuilder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        @Override
        protected void execute() {
            // No listener is involved: nothing is posted, and the outcome is left to the
            // installer.
            ApkInstaller.getInstance().installApk(apkInfo, silent);
        }
    }

    public LogoutBuilder newLogoutBuilder() {
        // A new builder each call, bound to this singleton.
        return new LogoutBuilder();
    }

    /**
     * Gives the logout callback, which tells the listeners that the connection is closed.
     */
    public final class LogoutBuilder {
        public ILogoutCallback getCallback() {
            // Each call makes a new LogoutCallback bound to this builder.
            return new LogoutCallback(this);
        }
    }
}
