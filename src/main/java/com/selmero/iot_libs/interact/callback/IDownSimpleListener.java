/*
 * Adapts the download library's DownloadListener to simpler hooks keyed by each download's extra
 * string. The public hooks are empty, so subclasses override only the ones they need. On a single
 * success it turns the temporary file into the final one before calling onSuccess. On batch finish
 * it converts the info lists into names and a status map, triggers a download success or failure
 * event, and then calls onFinished.
 */
package com.selmero.iot_libs.interact.callback;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadInfo;
import com.selmero.iot_download_libs.DownloadListener;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IDownSimpleListener implements DownloadListener {

    public static final String TAG = IDownSimpleListener.class.getSimpleName();

    public void onSuccess(String extraStr, File file) {
    }

    public void onFailed(String extraStr, int error_code) {
    }

    public void onDownloadProgress(String extraStr, long cur, long total, int progress) {
    }

    public void onCancel() {
    }

    public void onFinished(List<String> successList, Map<String, Integer> failedStatusMap) {
    }

    @Override
    public void on_start() {
    }

    @Override
    public void on_progress(DownloadInfo info, int progress, long cur, long total) {
        // Reorders the library's progress, cur, total into extra, cur, total, progress.
        onDownloadProgress(info.str_extra, cur, total, progress);
    }

    @Override
    public void on_all_progress(int progress, long cur, long total) {
    }

    @Override
    public void on_success(DownloadInfo info) {
        //下载成功之后需要将临时文件改为正式文件
        String newPath = info.file_path.replace(".temp", "");
        File src = new File(info.file_path);
        // If the temp file is missing, nothing is renamed, but onSuccess still receives the final
        // path.
        if (src.exists()) {
            // 存在文件，需要先删除，再改名
            File dest = new File(newPath);
            // An existing file at the final path is deleted first so the rename can take its name.
            if (dest.exists()) {
                boolean result = dest.delete();
                Logger.log("iport", "delete file path: " + newPath + ", result: " + (result ? "success" : "failed"));
            }

            //重命名
            FileUtil.fileRename(info.file_path, newPath);
        }
        onSuccess(info.str_extra, new File(newPath));
    }

    @Override
    public void on_failed(DownloadInfo info) {
        onFailed(info.str_extra, info.download_status);
    }

    @Override
    public void on_manual_cancel() {
        onCancel();
    }

    @Override
    public void on_finished(List<DownloadInfo> list_success, List<DownloadInfo> list_failed) {
        List<String> successList = new ArrayList<>();
        // Keyed by extra string, so two failed downloads with the same extra keep only the last
        // status.
        Map<String, Integer> failedStatusMap = new HashMap<>();
        if (list_success != null) {
            for (DownloadInfo info : list_success) {
                successList.add(info.str_extra);
            }
        }
        if (list_failed != null) {
            for (DownloadInfo info : list_failed) {
                failedStatusMap.put(info.str_extra, info.download_status);
            }
        }
        //差分包下载结束
        int triggerCode = EventTrackCode.DOWNLOAD_SUCCESS_CODE;
        // Any failed item makes the event a failure. A null or empty failed list counts as
        // success, even when nothing succeeded.
        if (list_failed != null && list_failed.size() > 0) {
            triggerCode = EventTrackCode.DOWNLOAD_FAILED_CODE;
        }

        // The event is triggered before the subclass's onFinished runs.
        ReportManager.getInstance().triggerEvent(triggerCode);

        onFinished(successList, failedStatusMap);
    }
}
