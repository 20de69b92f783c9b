/*
 * Looks up update info for the running app through SotaAppInfoManager.getSelfApkInfo, either
 * synchronously through executed or asynchronously through an AppInfoBuilder queued on the
 * manager's dispatcher. setCallbackToMain has to come before enqueue to have any effect.
 */
package com.selmero.iot_libs.engine.sota.task;

import android.os.Handler;
import android.os.Looper;

import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.SotaAppInfoManager;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.sota.CheckSelfListener;
import com.selmero.iot_libs.interact.response.CommonResponse;

public class CheckSelfTask {

    /**
     * Null until setCallbackToMain runs; enqueue hands it to the shared DownloadTaskBuilder either
     * way.
     */
    Handler handler;

    public CheckSelfTask setCallbackToMain(){
        handler=new Handler(Looper.getMainLooper());
        return this;
    }

    public CommonResponse<NewAppInfo> executed(){
        return SotaAppInfoManager.getInstance().getSelfApkInfo();
    }

    public void enqueue(CheckSelfListener listener){
        DownloadTaskBuilder builder = DownloadTaskBuilder.getInstance();
        builder.setHandler(handler);
        SotaAppInfoManager.getInstance().getDispatcher().enqueue(
                builder.new AppInfoBuilder(listener));
    }
}
