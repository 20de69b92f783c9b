/*
 * Checks for new versions of installed apps, either synchronously through SotaAppInfoManager or by
 * queueing a ListBuilder on that manager's dispatcher. The callback handler, set by
 * setCallbackToMain, is handed to the shared DownloadTaskBuilder instance before each enqueue.
 */
package com.selmero.iot_libs.engine.sota.task;

import android.os.Handler;
import android.os.Looper;

import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.SotaAppInfoManager;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.sota.CheckNewVersionListener;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

/**
 * Fetches the new versions of the installed apps the server knows, either synchronously or queued
 * on the dispatcher.
 */
public class CheckNewVersionTask {

    /**
     * Stays null until setCallbackToMain is called.
     */
    Handler handler;

    public CheckNewVersionTask setCallbackToMain(){
        // Callbacks will be posted on the main thread's looper.
        handler=new Handler(Looper.getMainLooper());
        return this;
    }

    public CommonResponse<List<NewAppInfo>> executed(){
        // Runs on the calling thread and passes null to getApkInfoList.
        return SotaAppInfoManager.getInstance().getApkInfoList(null);
    }

    public void enqueue(CheckNewVersionListener listener){
        DownloadTaskBuilder builder = DownloadTaskBuilder.getInstance();
        // The builder is a shared instance, so this replaces any handler set earlier; without
        // setCallbackToMain it sets null.
        builder.setHandler(handler);
        // ListBuilder is an inner class bound to the builder, so it sees the handler just set.
        SotaAppInfoManager.getInstance().getDispatcher().enqueue(
                builder.new ListBuilder(listener));
    }
}
