/*
 * Default generator that builds the local APK record for a package name by delegating to
 * ApkInfoUtils.
 */
package com.selmero.iot_libs.engine.sota;

import com.selmero.iot_libs.data.remote.ApkInfo;
import com.selmero.iot_libs.interact.callback.sota.GenLocalApkInfoInter;
import com.selmero.iot_libs.utils.ApkInfoUtils;

public final class LocalApkInfoGenerator implements GenLocalApkInfoInter {
    @Override
    public final ApkInfo genlocalApkInfo(String packageName) {
        return ApkInfoUtils.getApkInfo(packageName);
    }
}
