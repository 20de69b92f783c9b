package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.iot_libs.data.remote.ApkInfo;

public interface GenLocalApkInfoInter {
    /**
     * Builds an ApkInfo for an installed app from its package name.
     */
    public ApkInfo genlocalApkInfo(String packageName);
}
