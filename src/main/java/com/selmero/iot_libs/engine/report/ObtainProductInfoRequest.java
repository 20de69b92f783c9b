/*
 * Fetches a product id and secret from the server for the main entity's device. createRequest
 * posts oem, models, platform and deviceType from the main entity's device info and keeps that
 * entity in mainEntity. parseProductInfo decrypts the reply's data field with a key cut from the
 * sign field of json, splits the text at the first underscore into id and secret, and saves them
 * through DataManager and onto the main entity. onFinish passes the entity, HTTP response and
 * request JSON to ProductResultNotifier. When parsing fails, isOK is set to false and the returned
 * pair holds nulls.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.callback.ProductResultNotifier;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.CryptoUtil;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取产品信息
 */
public final class ObtainProductInfoRequest extends PostJsonRequest<CommonResponse<String[]>, String[]> {

    public ObtainProductInfoRequest(Context context, CommonResponse<String[]> response) {
        super(context, response);
    }

    @Override
    public final String[] parseResponse(Response response) {
        return parseProductInfo(response);
    }

    @Override
    protected final Response createRequest() {
        String url = SDKConfig.HTTP_BASE_URL + "/product/obtainProduct";
        JSONObject json = new JSONObject();
        try {
            // Kept in a field so that onFinish can pass it on; if the lookup fails it stays null.
            mainEntity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            commonResponse.setErrorCode(e.getReasonCode());
            return null;
        }
        DeviceInfo deviceInfo = mainEntity.getDeviceInfo();
        try {
            json.put("oem", deviceInfo.oem);
            json.put("models", deviceInfo.models);
            json.put("platform", deviceInfo.platform);
            json.put("deviceType", deviceInfo.deviceType);
        } catch (JSONException e) {
            commonResponse.setErrorCode(1006);
            return null;
        }
        setJson(json).setUrl(url);
        return super.createRequest();
    }
    OtaEntity mainEntity;
    @Override
    public final  void onFinish() {
        // This runs with whatever mainEntity, httpResponse and json hold at that moment.
        ProductResultNotifier.notifyResult(mainEntity, httpResponse, json);
    }

    private String[] parseProductInfo(Response resp) {
        String respStr = resp.getContent();
        // Slot 0 holds the product id and slot 1 the secret; both stay null unless decryption and
        // the split succeed.
        String[] result = new String[2];
        try {
            JSONObject respJo = new JSONObject(respStr);
            if (respJo.has("data")) {
                String encryptData = respJo.getString("data");
                // The sign is read from the request JSON, not from the response.
                String sign = json.getString("sign");
                // the decrypt key is a part of the request sign
                String key = sign.substring(8, 24);
                if (!TextUtils.isEmpty(sign)) {
                    String productInfo = CryptoUtil.decryptHexString(key, encryptData);
                    int splitPos = productInfo.indexOf("_");
                    // The position must be above 0, so at least one character precedes the first
                    // underscore: "P1_ab_c" gives id "P1" and secret "ab_c", while "_ab" or text
                    // without an underscore falls through to failure.
                    if (splitPos > 0) {
                        String productId = productInfo.substring(0, splitPos);
                        String productSecret = productInfo.substring(splitPos + 1);
                        result[0] = productId;
                        result[1] = productSecret;
                        Logger.info("ObtainProductInfoRequest", "save product Info:productId:%s ", productId);
                        //存到数据库
                        DataManager.getInstance().setProductIdAndSecret(productId, productSecret);
                        try {
                            OtaEntity entity = DataManager.getInstance().getMainEntity();
                            entity.getProductInfo().productId = productId;
                            entity.getProductInfo().productSecret = productSecret;
                            DataManager.getInstance().relevantMainProductId(productId);
                        } catch (FotaException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when data is missing, the sign is empty, no usable underscore exists, or JSON
        // parsing fails.
        commonResponse.isOK = false;
        return result;
    }
}
