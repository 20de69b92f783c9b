/*
 * Static helpers for the update flow. They convert a server version record into NewVersionInfo,
 * reboot the device or return to the home screen through the context in OtaAgentPolicy.sCx, and
 * check a system property with a shell command. They also choose a log file location and keep a
 * persisted download counter in SPFTool under one key.
 */
package com.selmero.fota.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.selmero.log.Logger;
import com.selmero.fota.data.remote.NewVersionInfo;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.mqtt_libs.utils.ShellUtils;

import java.io.File;

/**
 * device operation tool help
 *
 */
public class OtaDeviceUtils {

    private static String downloadFrequencyKey = "DOWNLOAD_FREQUENCY";

    /**
     * Copies eight fields one by one into a new NewVersionInfo; only these fields are taken from
     * info.
     */
    public static NewVersionInfo convertVersionInfo(VersionInfo info) {
        NewVersionInfo newVersionInfo = new NewVersionInfo();
        newVersionInfo.content = info.content;
        newVersionInfo.deltaID = info.deltaID;
        newVersionInfo.deltaUrl = info.deltaUrl;
        newVersionInfo.md5sum = info.md5sum;
        newVersionInfo.oldVersionName = info.oldVersionName;
        newVersionInfo.versionAlias = info.versionAlias;
        newVersionInfo.versionName = info.versionName;
        newVersionInfo.fileSize = info.fileSize;
        return newVersionInfo;
    }

    public static void rebootDevice() {
        Intent intent = new Intent("android.intent.action.REBOOT");
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        OtaAgentPolicy.sCx.sendBroadcast(intent);
    }

    public static void moveToBackground() {
        Logger.d("iport", "move to back");
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context used is not an Activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OtaAgentPolicy.sCx.startActivity(home);
    }

    /**
     * abupdate系统是否开启
     */
    public static boolean isSelmeRoEnabled() {
        // Runs getprop through the shell. A non-zero result yields false; on success, any output
        // containing "true" yields true.
        ShellUtils.CommandResult selmeRo = ShellUtils.execCmd("getprop ro.build.ab_update",
            false);
        if (selmeRo.result == 0) {
            return selmeRo.successMsg.contains("true");
        }
        return false;
    }

    /**
     * 获取log日志存储路径
     */
    public static String getLogFilePath(Context context) {
        // Picks one of three locations for iport_log.txt. With external storage mounted, it uses
        // the app's external cache dir on API 23 and up, and the external storage root below that.
        // Otherwise it uses the internal cache dir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return context.getExternalCacheDir() + "/iport_log.txt";
            } else {
                return Environment.getExternalStorageDirectory() + "/iport_log.txt";
            }
        } else {
            //系统内置存储
            return context.getCacheDir().getAbsolutePath() + File.separator + "iport_log.txt";
        }
    }

    /**
     * Reads, then writes through the two methods below: with nothing stored yet the count reads 0
     * and becomes 1.
     */
    public static void incrementDownloadFrequency() {
        int times = getDownloadFrequency();
        setDownloadFrequency(times + 1);
    }

    public static void setDownloadFrequency(int times) {
        SPFTool.putInt(downloadFrequencyKey, times);
    }

    public static int getDownloadFrequency() {
        return SPFTool.getInt(downloadFrequencyKey, 0);
    }
}
