/*
 * Installs an APK described by a NewAppInfo through ApkInstaller, either directly in executed or
 * by queueing an InstallBuilder on the SotaAppInfoManager dispatcher. Both setters return this, so
 * calls can be chained before executed or enqueue.
 */
package com.selmero.iot_libs.engine.sota.task;

import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.ApkInstaller;
import com.selmero.iot_libs.engine.sota.SotaAppInfoManager;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;

public class InstallTask {
    private NewAppInfo apkInfo;
    private boolean installSilent=false;

    public InstallTask setNewApkInfo(NewAppInfo apkInfo)
    {
        this.apkInfo=apkInfo;
        return this;
    }

    public InstallTask setInstallSilent(boolean installSilent)
    {
        this.installSilent=installSilent;
        return this;
    }

    public void executed(){
        ApkInstaller.getInstance().installApk(apkInfo,installSilent);
    }

    /**
     * The info and silent flag are read when enqueue runs, so setter calls made afterwards don't
     * change the queued builder.
     */
    public void enqueue(){
        DownloadTaskBuilder builder = DownloadTaskBuilder.getInstance();
        SotaAppInfoManager.getInstance().getDispatcher().enqueue(
                builder.new InstallBuilder().setNewApkInfo(apkInfo).setSilent(installSilent));
    }
}
