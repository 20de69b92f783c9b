/*
 * Loads a device identity for a product key from ParamsDBManager, reports whether both secret and
 * id are set, and blanks the identity in memory and in storage. reset() writes to the productKey
 * that restore() sets.
 */
package com.selmero.iot_libs.data.remote;

import android.text.TextUtils;
import com.selmero.log.Logger;
import com.selmero.iot_libs.data.database.ParamsDBManager;

public final class RegisterInfo {

    public String productKey;
    public String deviceSecret;
    public String deviceId;
    // the download's query string, set from the identity by restore()
    public String queryParams;

    public final void restore(String productKey) {
        this.productKey = productKey;
        RegisterInfo registerInfo = ParamsDBManager.getInstance().getDeviceInfo(productKey);
        String deviceSecret = registerInfo == null ? "" : registerInfo.deviceSecret;
        String deviceId = registerInfo == null ? "" : registerInfo.deviceId;
        // Stored values are taken only when both are non-empty; otherwise the fields keep what
        // they held before.
        if (!TextUtils.isEmpty(deviceSecret) && !TextUtils.isEmpty(deviceId)) {
            this.deviceSecret = deviceSecret;
            this.deviceId = deviceId;
        }
        // For productKey p1 and deviceId d9 this gives productId=p1&deviceId=d9.
        this.queryParams = "productId=" + productKey + "&deviceId=" + this.deviceId;
    }

    public final boolean isValid() {
        boolean valid = true;
        // Both checks run without returning early, so every missing field is logged.
        if (TextUtils.isEmpty(deviceSecret)) {
            valid = false;
            Logger.log("RegisterInfo", "isValid() deviceSecret = null");
        }
        if (TextUtils.isEmpty(deviceId)) {
            valid = false;
            Logger.log("RegisterInfo", "isValid() deviceId = null");
        }
        return valid;
    }

    public final boolean isRegistered() {
        return isValid();
    }

    public final void reset() {
        Logger.log("RegisterInfo", "register info reset");
        // queryParams is not rebuilt here and still holds the old deviceId.
        this.deviceSecret = "";
        this.deviceId = "";
        ParamsDBManager.getInstance().saveDeviceIdentity(productKey, "", "");
    }
}
