/*
 * Gets the list of package names from SotaAppInfoManager, either on the caller's thread through
 * executed or asynchronously by putting a CheckAllBuilder on the manager's dispatcher. Call
 * setCallbackToMain before enqueue to get a main-looper handler; otherwise the handler field is
 * still null when enqueue passes it on.
 */
package com.selmero.iot_libs.engine.sota.task;

import android.os.Handler;
import android.os.Looper;

import com.selmero.iot_libs.engine.sota.SotaAppInfoManager;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.sota.CheckAllAppListener;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

public class CheckAllAppTask {
    private Handler handler;

    public CheckAllAppTask setCallbackToMain(){
        handler=new Handler(Looper.getMainLooper());
        return this;
    }

    public CommonResponse<List<String>> executed(){
        return SotaAppInfoManager.getInstance().getPackageList();
    }

    public void enqueue(CheckAllAppListener listener){
        // The handler goes to the shared DownloadTaskBuilder instance, which then creates the
        // CheckAllBuilder.
        DownloadTaskBuilder.getInstance().setHandler(handler);
        Dispatcher dispatcher = SotaAppInfoManager.getInstance().getDispatcher();
        dispatcher.enqueue(DownloadTaskBuilder.getInstance().new CheckAllBuilder(listener));
    }
}
