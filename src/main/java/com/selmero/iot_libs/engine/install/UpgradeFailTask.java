/*
 * Runnable that passes a stored error code to an InstallListener's onUpgradeFail when run.
 * UpgradeInstaller posts one to its main-looper Handler for each failure that has a non-null
 * listener.
 */
package com.selmero.iot_libs.engine.install;

import com.selmero.iot_libs.interact.callback.InstallListener;

final class UpgradeFailTask implements Runnable {

    final UpgradeInstaller owner;
    final InstallListener listener;
    final int errorCode;

    UpgradeFailTask(UpgradeInstaller owner, InstallListener listener, int errorCode) {
        this.owner = owner;
        this.listener = listener;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        listener.onUpgradeFail(errorCode);
    }

}
