package com.selmero.iot_libs.engine.policy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Pair;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.constant.OtaConstants;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.interact.callback.IParsePolicyListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Answers the policy questions for one product. A parser registered in the PolicyConfig for a
 * type decides that type; otherwise the client config and the server's policy entries
 * (VersionInfo.policyHashMap) decide.
 */
public class PolicyManager {

    private static final String TAG = "PolicyManager";

    /**
     * Every answer except the server-only ones reads this config, so bindConfig() must come first.
     */
    private PolicyConfig config;

    private PolicyManager() {
    }

    public static PolicyManager PolicyCreator(String productId) {
        return new PolicyManager();
    }

    public PolicyManager bindConfig(PolicyConfig config) {
        this.config = config;
        return this;
    }

    public PolicyConfig getPolicyConfig() {
        // The outcome is written into the bound config object itself, and that same object is
        // returned.
        config.wifi = isRequestWifi();
        config.install_force = isForceInstall();
        return config;
    }

    public boolean isDownloadForce() {
        IParsePolicyListener parser = config.parsers.get(OtaConstants.PolicyType.TYPE_DOWNLOAD_FORCE);
        if (parser != null) {
            return parser.doParse();
        }
        // Only the exact string "true" counts. A missing entry means not forced.
        return "true".equals(serverValue("download_forceDownload"));
    }

    public boolean isRequestWifi() {
        IParsePolicyListener parser = config.parsers.get(OtaConstants.PolicyType.TYPE_DOWNLOAD_REQUEST_WIFI);
        if (parser != null) {
            return parser.doParse();
        }
        // Either side is enough: the client's request, or the server's "required".
        return config.requestWifi || "required".equals(serverValue("download_wifi"));
    }

    public boolean isForceInstall() {
        IParsePolicyListener parser = config.parsers.get(OtaConstants.PolicyType.TYPE_INSTALL_FORCE);
        if (parser != null) {
            return parser.doParse();
        }
        // Any server window that parses makes the install forced.
        return getForceInstallTime() != null;
    }

    /**
     * The server's forced-install window "HH:mm-HH:mm" as start and end times of day; null when
     * there is none or it does not parse.
     */
    public Pair<Date, Date> getForceInstallTime() {
        String window = serverValue("install_force");
        if (TextUtils.isEmpty(window)) {
            return null;
        }
        // For example, "02:00-04:30" gives 02:00 and 04:30 on 1 January 1970 in the local zone. A
        // window that crosses midnight ends before it starts.
        String[] parts = window.split("-");
        if (parts.length != 2) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            return new Pair<>(df.parse(parts[0].trim()), df.parse(parts[1].trim()));
        } catch (ParseException e) {
            Logger.warn(TAG, "getForceInstallTime() bad window: " + window);
            return null;
        }
    }

    public boolean isRebootUpdateForce() {
        return "true".equals(serverValue("install_rebootUpdate"));
    }

    /**
     * Whether the folder of the package file has room for the whole package.
     */
    public boolean isStorageSpaceEnough(String filePath) {
        VersionInfo versionInfo = versionInfo();
        // With no version info, need is 0 and the answer is yes. A path with no parent folder
        // gives usable 0.
        long need = versionInfo == null ? 0 : versionInfo.fileSize;
        File dir = new File(filePath).getParentFile();
        long usable = dir == null ? 0 : dir.getUsableSpace();
        Logger.debug(TAG, "isStorageSpaceEnough() need:" + need + ", usable:" + usable);
        return usable >= need;
    }

    /**
     * Whether the battery level reaches the configured minimum; with no battery state known, it
     * does.
     */
    public boolean isBatteryEnough(Context context) {
        // Registering a null receiver only returns the last sticky battery broadcast. Nothing
        // stays registered.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // For example, level 45 on scale 50 gives 90%. A missing level gives -1, which is below
        // any minimum of 0 or more.
        int percent = scale > 0 ? level * 100 / scale : level;
        Logger.debug(TAG, "isBatteryEnough() battery:" + percent + "%, required:" + config.battery + "%");
        return percent >= config.battery;
    }

    /**
     * The check cycle in milliseconds: the server's check_cycle (minutes), else the client's
     * default trigger cycle.
     */
    public long getCheckCycle() {
        String cycle = serverValue("check_cycle");
        if (!TextUtils.isEmpty(cycle)) {
            try {
                // For example, "30" gives 1,800,000 ms. An unparsable value falls back to the
                // client default.
                return TimeUnit.MINUTES.toMillis(Long.parseLong(cycle.trim()));
            } catch (NumberFormatException e) {
                Logger.warn(TAG, "getCheckCycle() bad cycle: " + cycle);
            }
        }
        return FotaParamController.getInstance().getParams().clientDefaultTriggerCycle;
    }

    private String serverValue(String keyName) {
        VersionInfo versionInfo = versionInfo();
        if (versionInfo == null) {
            return null;
        }
        PolicyMapInfo info = versionInfo.policyHashMap.get(keyName);
        return info == null ? null : info.key_value;
    }

    /**
     * The version info of the entity this manager belongs to.
     */
    private VersionInfo versionInfo() {
        // The match is by identity. A manager bound to no entity sees every server policy as
        // absent.
        for (OtaEntity entity : DataManager.getInstance().getOtaEntities()) {
            if (entity.getPolicyManager() == this) {
                return entity.getVersionInfo();
            }
        }
        return null;
    }
}
