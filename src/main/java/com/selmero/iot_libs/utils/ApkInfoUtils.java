/*
 * Looks up an installed package through the PackageManager of the SDK's stored context and returns
 * its label, versionCode and versionName as an ApkInfo. A package that is not found is logged and
 * reported with versionCode -1 instead of throwing.
 */
package com.selmero.iot_libs.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.remote.ApkInfo;
import com.selmero.log.Logger;

public class ApkInfoUtils {

    /**
     * Name and version of an installed package; a package that is not installed gives versionCode
     * -1 and no name.
     */
    public static ApkInfo getApkInfo(String packageName) {
        // OtaAgentPolicy.sCx has to be set before this is called.
        PackageManager pm = OtaAgentPolicy.sCx.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            String appName = info.applicationInfo == null ? null
                    : String.valueOf(info.applicationInfo.loadLabel(pm));
            return new ApkInfo(appName, packageName, info.versionCode, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("ApkInfoUtils", "getApkInfo() not installed: " + packageName);
            return new ApkInfo(null, packageName, -1, null);
        }
    }
}
