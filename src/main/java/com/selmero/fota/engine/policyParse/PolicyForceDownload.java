/*
 * Decides whether a download should be forced: it injects the current version info, then answers
 * true only when the server policy asks for a forced download and no activity is showing.
 */
package com.selmero.fota.engine.policyParse;

import com.selmero.fota.utils.ActivityStack;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.interact.callback.IParsePolicyListener;
import com.selmero.sdk_annotation.Inject;

public class PolicyForceDownload implements IParsePolicyListener {

    @Inject
    VersionInfo versionInfo;

    @Override
    public boolean doParse() {
        FotaInjector.inject(this);
        if (getServerConfig()) {
            return !appIsShowing();
        }
        return false;
    }

    private boolean getServerConfig() {
        PolicyMapInfo info = null;
        try {
            // versionInfo is null when injection failed; the resulting exception counts as no
            // forced download.
            info = versionInfo.policyHashMap.get("download_forceDownload");
        } catch (Exception e) {
            return false;
        }
        // Only the exact value "true" enables it.
        return info != null && "true".equals(info.key_value);
    }

    private boolean appIsShowing() {
        return ActivityStack.isAnyShowing();
    }

}
