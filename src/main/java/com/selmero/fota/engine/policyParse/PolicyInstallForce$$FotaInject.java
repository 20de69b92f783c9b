/*
 * Supplies a PolicyInstallForce with the PolicyManager that OtaAgentPolicy keeps for the main
 * entity's product id, and nulls it on unInject; lookup failures are printed and leave the field
 * as it was.
 */
package com.selmero.fota.engine.policyParse;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class PolicyInstallForce$$FotaInject implements FotaInject<PolicyInstallForce> {

    PolicyInstallForce target;

    @Override
    public void inject(PolicyInstallForce object) {
        try {
            target = object;
            target.policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void unInject() {
        if (null == target) {
            return;
        }
        target.policyManager = null;
    }
}
