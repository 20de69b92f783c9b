package com.selmero.iot_libs.data.local;

import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.engine.security.CryptoUtil;

/**
 * What the server is told about the device: firmware version, oem, models, platform and type.
 */
public class DeviceInfo {

    public String version;
    public String oem;
    public String models;
    public String platform;
    public String deviceType;

    /**
     * Nothing is checked here; isValid() reports which fields are missing.
     */
    public void initInfo(String version, String oem, String models, String platform, String deviceType) {
        this.version = version;
        this.oem = oem;
        this.models = models;
        this.platform = platform;
        this.deviceType = deviceType;
    }

    /**
     * Checks every field instead of returning early, so each missing one gets its own log line.
     */
    public boolean isValid() {
        boolean valid = true;
        if (TextUtils.isEmpty(version)) {
            valid = false;
            // TextUtils.isEmpty is true for both null and "", so this line is logged for an empty
            // string as well.
            Logger.log("DeviceInfo", "isValid() version = null");
        }
        if (TextUtils.isEmpty(oem)) {
            valid = false;
            Logger.log("DeviceInfo", "isValid() oem = null");
        }
        if (TextUtils.isEmpty(models)) {
            valid = false;
            Logger.log("DeviceInfo", "isValid() models = null");
        }
        if (TextUtils.isEmpty(platform)) {
            valid = false;
            Logger.log("DeviceInfo", "isValid() platform = null");
        }
        if (TextUtils.isEmpty(deviceType)) {
            valid = false;
            Logger.log("DeviceInfo", "isValid() deviceType = null");
        }
        return valid;
    }

    /**
     * The device fingerprint (models, type, oem, platform); a change of it means another device.
     */
    public String getDeviceKey() {
        // A fresh entity holds only this device info, so the fingerprint cannot depend on any
        // product's state.
        OtaEntity entity = new OtaEntity();
        entity.setDeviceInfo(this);
        return CryptoUtil.getDeviceFingerprint(entity);
    }
}
