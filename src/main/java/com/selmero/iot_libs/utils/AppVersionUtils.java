package com.selmero.iot_libs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selmero.log.Logger;

import java.io.File;
import java.util.Locale;

public class AppVersionUtils {

    private static final String DATA_OTA_PACKAGE_DIR = "/data/ota_package";

    /**
     * True from Android N on, where the platform applies packages itself (update_engine) and
     * reports the install status.
     */
    public static boolean checkVersion() {
        // N is API level 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps digits and separators the same on every device, whatever locale the user
        // has chosen.
        return String.format(Locale.US, format, args);
    }

    /**
     * The app's versionName, or null when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppVersionUtils", e);
            return null;
        }
    }

    public static long getCurrentTime() {
        return TimeUtils.getTimestamp();
    }

    /**
     * True when the device has a writable /data/ota_package folder for the package.
     */
    public static boolean isDataOtaSupported() {
        File dir = new File(DATA_OTA_PACKAGE_DIR);
        // A folder that exists but cannot be written does not count.
        return dir.isDirectory() && dir.canWrite();
    }
}
