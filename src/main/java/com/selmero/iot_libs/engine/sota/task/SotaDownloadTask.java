/*
 * Turns a list of NewAppInfo entries into DownloadEntity tasks for the singleton
 * DownloadLibManager and runs them either on the caller's thread or by enqueueing. A caller first
 * fills the list with addDLTask or addDLTasks, optionally calls setCallbackToMain, then calls
 * executed or enqueue. Both go through prepare, which registers the listener on DownloadSession,
 * skips APKs already on disk that FileUtil.validateFile accepts against the download MD5, and
 * queues the rest. Downloads write to a .apk.temp path beside the final .apk path, both built from
 * the configured download directory, app name and version name. State lives in one shared
 * instance, so all callers share the list and the flag.
 */
package com.selmero.iot_libs.engine.sota.task;

import com.selmero.log.Logger;
import com.selmero.iot_download_libs.DownloadEntity;
import com.selmero.iot_download_libs.DownloadLibManager;
import com.selmero.iot_download_libs.DownloadSession;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.interact.callback.sota.DownloadListener;
import com.selmero.iot_libs.interact.callback.sota.SotaInterceptListenerImpl;
import com.selmero.iot_libs.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SotaDownloadTask {

    private static final String TAG = "SotaDownloadTask";

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SotaDownloadTask mInstance;
    /**
     * Kept across calls because the instance is shared; prepare passes it to DownloadSession on
     * every run.
     */
    private boolean callbackToMain = false;
    /**
     * Apps for the next executed or enqueue; each add method clears it first, so it holds only the
     * latest batch.
     */
    private List<NewAppInfo> newAppInfos = new ArrayList<>();

    public static SotaDownloadTask getInstance() {
        if (mInstance == null) {
            synchronized (SotaDownloadTask.class) {
                if (mInstance == null)
                    mInstance = new SotaDownloadTask();
            }
        }
        return mInstance;
    }

    public SotaDownloadTask addDLTask(NewAppInfo info) {
        newAppInfos.clear();
        this.newAppInfos.add(info);
        return this;
    }

    public SotaDownloadTask addDLTasks(List<NewAppInfo> list){
        newAppInfos.clear();
        this.newAppInfos.addAll(list);
        return this;
    }

    /**
     * Downloads on the caller's thread. If every file is already complete, nothing runs and the
     * listener is only given to notifyResult.
     */
    public void executed(DownloadListener listener) {
        if (prepare(listener, callbackToMain))
            DownloadLibManager.getInstance().startDownload(listener);
        else {
            Logger.debug(TAG, "download prepare failed");
            return;
        }
    }

    public synchronized boolean downloadCancel() {
        Logger.info(TAG, "%s%s%s", "--------------------------", "Download Cancel",
                "--------------------------");
        DownloadLibManager.getInstance().cancelAll();
        return true;
    }

    /**
     * Builds a fresh entity with the same URL, temp path, size and verify code that prepare used,
     * and passes it to cancel to identify the task.
     */
    public synchronized boolean downloadCancelOne(NewAppInfo info) {
        DownloadEntity task = prepare(info);
        Logger.info(TAG, "%s%s%s", "--------------------------", "Download Cancel",
                "--------------------------");
        DownloadLibManager.getInstance().cancel(task);
        return true;
    }

    /**
     * 异步入队
     */
    public void enqueue(DownloadListener listener) {
        // A false result from prepare means nothing was queued; prepare has already called
        // DownloadSession.notifyResult.
        if (prepare(listener, callbackToMain))
            DownloadLibManager.getInstance().enqueue(listener);
        else {
            Logger.debug(TAG, "download prepare failed");
            return;
        }
    }

    public SotaDownloadTask setCallbackToMain(boolean callbackToMain) {
        this.callbackToMain = callbackToMain;
        return this;
    }

    /**
     * 下载临时文件名
     */
    public String genTempFileName(NewAppInfo info) {
        // Example: with downloadApkDir "/data/apk", app name "Demo" and version "1.2" this yields
        // "/data/apk/Demo_1.2.apk.temp".
        StringBuilder builder = new StringBuilder();
        builder.append(OtaAgentPolicy.getParamsController().getParams().sotaConfig.downloadApkDir)
                .append(File.separator)
                .append(fileNamePart(info.getAppName()))
                .append("_")
                .append(fileNamePart(info.getVersionName()))
                .append(".apk.temp");
        return builder.toString();
    }

    /**
     * 目标apk文件名（完整下载后名字）
     */
    public String genApkFileName(NewAppInfo info) {
        // Same path as genTempFileName without ".temp"; prepare checks this file to decide whether
        // a download can be skipped.
        StringBuilder builder = new StringBuilder();
        builder.append(OtaAgentPolicy.getParamsController().getParams().sotaConfig.downloadApkDir)
                .append(File.separator)
                .append(fileNamePart(info.getAppName()))
                .append("_")
                .append(fileNamePart(info.getVersionName()))
                .append(".apk");
        return builder.toString();
    }

    /**
     * Keeps a name component inside the download directory by replacing path separators.
     */
    private static String fileNamePart(String part) {
        // A null part is returned as null, and StringBuilder.append then writes the text "null"
        // into the path.
        if (part == null) {
            return null;
        }
        // Example: "a/b\c" becomes "a_b_c".
        return part.replace('/', '_').replace('\\', '_');
    }

    /**
     * Builds the same entity that prepare creates for one app, without checking for a finished
     * file or adding it to the manager.
     */
    private DownloadEntity prepare(NewAppInfo info) {
        String filePath = genTempFileName(info);
        DownloadEntity dlTask = new DownloadEntity()
                .setUrl(info.getDownUrl())
                .setFilePath(filePath)
                .setFileSize(info.getDownSize())
                .setVerifyCode(info.getDownMd5());
        dlTask.setTag(info);
        return dlTask;
    }

    /**
     * 每次new一个新interceptListener，唯一对应listener
     */
    private boolean prepare(DownloadListener listener, boolean callbackToMain) {
        // The listener and interceptor are set on the shared DownloadSession, so a later prepare
        // replaces those of an earlier one.
        SotaInterceptListenerImpl interceptListener = new SotaInterceptListenerImpl();
        DownloadSession.getInstance()
                .setListener(listener)
                .setCallbackToMain(callbackToMain)
                .setInterceptor(interceptListener);

        // Entries whose final APK is already valid are collected here; tasksNotFinished is never
        // filled, so notifyResult receives an empty second list.
        List<DownloadEntity> tasksFinished = new ArrayList<>();
        List<DownloadEntity> tasksNotFinished = new ArrayList<>();
        for (NewAppInfo info : newAppInfos) {
            String filePath = genTempFileName(info), apkPath = genApkFileName(info);
            DownloadEntity dlTask = new DownloadEntity()
                    .setUrl(info.getDownUrl())
                    .setFilePath(filePath)
                    .setFileSize(info.getDownSize())
                    .setVerifyCode(info.getDownMd5());
            // The tag links the entity back to its NewAppInfo.
            dlTask.setTag(info);
            // The download is skipped only when the final .apk exists and validates against the
            // expected MD5; a missing or mismatched file goes to the else branch and is queued
            // again under the .temp path.
            if (new File(apkPath).exists() && FileUtil.validateFile(apkPath, info.getDownMd5())) {//下载完成 效验通过
                DownloadSession.getInstance().markCompleted(dlTask);
                tasksFinished.add(dlTask);
            } else {
                DownloadLibManager.getInstance().addTask(dlTask);
            }
        }
        // The manager's whole queue is checked, not just entries added in this loop. Example: two
        // apps with one already valid give one addTask, size 1, and true; if both are valid and
        // the queue is empty, notifyResult gets both as finished and false is returned.
        if (DownloadLibManager.getInstance().getQueue().size() > 0) {
            return true;
        } else {
            DownloadSession.getInstance().notifyResult(tasksFinished, tasksNotFinished);
            return false;
        }
    }
}
