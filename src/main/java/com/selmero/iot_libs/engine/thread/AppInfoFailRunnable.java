/*
 * Passes an AppInfoBuilder failure to that builder's listener as onFailed, with the response's
 * errorCode, or -1 when there is no response.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.response.CommonResponse;

final class AppInfoFailRunnable implements Runnable {
    final DownloadTaskBuilder.AppInfoBuilder owner;
    final CommonResponse response;
    AppInfoFailRunnable(DownloadTaskBuilder.AppInfoBuilder owner, CommonResponse response) {
        this.owner = owner;
        this.response = response;
    }
    @Override
    public final void run() {
        owner.listener.onFailed(response == null ? -1 : response.errorCode);
    }
}
