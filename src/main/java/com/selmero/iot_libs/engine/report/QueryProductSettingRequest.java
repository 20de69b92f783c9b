/*
 * Fetches server-side settings for one product and stores them. createRequest requires the
 * product's entity with valid device and registration info, then posts mid, an SDK version and,
 * when known, the app version to the productSettingInfo URL. parseProductSetting reads snVerify
 * and mqttStatus from the reply's data object, sets each on the entity's ProductInfo and saves it
 * through ParamsDBManager; CheckVersionRequest later reads the saved snVerify. parseResponse
 * always returns null, so the results show up only as this stored state.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.AppVersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取产品配置信息
 */
public final class QueryProductSettingRequest extends PostJsonRequest {

    public QueryProductSettingRequest(String productId, Context context, CommonResponse commonResponse) {
        super(context, commonResponse);
        // This id selects the entity in both createRequest and parseProductSetting.
        setProductId(productId);
    }

    @Override
    public final Void parseResponse(Response response) {
        return parseProductSetting(response);
    }

    @Override
    protected final Response createRequest() {
        // find productId、 registerId
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            Logger.error("QueryProductSetRequest", e);
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // device info and register info check
        if (entity.getDeviceInfo().isValid() == false || entity.getRegisterInfo().isValid() == false) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }

        String url = String.format(SDKConfig.HTTP_BASE_URL + "/product/%s/%s/ota/productSettingInfo", entity.getProductInfo().productId, entity.getRegisterInfo().deviceId);
        JSONObject object = new JSONObject();
        try {
            String appVer = AppVersionUtils.getAppVersion(context);
            object.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
            // The SDK version is a fixed literal here, not read from any build setting.
            object.put("sdkversion", "2.1.8");
            // appversion is left out when the lookup gives an empty or null string.
            if (!TextUtils.isEmpty(appVer)) {
                object.put("appversion", appVer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(1006);
            return null;
        }
        setJson(object).setUrl(url);
        return super.createRequest();
    }

    private Void parseProductSetting(Response response) {
        String strResp = response.getContent();
        String productId = this.productId;
        ProductInfo pi;
        try {
            // A missing entity returns null without storing anything or setting an error code.
            pi = DataManager.getInstance().getEntityByProduct(productId).getProductInfo();
        } catch (FotaException e) {
            e.printStackTrace();
            return null;
        }
        try {
            JSONObject respJo = new JSONObject(strResp);
            if (respJo.has("data")) {
                JSONObject dataJo = respJo.getJSONObject("data");
                // Each key is handled on its own: a reply carrying only mqttStatus updates only
                // that value, and a reply without data changes nothing.
                if (dataJo.has("snVerify")) {
                    // getInt throws JSONException for a non-numeric value; the catch below then
                    // skips mqttStatus as well.
                    int snVerify = dataJo.getInt("snVerify");
                    // The value is set in memory and also persisted, so later readers of
                    // ParamsDBManager see it.
                    pi.snVerify = snVerify;
                    ParamsDBManager.getInstance().saveSnVerify(productId, snVerify);

                }
                if (dataJo.has("mqttStatus")) {
                    int mqttStatus = dataJo.getInt("mqttStatus");
                    pi.setMqttStatus(mqttStatus);
                    ParamsDBManager.getInstance().saveMqttStatus(productId, mqttStatus);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
