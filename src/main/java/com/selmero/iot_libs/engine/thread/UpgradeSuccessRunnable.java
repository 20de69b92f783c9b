package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.callback.InstallListener;

/**
 * Tells an InstallListener that the upgrade succeeded by calling onUpgradeSuccess when run.
 */
final class UpgradeSuccessRunnable implements Runnable {
    final DownloadTaskBuilder.UpgradeBuilder outer;
    final InstallListener listener;

    UpgradeSuccessRunnable(DownloadTaskBuilder.UpgradeBuilder outer, InstallListener listener) {
        this.outer = outer;
        this.listener = listener;
    }
    @Override
    public final void run() {
        listener.onUpgradeSuccess();
    }
}
