/*
 * Background task that waits ten seconds, then asks LogManager to save the recovery log for its
 * delta id. If the wait is interrupted, the interruption is printed and the log is still saved.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.engine.report.LogManager;

final class RecoveryLogTask extends NamedRunnable {

    private final String deltaId;

    RecoveryLogTask(String format, Object[] args, String deltaId) {
        super(format, args);
        this.deltaId = deltaId;
    }

    @Override
    protected void execute() {
        //保存重启差分升级的失败回退日志
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogManager.getInstance().saveRecoveryLog(deltaId);
    }
}
