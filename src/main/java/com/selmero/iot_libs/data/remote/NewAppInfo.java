/*
 * A mutable holder that UploadApkInfoRequest.parseResponse fills one setter at a time, one
 * instance per element of the server's data array. Because that parser uses optString, optInt and
 * optLong, a key missing from the JSON leaves an empty string or 0 here rather than null.
 */
package com.selmero.iot_libs.data.remote;

/**
 * A new version of an installed app, as the server answered the uploaded app list.
 */
public class NewAppInfo {

    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String downUrl;
    /**
     * A long, so package sizes beyond the int range still fit.
     */
    private long downSize;
    private String downMd5;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public long getDownSize() {
        return downSize;
    }

    public void setDownSize(long downSize) {
        this.downSize = downSize;
    }

    public String getDownMd5() {
        return downMd5;
    }

    /**
     * Set from the "downMd5" key; nothing in this class checks its format.
     */
    public void setDownMd5(String downMd5) {
        this.downMd5 = downMd5;
    }
}
