/*
 * Sends the server an acknowledgement for a notification message of the main product. The caller
 * sets msgId first through the chainable setMsgId. createRequest then requires the main entity and
 * a valid registration, writes msgId and mid into the JSON body, picks the base URL from SDKConfig
 * test mode, and builds the notify/response URL from the product and device ids. parseResponse
 * returns null, so callers get no parsed result.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * msg notify response req
 */
public final class NotifyResponseRequest extends PostJsonRequest {
    /**
     * This stays null until setMsgId is called; with org.json a null value removes the key, so the
     * body would carry no msgId.
     */
    private String msgId;

    public NotifyResponseRequest(Context context, CommonResponse commonResponse) {
        super(context, commonResponse);
    }

    public final NotifyResponseRequest setMsgId(String msgId) {
        this.msgId = msgId;
        return this;
    }

    /**
     * productCheck  &&  registerCheck  &&  param-fill  &&   build request
     */
    @Override
    protected final Response createRequest() {
        // entity get
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // register
        if (!entity.getRegisterInfo().isValid()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            // No registration is attempted here; an unregistered entity gives error 3001 and no
            // request.
            return null;
        }

        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("msgId", msgId);
            reqJson.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
        } catch (JSONException e) {
            // A failed put is only printed, and the request is still built.
            e.printStackTrace();
        }
        // In test mode a separate push host replaces HTTP_BASE_URL.
        String baseUrl = SDKConfig.isTest() ? "http://push-test.example" : SDKConfig.HTTP_BASE_URL;
        String url = String.format(baseUrl + "/product/%s/%s/notify/response", entity.getProductInfo().productId, entity.getRegisterInfo().deviceId);
        // The product id is set here because the constructor takes none.
        setJson(reqJson).setProductId(entity.getProductInfo().productId).setUrl(url);

        return super.createRequest();
    }

    @Override
    public final Object parseResponse(Response response) {
        return null;
    }
}
