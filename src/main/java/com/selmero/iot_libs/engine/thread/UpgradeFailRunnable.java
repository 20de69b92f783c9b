package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.interact.callback.InstallListener;

/**
 * Delivers an upgrade failure to an InstallListener by calling onUpgradeFail with the code
 * captured when the runnable was built.
 */
final class UpgradeFailRunnable implements Runnable {
    final DownloadTaskBuilder.UpgradeBuilder outer;
    final InstallListener listener;
    final int code;

    UpgradeFailRunnable(DownloadTaskBuilder.UpgradeBuilder outer, InstallListener listener, int code) {
        this.outer = outer;
        this.listener = listener;
        this.code = code;
    }
    @Override
    public final void run() {
        listener.onUpgradeFail(code);
    }
}
