/*
 * Fills a PolicyDLWifi's versionInfo from the main entity held by OtaAgentPolicy, and sets it back
 * to null on unInject.
 */
package com.selmero.fota.engine.policyParse;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class PolicyDLWifi$$FotaInject implements FotaInject<PolicyDLWifi> {

    PolicyDLWifi target;

    @Override
    public void inject(PolicyDLWifi object) {
        try {
            // Stored first, so unInject can clear the field even when the lookup throws.
            target = object;
            target.versionInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getVersionInfo();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void unInject() {
        if (null == target) {
            return;
        }
        target.versionInfo = null;
    }


}
