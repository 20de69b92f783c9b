package com.selmero.iot_libs.interact.task;

import android.os.Handler;
import android.os.Looper;

import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;

/**
 * A version check of every product, run on the Dispatcher; the callback (may be null) is called
 * on the main thread.
 */
public class CheckVersionTask {

    public void enqueue(ICheckVersionCallback callback) {
        DownloadTaskBuilder builder = DownloadTaskBuilder.getInstance();
        // This is set on the shared builder before the task is queued, because the handler on the
        // main looper is what brings the callback to the main thread.
        builder.setHandler(new Handler(Looper.getMainLooper()));
        Dispatcher.getDispatcher().enqueue(builder.new CheckResultBuilder(callback));
    }
}
