/*
 * Sets NoticeViewModel's versionInfo from the main OTA entity held by OtaAgentPolicy, printing any
 * exception from the lookup, and sets it back to null on unInject. target is stored first, so
 * unInject still works after a failed lookup.
 */
package com.selmero.fota.mvvm.viewModel;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class NoticeViewModel$$FotaInject implements FotaInject<com.selmero.fota.mvvm.viewModel.NoticeViewModel> {

    com.selmero.fota.mvvm.viewModel.NoticeViewModel target;

    @Override
    public void inject(com.selmero.fota.mvvm.viewModel.NoticeViewModel t) {
        try {
            target = t;
            target.versionInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getVersionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unInject() {
        if (target == null) return;
        target.versionInfo = null;
    }
}
