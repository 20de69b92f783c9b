/*
 * Passes a ListBuilder response's result, cast to a raw List, to the builder listener's onSuccess;
 * response must be non-null when it runs.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

final class ListSuccessRunnable implements Runnable {
    final DownloadTaskBuilder.ListBuilder owner;
    final CommonResponse response;
    ListSuccessRunnable(DownloadTaskBuilder.ListBuilder owner, CommonResponse response) {
        this.owner = owner;
        this.response = response;
    }
    @Override
    public final void run() {
        owner.listener.onSuccess((List) response.getResult());
    }
}
