/*
 * Decides whether a client trigger should check and notify, based on the shared OTA status. It
 * flags the trigger as running for the whole pass. With the default status mechanism on, idle or
 * check-new-version runs a check, need-reboot sends a reboot notice, and an active check, download
 * or upgrade is skipped. Any other state resets the check period and reports an update in hand.
 * With the mechanism off, it always checks and notifies.
 */
package com.selmero.iot_libs.service;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.engine.trigger.CheckPeriod;

final class ClientTriggerTask extends NamedRunnable {
    final ClientTrigger trigger;

    ClientTriggerTask(ClientTrigger trigger, String format, Object... format_args) {
        super(format, format_args);
        this.trigger = trigger;
    }

    @Override
    protected final void execute() {
        // The flag stays true for the whole pass and is cleared in the finally block, even when a
        // branch throws.
        trigger.running = true;
        try {
            if (FotaParamController.getInstance().getParams().useDefaultClientStatusMechanism) {
                OtaStatusMgr otaStatusMgr = OtaStatusMgr.getInstance();

                // 使用默认的机制是处理升级状态，所以当状态处于idle和check new version状态的时候，认为升级没有进行
                if (otaStatusMgr.isIdle() || otaStatusMgr.isCheckNewVersion()) {
                    ClientTrigger.checkAndNotify(trigger);
                }else if (otaStatusMgr.isNeedReboot()){
                    ClientTrigger.notifyNeedReboot();
                }else if (otaStatusMgr.isChecking() || otaStatusMgr.isDownloading() || otaStatusMgr.isUpgrading()){
                    // No listener is notified in this branch, so a trigger that fires during an
                    // active OTA is dropped rather than queued.
                    Logger.warn("ClientTrigger", "check notify task is stopped,because OTA task is running: " + otaStatusMgr.getCurStatus().name());
                } else {
                    // Any remaining state resets the check period before telling the listener.
                    CheckPeriod.resetPeriod();
                    trigger.notifyUpdateInHand();
                }
            } else {
                // Without the default mechanism the OTA status is never consulted.
                ClientTrigger.checkAndNotify(trigger);
            }
        } finally {
            trigger.running = false;
        }
    }
}
