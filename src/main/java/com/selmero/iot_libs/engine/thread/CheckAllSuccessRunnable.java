/*
 * Delivers the result of a CheckAllBuilder response to its listener's onSuccess as a list of
 * strings.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

final class CheckAllSuccessRunnable implements Runnable {
    final DownloadTaskBuilder.CheckAllBuilder owner;
    final CommonResponse response;
    CheckAllSuccessRunnable(DownloadTaskBuilder.CheckAllBuilder owner, CommonResponse response) {
        this.owner = owner;
        this.response = response;
    }
    @Override
    public final void run() {
        // The cast is unchecked; element types are only checked when the listener reads them.
        owner.listener.onSuccess((List<String>) response.getResult());
    }
}
