package com.selmero.iot_libs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selmero.iot_libs.OtaAgentPolicy;

import java.util.Locale;

public class NetUtils {

    /**
     * Type of the connected network: "WIFI", "MOBILE", "ETHERNET", ...; "NONE" when not connected.
     */
    public static String getNetworkState(Context context) {
        // No active network and one that is not yet connected both give "NONE".
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Locale.US keeps the upper-casing the same whatever the device locale; a null type name
        // comes out as "NULL".
        return String.valueOf(info.getTypeName()).toUpperCase(Locale.US);
    }

    /**
     * True when the SDK's context has a connected network.
     */
    public static boolean isNetWorkAvailable() {
        // OtaAgentPolicy.sCx must be set before this is called.
        NetworkInfo info = getActiveNetworkInfo(OtaAgentPolicy.sCx);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
