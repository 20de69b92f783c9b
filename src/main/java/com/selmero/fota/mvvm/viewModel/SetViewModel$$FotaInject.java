/*
 * Sets SetViewModel's policyManager from the main entity's product id and clears it on unInject; a
 * failed lookup is only printed, which leaves policyManager null, and SetViewModel.initData checks
 * for that.
 */
package com.selmero.fota.mvvm.viewModel;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class SetViewModel$$FotaInject implements FotaInject<SetViewModel> {

    SetViewModel target;

    @Override
    public void inject(SetViewModel object) {
        try {
            target = object;

            object.policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy
                    .getOtaEntityController().getMainEntity().getProductInfo().productId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void unInject() {
        if (null == target) return;

        target.policyManager = null;
    }

}
