/*
 * Fills a PickFileViewModel's policy, version and device fields from the main OTA entity and
 * clears them again; the view model calls inject from its constructor and unInject from onDestroy.
 */
package com.selmero.fota.mvvm.viewModel;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class PickFileViewModel$$FotaInject implements FotaInject<PickFileViewModel> {

    PickFileViewModel target;

    @Override
    public void inject(PickFileViewModel object) {
        // A failing lookup is only printed, so fields after the failing step stay null; target is
        // stored first so unInject can still clear whatever was set.
        try {
            target = object;

            object.policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy
                    .getOtaEntityController().getMainEntity().getProductInfo().productId);
            object.versionInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getVersionInfo();
            object.deviceInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getDeviceInfo();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void unInject() {
        if (null == target) return;

        target.policyManager = null;
        target.versionInfo = null;
        target.deviceInfo = null;
    }

}
