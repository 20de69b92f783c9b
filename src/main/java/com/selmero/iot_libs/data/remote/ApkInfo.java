/*
 * An immutable value object for one installed app. All four fields are final and set only by the
 * constructor, so an instance can be shared once it is built.
 */
package com.selmero.iot_libs.data.remote;

/**
 * A local app as it is uploaded to the server: name, package and version.
 */
public class ApkInfo {

    private final String appName;
    private final String packageName;
    private final int versionCode;
    private final String versionName;

    public ApkInfo(String appName, String packageName, int versionCode, String versionName) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * A primitive int, so unlike the three strings it is never null.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
