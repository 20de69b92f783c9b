/*
 * Loads the app's settings from a properties resource once, on the first getInstance call, into
 * public final fields that callers read directly. getInstance uses double-checked locking on the
 * volatile instance, so only one thread builds the object. The constructor gives each field its
 * key's default when the key is absent or loading throws an IOException. getMid asks DeviceUtil
 * for an id and falls through to the next source whenever one comes back empty.
 */
package com.selmero.fota.data.local;

import android.text.TextUtils;

import com.selmero.fota.utils.DeviceUtil;
import com.selmero.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from custom_config.properties shipped beside this class.
 */
public class CustomConfig {

    private static final String TAG = "CustomConfig";
    private static final String FILE_NAME = "custom_config.properties";

    /**
     * Volatile so that a thread reading this outside the lock sees a fully built object, not one
     * whose final fields are still being set.
     */
    private static volatile CustomConfig instance;

    public final String oem;
    public final String models;
    public final String platform;
    public final String deviceType;
    public final String version;
    public final String productId;
    public final String productSecret;
    public final int triggerCycle;
    public final int minBattery;
    public final boolean forceInstallJudgeScreen;
    public final String colorConfig;
    public final String notifyType;

    public enum NotifyType {
        NOTIFICATION_NOTIFY("notification"),
        DIALOG_NOTIFY("dialog");

        private final String type;

        NotifyType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public static CustomConfig getInstance() {
        if (instance == null) {
            synchronized (CustomConfig.class) {
                // Checked again inside the lock because two threads can both pass the first check;
                // without this each would build its own instance.
                if (instance == null) {
                    instance = new CustomConfig();
                }
            }
        }
        return instance;
    }

    private CustomConfig() {
        Properties p = new Properties();
        // The name has no leading slash, so the resource is looked up in this class's own package.
        try (InputStream in = CustomConfig.class.getResourceAsStream(FILE_NAME)) {
            p.load(in);
        } catch (IOException e) {
            Logger.error(TAG, "read " + FILE_NAME + " failed", e);
        }
        oem = p.getProperty("oem", "");
        models = p.getProperty("models", "");
        platform = p.getProperty("platform", "");
        deviceType = p.getProperty("deviceType", "");
        version = p.getProperty("version", "");
        productId = p.getProperty("productId", "");
        productSecret = p.getProperty("productSecret", "");
        // The default is 86400000. trim lets a value such as " 3600000 " parse. A value that is
        // not an integer makes parseInt throw NumberFormatException out of the constructor.
        triggerCycle = Integer.parseInt(p.getProperty("triggerCycle", "86400000").trim());
        minBattery = Integer.parseInt(p.getProperty("minBattery", "30").trim());
        // parseBoolean gives true only for "true" in any letter case; any other text gives false.
        forceInstallJudgeScreen = Boolean.parseBoolean(p.getProperty("forceInstallJudgeScreen", "false").trim());
        colorConfig = p.getProperty("colorConfig", "");
        notifyType = p.getProperty("notifyType", NotifyType.NOTIFICATION_NOTIFY.getType());
    }

    /**
     * The device id: IMEI, else MAC address, else serial number.
     */
    public String getMid() {
        String mid = DeviceUtil.getImei();
        // TextUtils.isEmpty treats null and "" alike, so a null IMEI also falls through. If all
        // three sources are empty, the result is empty too.
        if (TextUtils.isEmpty(mid)) {
            mid = DeviceUtil.getMacAddress();
        }
        if (TextUtils.isEmpty(mid)) {
            mid = DeviceUtil.getSerialNumber();
        }
        return mid;
    }
}
