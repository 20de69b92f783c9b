/*
 * Reports a CheckResultBuilder response to its listener: onCheckSuccess with the result list when
 * isOK is true, otherwise onCheckFail with the response's errorCode.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

final class CheckResultRunnable implements Runnable {
    final DownloadTaskBuilder.CheckResultBuilder owner;
    final CommonResponse response;
    CheckResultRunnable(DownloadTaskBuilder.CheckResultBuilder owner, CommonResponse response) {
        this.owner = owner;
        this.response = response;
    }
    @Override
    public final void run() {
        // response must be non-null; isOK alone picks the branch.
        if (response.isOK) {
            owner.listener.onCheckSuccess((List) response.getResult());
        } else {
            owner.listener.onCheckFail(response.errorCode);
        }
    }
}
