/*
 * Holds the product credentials and device description for an OTA session as public string fields.
 * They are filled either directly or through fluent setters that return the same instance for
 * chaining, e.g. genConfig().setProductId("123").setProductSecret(s). isValid checks only the
 * secret and the product id, so the other fields may stay null.
 */
package com.selmero.iot_libs.data.local;

import android.text.TextUtils;

import com.selmero.log.Logger;

import java.util.regex.Pattern;

/**
 * Describe : 配置可修改的差分参数，外部传设置，默认为null
 */

public class CustomOtaConfig {

    public static final String TAG = CustomOtaConfig.class.getSimpleName();

    public String product_secret;
    public String productId;
    public String oem;
    public String models;
    public String platform;
    public String mid;
    public String downloadFilePath;
    public String deviceType;

    public static CustomOtaConfig genConfig() {
        return new CustomOtaConfig();
    }

    public CustomOtaConfig setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public CustomOtaConfig setProductSecret(String productSecret) {
        this.product_secret = productSecret;
        return this;
    }

    public CustomOtaConfig setOem(String oem) {
        this.oem = oem;
        return this;
    }

    public CustomOtaConfig setModels(String models) {
        this.models = models;
        return this;
    }

    public CustomOtaConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public CustomOtaConfig setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public CustomOtaConfig setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
        return this;
    }



    /**
     * check configuration
     */
    public boolean isValid() {

        // Both checks run even after the first one fails, so each problem is logged before false
        // is returned.
        boolean valid = true;
        if (TextUtils.isEmpty(product_secret)) {
            Logger.log(TAG, "isValid() product_secret = null");
            valid = false;
        }

        if (TextUtils.isEmpty(productId) || !isProductIdValid(productId)) {
            Logger.log(TAG, "isValid() product id = null");
            valid = false;
        }
        return valid;
    }

    public CustomOtaConfig setMid(String mid) {
        this.mid = mid;
        return this;
    }

    private boolean isProductIdValid(String productID) {
        // Accepts only a positive decimal integer with no sign or leading zero, because
        // Pattern.matches requires the whole string to match: "42" passes, while "042", "-1" and
        // "4a" fail.
        return Pattern.matches("[1-9]\\d*", productID);
    }
}
