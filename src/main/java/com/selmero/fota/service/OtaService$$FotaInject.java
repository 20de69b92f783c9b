/*
 * Sets an OtaService's policy manager and main OTA entity from OtaAgentPolicy, keeping the service
 * so unInject can later null both fields.
 */
package com.selmero.fota.service;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class OtaService$$FotaInject implements FotaInject<OtaService> {

    OtaService target;

    @Override
    public void inject(OtaService t) {
        try {
            target = t;
            // The policy is looked up first, so if this throws, otaEntity also stays unset.
            t.policyManager = OtaAgentPolicy.getPolicy(OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo().productId);
            t.otaEntity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void unInject() {
        if (target == null) {
            return;
        }
        target.policyManager = null;
        target.otaEntity = null;
    }
}
