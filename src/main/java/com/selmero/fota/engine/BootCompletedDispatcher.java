/*
 * Waits for initialization to be marked complete. Then, if a downloaded package is waiting and the
 * policy forces an update on reboot, it starts the install action in OtaService with the
 * UPGRADE_FORCE trigger.
 */
package com.selmero.fota.engine;

import com.selmero.fota.data.constant.TRIGGER;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.utils.CountdownTimer;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.NamedRunnable;

/**
 * 开机后 是否有安装激活
 */
public class BootCompletedDispatcher extends NamedRunnable {

    public BootCompletedDispatcher() {
        super("BootCompletedDispatcher");
    }

    @Override
    protected void execute() {
        // Completion is judged by the flag that InitTask.markInitCompleted sets; the limit is 10 *
        // 1000 = 10000 ms.
        CountdownTimer.create()
                .setTimeoutMillis(10 * 1000)
                .setConditionChecker(() -> InitTask.isInitCompleted())
                .startTimer(false, new CountdownTimer.TimeoutCallback() {
                    @Override
                    public void onComplete() {
                        // Only a finished download is installed; any other status ends here.
                        if (OtaStatusMgr.getInstance().getCurStatus() != OtaStatus.DOWNLOAD_FINISHED) {
                            return;
                        }

                        OtaEntity mainEntity;
                        // Without a main entity there is no policy to consult, so the failure is
                        // printed and nothing is installed.
                        try {
                            mainEntity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
                        } catch (FotaException e) {
                            e.printStackTrace();
                            return;
                        }
                        PolicyManager policyManager = mainEntity.getPolicyManager();
                        if (policyManager.isRebootUpdateForce()) {
                            //安装
                            OtaService.startAction("action_com_selmero_install_task", TRIGGER.UPGRADE.UPGRADE_FORCE.name());
                        }
                    }

                    // Left empty: if initialization does not complete in time, no install is
                    // attempted.
                    @Override
                    public void onTimeOut() {

                    }
                });
    }

}
