package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadInfo;
import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;

/**
 * The listener SotaDownloadTask hands to the download library. A finished, verified download is
 * renamed from .apk.temp to .apk, where the installer looks for it; subclasses overriding
 * on_success call super first.
 */
public abstract class DownloadListener implements com.selmero.iot_download_libs.DownloadListener {

    @Override
    public void on_success(DownloadInfo info) {
        //下载成功之后需要将临时文件改为正式文件
        String apkPath = info.file_path.replace(".apk.temp", ".apk");
        if (new File(info.file_path).exists()) {
            File apk = new File(apkPath);
            // An earlier .apk of that name is removed first, because File.renameTo may fail onto
            // an existing file.
            if (apk.exists()) {
                apk.delete();
            }
            FileUtil.fileRename(info.file_path, apkPath);
        }
        Logger.log("SotaDownloadListener", "on_success() apk:" + apkPath);
    }
}
