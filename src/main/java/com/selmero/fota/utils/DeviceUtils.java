/*
 * Reports true only when the ro.product.model system property exactly equals one fixed model name;
 * an absent property reads as "unknown" and yields false.
 */
package com.selmero.fota.utils;

import android.os.SystemProperties;
import android.text.TextUtils;

public class DeviceUtils {

    public static boolean isTargetModel() {
        String model = SystemProperties.get("ro.product.model", "unknown");
        return TextUtils.equals("Example Handheld Lite", model);
    }
}
