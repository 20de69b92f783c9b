package com.selmero.fota.engine.policyParse;

import com.selmero.log.Logger;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.interact.callback.IParsePolicyListener;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.sdk_annotation.Inject;

/**
 * Download-on-wifi-only policy: doParse returns true when the download must wait for wifi.
 */
public class PolicyDLWifi implements IParsePolicyListener {

    public static final String TAG = PolicyDLWifi.class.getSimpleName();
    /** choose to download or not */
    private static boolean CHOOSE_DL = false;

    @Inject
    VersionInfo versionInfo;

    @Override
    public boolean doParse() {
        FotaInjector.inject(this);

        // One-shot override set by chooseToDL; it is cleared here so only the next parse skips the
        // wifi condition.
        if (CHOOSE_DL) {
            Logger.log(TAG, "doParse() CHOOSE_DL is true");
            CHOOSE_DL = false;
            return false;
        }
        //检查需不需要在wifi环境下下载
        //1.检查服务端策略
        boolean serverWifiPolicy = getServerConfig();
        Logger.log(TAG, "doParse() wifi condition server config: %s", serverWifiPolicy);
        // The server policy wins when it requires wifi; otherwise the local preference decides,
        // defaulting to false when unset.
        if (!serverWifiPolicy) {
            boolean localWifiPolicy = SPFTool.getBoolean("sp_only_wifi_download", false);
            Logger.log(TAG, "doParse() wifi condition local config: %s", localWifiPolicy);
            return localWifiPolicy;
        }

        return true;
    }

    /**
     * True only when the "download_wifi" entry exists with value "required"; a missing entry means
     * no server requirement, as does missing version info when injection failed.
     */
    private boolean getServerConfig() {
        PolicyMapInfo info = versionInfo == null ? null : versionInfo.policyHashMap.get("download_wifi");
        if (info != null) {
            return "required".equals(info.key_value);
        }
        return false;
    }


    /**
     * skips the wifi condition on the next parse
     */
    public static void chooseToDL() {
        Logger.log(TAG, "chooseToDL() change into true");
        CHOOSE_DL = true;
    }
}
