/*
 * Gives a PolicyForceDownload its versionInfo from the main entity held by OtaAgentPolicy and
 * clears it on unInject; any exception in the lookup is printed and swallowed.
 */
package com.selmero.fota.engine.policyParse;

import com.selmero.fotainject.FotaInject;
import com.selmero.iot_libs.OtaAgentPolicy;

public class PolicyForceDownload$$FotaInject implements FotaInject<PolicyForceDownload> {

    PolicyForceDownload target;

    @Override
    public void inject(PolicyForceDownload object) {
        try {
            target = object;
            target.versionInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getVersionInfo();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void unInject() {
        // unInject before any inject has nothing to clear.
        if (null == target) {
            return;
        }
        target.versionInfo = null;
    }


}
