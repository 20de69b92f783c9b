/*
 * Finds the device MAC address by trying three sources in order: WifiInfo, the wlan0 network
 * interface, then a shell read of the sysfs address file for the interface named by the
 * wifi.interface property. Each helper returns 02:00:00:00:00:00 on any failure, so one string
 * comparison decides whether to fall through to the next source.
 */
package com.selmero.iot_libs.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selmero.log.Logger;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUtils {

    /**
     * 获取MAC地址，均获取失败时返回空字符串
     */
    public static String getMacAddress(Context context) {
        String mac = getMacAddressByWifiInfo(context);
        if (!"02:00:00:00:00:00".equals(mac)) {
            Logger.debug("getMacAddress", mac);
            return mac;
        }

        mac = getMacAddressByNetworkInterface();
        if (!"02:00:00:00:00:00".equals(mac)) {
            Logger.debug("getMacAddressByNetworkInterface", mac);
            return mac;
        }

        mac = getMacAddressByFile();
        if (!"02:00:00:00:00:00".equals(mac)) {
            Logger.debug("getMacAddressByFile", mac);
            return mac;
        }

        // When all three sources fail, the caller gets an empty string, never null.
        return "";
    }

    @SuppressLint("HardwareIds")
    private static String getMacAddressByWifiInfo(Context context) {
        try {
            final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                final WifiInfo info = wifi.getConnectionInfo();
                // A null from getMacAddress falls through to the placeholder.
                if (info != null && info.getMacAddress() != null)
                    return info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    private static String getMacAddressByNetworkInterface() {
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                // Only an interface named wlan0, in any case, is considered; other interfaces are
                // skipped.
                if ("wlan0".equalsIgnoreCase(ni.getName())) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 0) {
                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two lowercase hex digits plus a colon; a negative
                            // byte such as -1 prints as ff.
                            res1.append(String.format("%02x:", b));
                        }
                        // Removes the trailing colon, turning "1a:ff:" into "1a:ff".
                        return res1.deleteCharAt(res1.length() - 1).toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * 通过 shell 读取 wifi 网卡的 address 文件
     */
    private static String getMacAddressByFile() {
        ShellExecutor.CommandResult result = ShellExecutor.execCommand("getprop wifi.interface");
        // The shell output is used only when the command result is 0 and the output is non-null.
        if (result.result == 0) {
            String name = result.successMsg;
            if (name != null) {
                // An interface name of wlan0 gives the path /sys/class/net/wlan0/address.
                result = ShellExecutor.execCommand("cat " + "/sys/class/net" + "/" + name + "/address");
                if (result.result == 0 && result.successMsg != null) {
                    return result.successMsg;
                }
            }
        }
        return "02:00:00:00:00:00";
    }
}
