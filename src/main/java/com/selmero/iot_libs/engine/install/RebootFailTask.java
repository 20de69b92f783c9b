/*
 * Runnable that hands a stored error code to an IRebootUpgradeCallBack's onError when run.
 * UpgradeInstaller creates one for each reboot-upgrade failure and posts it to a main-looper
 * Handler.
 */
package com.selmero.iot_libs.engine.install;

import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;

final class RebootFailTask implements Runnable {

    final UpgradeInstaller owner;
    final IRebootUpgradeCallBack callback;
    final int errorCode;

    RebootFailTask(UpgradeInstaller owner, IRebootUpgradeCallBack callback, int errorCode) {
        this.owner = owner;
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        callback.onError(errorCode);
    }
}
