package com.selmero.iot_libs.engine.net.report;

import android.text.TextUtils;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.security.SecurityUtils;
import com.selmero.iot_libs.utils.TimeUtils;
import com.selmero.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a JSON request just before it is sent: adds "timestamp" and "sign". A registered device
 * signs deviceId + productId + timestamp with its device secret (as the file upload does); a
 * product not yet registered signs mid + productId + timestamp with the product secret; a request
 * without product (obtaining the product) signs the body with mid + timestamp.
 */
public final class RequestSigner {

    private RequestSigner() {
    }

    public static void sign(String productId, String url, JSONObject json) {
        // A null body is left unsigned, and no timestamp is added.
        if (json == null) {
            return;
        }
        OtaEntity entity = null;
        // An unknown or empty productId falls through to the mid-based signature in the last
        // branch.
        if (!TextUtils.isEmpty(productId)) {
            try {
                entity = DataManager.getInstance().getEntityByProduct(productId);
            } catch (FotaException e) {
                Logger.warn("RequestSigner", "no product " + productId);
            }
        }
        String mid = OtaAgentPolicy.getParamsController().getParams().mid;
        long timestamp = TimeUtils.getTimestamp();
        String sign;
        // The order of the branches matters: a registered identity always wins over the product
        // secret.
        if (entity != null && entity.getRegisterInfo().isValid()) {
            sign = SecurityUtils.sign(entity.getRegisterInfo().deviceId + productId + timestamp,
                    entity.getRegisterInfo().deviceSecret);
        } else if (entity != null && !TextUtils.isEmpty(entity.getProductInfo().productSecret)) {
            sign = SecurityUtils.sign(mid + productId + timestamp, entity.getProductInfo().productSecret);
        } else {
            // The body is signed as it is now, before "timestamp" and "sign" are added below.
            sign = SecurityUtils.sign(json.toString(), mid + timestamp);
        }
        try {
            // Both fields are put only after the signature is computed. A JSONException is logged
            // and the request goes out as it stands.
            json.put("timestamp", timestamp);
            json.put("sign", sign);
        } catch (JSONException e) {
            Logger.error("RequestSigner", e);
        }
        Logger.debug("RequestSigner", "signed request to " + url);
    }
}
