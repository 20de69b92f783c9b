/*
 * Hands a successful AppInfoBuilder response to its listener's onSuccess.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.interact.response.CommonResponse;

final class AppInfoSuccessRunnable implements Runnable {
    final DownloadTaskBuilder.AppInfoBuilder owner;
    final CommonResponse response;
    AppInfoSuccessRunnable(DownloadTaskBuilder.AppInfoBuilder owner, CommonResponse response) {
        this.owner = owner;
        this.response = response;
    }
    @Override
    public final void run() {
        // response must be non-null, and its result is cast to NewAppInfo only when the runnable
        // runs.
        owner.listener.onSuccess((NewAppInfo) response.getResult());
    }
}
