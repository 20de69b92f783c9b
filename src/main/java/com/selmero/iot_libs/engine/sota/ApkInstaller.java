/*
 * Installs a downloaded APK whose path comes from the download task's file naming, either silently
 * through a pm install shell command or by handing the file to the system installer with a view
 * intent. Before installing an APK for this app's own package, it stores the new version code in
 * shared preferences.
 */
package com.selmero.iot_libs.engine.sota;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.task.SotaDownloadTask;
import com.selmero.iot_libs.utils.FileUtil;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.iot_libs.utils.ShellExecutor;

import java.io.File;

public class ApkInstaller {

    private static ApkInstaller instance;

    public static ApkInstaller getInstance() {
        if(instance == null) {
            synchronized (ApkInstaller.class) {
                if(instance == null)
                    instance = new ApkInstaller();
            }
        }
        return instance;
    }

    public static void installApk(NewAppInfo apkInfo, boolean isSilent) {
        String path = SotaDownloadTask.getInstance().genApkFileName(apkInfo);
        Logger.log("InstallApkManager", "installAPk() path:" + path);
        File file = new File(path);
        // Returns with no signal to the caller when the file has not been downloaded.
        if(!file.exists()) {
            return;
        }
        if(TextUtils.equals(OtaAgentPolicy.sCx.getPackageName(), apkInfo.getPackageName())) {
            SPFTool.putInt("key_self_packagename_version_code", apkInfo.getVersionCode());
        }
        if (isSilent) { // 静默安装
            String packageName = apkInfo.getPackageName();
            // the package name goes into a shell command line
            if (packageName == null || !packageName.matches("[A-Za-z0-9_.]+")) {
                return;
            }
            if (path != null && new File(path).exists()) {
                FileUtil.chmod(path);
                // -r replaces an already installed package and keeps its data; -i records the
                // given package name as the installer.
                ShellExecutor.CommandResult commandResult = ShellExecutor.execCommand("pm install -i " + packageName + " -r " + path);
                Logger.log("ApkUtils", "installBySilent() success msg : " + commandResult.successMsg);
                Logger.log("ApkUtils", "installBySilent() fail msg : " + commandResult.errorMsg);
            }
        } else { // 非静默安装
            Context context = OtaAgentPolicy.sCx;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            // Starting an activity from a context that is not an activity requires this new-task
            // flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
