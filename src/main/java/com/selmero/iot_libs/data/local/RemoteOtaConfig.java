/*
 * Collects product and firmware identifiers as public strings, filled through chained setters that
 * each store one value and return the same object. genConfig only creates an empty instance, so
 * each field stays null until its setter runs or it is assigned directly.
 */
package com.selmero.iot_libs.data.local;

public class RemoteOtaConfig {
    public String platform;           //产品平台
    public String productId;          //动态id
    public String product_secret;     //动态密钥
    public String deviceType;          //设备类型
    public String models;          //产品型号
    public String oem;
    public String mid;
    public String versionCode;              //升级包固件版本号


    /**
     * Static entry point, so a chain can start as genConfig().setProductId(...).
     */
    public static RemoteOtaConfig genConfig() {
        return new RemoteOtaConfig();
    }

    public RemoteOtaConfig setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    /**
     * Writes the field product_secret; the setter name and field name differ.
     */
    public RemoteOtaConfig setProductSecret(String productSecret) {
        this.product_secret = productSecret;
        return this;
    }

    public RemoteOtaConfig setOem(String oem) {
        this.oem = oem;
        return this;
    }

    public RemoteOtaConfig setModels(String models) {
        this.models = models;
        return this;
    }

    public RemoteOtaConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public RemoteOtaConfig setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public RemoteOtaConfig setMid(String mid) {
        this.mid = mid;
        return this;
    }

    public RemoteOtaConfig setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }
}
