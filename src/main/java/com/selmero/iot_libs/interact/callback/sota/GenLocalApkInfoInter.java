package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.iot_libs.data.remote.ApkInfo;

//通过文件全路径生成apk信息
public interface GenLocalApkInfoInter {
    /**
     * Builds an ApkInfo from the full path of a local apk file.
     */
    public ApkInfo genlocalApkInfo(String localPath);
}
