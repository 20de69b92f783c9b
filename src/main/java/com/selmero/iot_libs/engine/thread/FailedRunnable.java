/*
 * Calls onFailed on the given BaseListener with the error code captured at construction, so the
 * call can run later on any thread.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.callback.sota.BaseListener;

final class FailedRunnable implements Runnable {
    final DownloadTaskBuilder outer;
    final BaseListener listener;
    final int errorCode;

    FailedRunnable(DownloadTaskBuilder outer, BaseListener listener, int errorCode) {
        this.outer = outer;
        this.listener = listener;
        this.errorCode = errorCode;
    }
    @Override
    public final void run() {
        listener.onFailed(errorCode);
    }
}
