/*
 * Wraps a call to the listener's onNetError in a Runnable so it can be run or posted later.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.callback.sota.BaseListener;

final class NetErrorRunnable implements Runnable {
    final DownloadTaskBuilder outer;
    final BaseListener listener;
    NetErrorRunnable(DownloadTaskBuilder outer, BaseListener listener) {
        this.outer = outer;
        this.listener = listener;
    }
    @Override
    public final void run() {
        listener.onNetError();
    }
}
