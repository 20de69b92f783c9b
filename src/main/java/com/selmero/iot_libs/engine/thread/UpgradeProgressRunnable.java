package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.callback.InstallListener;

/**
 * Reports upgrade progress to an InstallListener.
 */
final class UpgradeProgressRunnable implements Runnable {
    final DownloadTaskBuilder.UpgradeBuilder outer;
    final InstallListener listener;

    UpgradeProgressRunnable(DownloadTaskBuilder.UpgradeBuilder outer, InstallListener listener) {
        this.outer = outer;
        this.listener = listener;
    }
    @Override
    public final void run() {
        // progress and total are read from the UpgradeBuilder when run executes, not when the
        // runnable is created, so a delayed run reports the values current at that moment.
        listener.onUpgradeProgress(outer.progress, outer.total);
    }
}
