/*
 * Builds the POST request that reports whether a firmware upgrade succeeded for a product's
 * registered device. setUpgradeParamInfo supplies the data, then createRequest resolves the entity
 * for the product id inside that data and checks registration. It posts mid, deltaID and
 * updateStatus as JSON. Any failed check sets an error code on the response and returns null;
 * replies are not parsed and onResult is empty.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.UpgradeParamInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报升级结果
 * Package:com.selmero.iot_libs.engine.report
 */
public final class ReportUpgradeResultRequest extends PostJsonRequest {

    /**
     * Upgrade result to report; without it createRequest sets code 1003.
     */
    private UpgradeParamInfo upgradeParamInfo;

    public ReportUpgradeResultRequest(final String productId, final Context context,
                                      final CommonResponse response) {
        super(context, response);
        setProductId(productId);
    }

    @Override
    public Object parseResponse(final Response response) {
        return null;
    }

    public void setUpgradeParamInfo(final UpgradeParamInfo info) {
        upgradeParamInfo = info;
    }

    @Override
    protected Response createRequest() {
        if (upgradeParamInfo == null) {
            ((CommonResponse) commonResponse).setErrorCode(1003);
            return null;
        }
        OtaEntity entity;
        try {
            // The product id in the upgrade data, not the constructor's, selects the entity and
            // fills the URL.
            entity = DataManager.getInstance().getEntityByProduct(upgradeParamInfo.productId);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // An unregistered device gets code 3001.
        if (!entity.getRegisterInfo().isRegistered()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }
        String url = String.format(SDKConfig.HTTP_BASE_URL + "/product/%s/%s/ota/reportUpgradeResult", upgradeParamInfo.productId, entity.getRegisterInfo().deviceId);
        JSONObject jsonObject = new JSONObject();
        // All three fields are written unconditionally, even when a value is null or empty.
        try {
            jsonObject.put("mid", upgradeParamInfo.mid);
            jsonObject.put("deltaID", upgradeParamInfo.deltaID);
            jsonObject.put("updateStatus", upgradeParamInfo.updateStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL and body are set before the superclass builds the request.
        setJson(jsonObject).setUrl(url);
        return super.createRequest();
    }

    @Override
    protected void onResult(final Response response) {

    }
}
