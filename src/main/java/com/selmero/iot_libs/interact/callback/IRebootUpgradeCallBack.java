/*
 * Upgrade callback reporting progress, error type and success, plus a boolean reboot-readiness
 * check.
 */
package com.selmero.iot_libs.interact.callback;

public interface IRebootUpgradeCallBack {

    void onUpgrading(int percent, float progress);

    void onError(int type);

    void onSuccess();

    boolean rebootConditionPrepare();
}
