/*
 * Fills MainViewModel's four injected fields from the main OTA entity held by OtaAgentPolicy's
 * entity controller, and sets them back to null on unInject. Any exception in the lookup chain is
 * caught and printed, so the field that failed and the fields after it keep their previous values.
 */
package com.selmero.fota.mvvm.viewModel;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class MainViewModel$$FotaInject implements FotaInject<com.selmero.fota.mvvm.viewModel.MainViewModel> {

    com.selmero.fota.mvvm.viewModel.MainViewModel target;

    @Override
    public void inject(com.selmero.fota.mvvm.viewModel.MainViewModel t) {
        try {
            // target is stored before any lookup, so unInject can still clear the fields when a
            // lookup threw.
            target = t;
            target.policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
            target.versionInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getVersionInfo();
            target.otaEntity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
            target.deviceInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getDeviceInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unInject() {
        if (target == null) return;
        target.policyManager = null;
        target.versionInfo = null;
        target.otaEntity = null;
        target.deviceInfo = null;
    }
}
