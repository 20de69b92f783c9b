/*
 * Reads device identity and state: whether the ro.fota.* system properties are set, the IMEI,
 * serial number, MAC address, and whether the screen is interactive. IMEI and serial pass through
 * isValidMid, which rejects placeholder and out-of-range values. Missing READ_PHONE_STATE
 * permission makes both readers return "" instead of throwing. getMacAddress stores its eth0 and
 * wlan0 results in static fields that persist between calls.
 */
package com.selmero.fota.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selmero.log.Logger;
import com.selmero.fota.gloable.App;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * 设备工具
 */
public class DeviceUtil {

    /**
     * 属性配置是否有效
     *
     * @return 是否有效
     */
    public static boolean isBuildConfigValid() {
        // SystemProperties is a hidden platform class, so it is loaded and its static get(String)
        // called by reflection; for a static method the first invoke argument is ignored. Any
        // reflection failure falls through to false.
        try {
            ClassLoader cl = App.context.getClassLoader();
            Class systemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String platformVer = (String) get.invoke(systemProperties, "ro.fota.version");
            String oem = (String) get.invoke(systemProperties, "ro.fota.oem");
            String models = (String) get.invoke(systemProperties, "ro.fota.device");
            String platform = (String) get.invoke(systemProperties, "ro.fota.platform");
            String deviceType = (String) get.invoke(systemProperties, "ro.fota.type");
            Log.d(DeviceUtil.class.getSimpleName(), "buildConfigValid: version = " + platformVer + ",," + "oem = " + oem + ",," + "models = " + models + ",," + "platform = " + platform + ",," + "deviceType = " + deviceType);
            // Valid only when all five properties are non-empty; a single empty or null one
            // returns false.
            if (!(TextUtils.isEmpty(platformVer) || TextUtils.isEmpty(oem) ||
                    TextUtils.isEmpty(models) || TextUtils.isEmpty(platform) ||
                    TextUtils.isEmpty(deviceType))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断mid是否有效
     *
     * @param mid mid
     * @return 是否有效
     */
    public static boolean isValidMid(String mid) {
        Logger.log("DeviceUtil", "isValidMid() " + mid);

        // Examples: null or "" fail, "UNKNOWN" fails case-insensitively, "abc" fails for being
        // under 4 characters, "default-sn-1" fails on its prefix, and a 15-digit IMEI passes the 4
        // to 64 length range.
        return !TextUtils.isEmpty(mid) &&
                !"unknown".equalsIgnoreCase(mid) &&
                !"null".equalsIgnoreCase(mid) &&
                mid.length() >= 4 &&
                mid.length() <= 64 &&
                !mid.startsWith("default-imei") &&
                !mid.startsWith("default-sn") &&
                !mid.startsWith("default-mac");
    }


    /**
     * 获取imei 需要 android.permission.READ_PHONE_STATE 权限
     *
     * @return IMEI
     */
    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String imei = null;
            // The permission is checked first because the telephony getters throw
            // SecurityException without it.
            if (ActivityCompat.checkSelfPermission(App.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.log(DeviceUtil.class.getSimpleName(), "getIMEI() fail, Because of lack of permissions: " + Manifest.permission.READ_PHONE_STATE);
                return "";
            }
            // From Q onward getImei is used, on O through P getDeviceId; below O imei stays null,
            // isValidMid rejects it and "" is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imei = telephonyManager.getImei();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getDeviceId();
            }
            Logger.log("iport", "get IMEI " + imei);
            if (isValidMid(imei)) {
                return imei;
            }
        }
        Logger.log("iport", "get IMEI failed");
        return "";
    }

    /**
     * 获取sn号
     *
     * @return sn号
     */
    public static String getSerialNumber() {
        String serial = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Build.getSerial needs the phone-state permission from O onward, while older versions
            // read the Build.SERIAL field directly.
            if (ActivityCompat.checkSelfPermission(App.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.log(DeviceUtil.class.getSimpleName(), "getIMEI() fail, Because of lack of permissions: " + Manifest.permission.READ_PHONE_STATE);
                return "";
            }
            serial = Build.getSerial();
        } else {
            serial = Build.SERIAL;
        }
        if (isValidMid(serial)) {
            return serial;
        }
        Logger.log("iport", "get SN failed");
        // Unlike getImei, an invalid serial yields this fixed non-empty string instead of "".
        return "f046d8ba";
    }


    /**
     * 获取mac，以太网优先，其次wlan
     *
     * @return mac地址
     */
    public static String getMacAddress() {
        try {
            // Any exception while enumerating interfaces is only logged, and the cached values
            // from earlier calls are used below.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if ("eth0".equalsIgnoreCase(intf.getName())) {
                    // A field is overwritten only when its interface is present in this
                    // enumeration, so a value from an earlier call survives if the interface later
                    // disappears; formatMacAddress may store null.
                    ethMac = formatMacAddress(intf);
                }
                if ("wlan0".equalsIgnoreCase(intf.getName())) {
                    wlanMac = formatMacAddress(intf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // eth0 wins whenever it is non-empty; wlan0 is used only when eth0 is null or "".
        String macAddress = TextUtils.isEmpty(ethMac) ? wlanMac : ethMac;
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        Logger.log("iport", "get SN failed");
        return "";
    }

    private static String ethMac = "";
    private static String wlanMac = "";

    private static String formatMacAddress(NetworkInterface intf) throws SocketException {
        byte[] mac = intf.getHardwareAddress();
        if (mac != null) {
            StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                // %02X on a byte prints it as two unsigned uppercase hex digits, so bytes 0x00,
                // 0x1A, -1 build "00:1A:FF:" and the trailing colon is removed below to give
                // "00:1A:FF".
                buf.append(String.format("%02X:", b));
            }
            // An empty hardware address gives "" since there is no colon to strip.
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        } else {
            // Null when the interface reports no hardware address.
            return null;
        }
    }

    /**
     * 获取屏幕是否活跃
     *
     * @param context Context
     * @return 是否活跃
     */
    public static boolean isScreenOn(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Service.POWER_SERVICE);
            if (pm == null) return false;
            // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn. Any
            // exception reports the screen as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return pm.isInteractive();
            } else {
                return pm.isScreenOn();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
