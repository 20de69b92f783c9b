/*
 * Builds the POST request that reports the outcome of a firmware package download. After
 * setDownParamInfo supplies the data, createRequest looks up the entity for the product id held in
 * that data and requires a registered device. It then sends mid, deltaID, status, start, end, size
 * and, when present, the download IP as one JSON object. Each early failure sets an error code on
 * the response and returns null instead of a request.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.DownParamInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报下载结果
 * Package:com.selmero.iot_libs.engine.report
 */
public final class ReportDownloadResultRequest extends PostJsonRequest {

    /**
     * Download data to report; it must be set before createRequest, which otherwise stops with
     * code 1003.
     */
    private DownParamInfo downParamInfo;

    public ReportDownloadResultRequest(final String productId, final Context context,
                                       final CommonResponse response) {
        super(context, response);
        setProductId(productId);
    }

    @Override
    public Object parseResponse(final Response response) {
        return null;
    }

    public void setDownParamInfo(final DownParamInfo info) {
        downParamInfo = info;
    }

    @Override
    protected Response createRequest() {
        if (downParamInfo == null) {
            ((CommonResponse) commonResponse).setErrorCode(1003);
            return null;
        }
        OtaEntity entity;
        try {
            // Lookup and URL both use downParamInfo.productId, not the id passed to the
            // constructor.
            entity = DataManager.getInstance().getEntityByProduct(downParamInfo.productId);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // An unregistered device gets code 3001 and no request.
        if (!entity.getRegisterInfo().isRegistered()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }
        String url = String.format(SDKConfig.HTTP_BASE_URL + "/product/%s/%s/ota/reportDownResult", downParamInfo.productId, entity.getRegisterInfo().deviceId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mid", downParamInfo.mid);
            jsonObject.put("deltaID", downParamInfo.deltaID);
            jsonObject.put("downloadStatus", downParamInfo.downloadStatus);
            jsonObject.put("downStart", downParamInfo.downStart);
            jsonObject.put("downEnd", downParamInfo.downEnd);
            jsonObject.put("downSize", downParamInfo.downSize);
            // downIp is omitted when null or empty; all other fields are written unconditionally.
            if (!TextUtils.isEmpty(downParamInfo.downIp)) {
                jsonObject.put("downIp", downParamInfo.downIp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body and URL are set first because the superclass builds the request from them.
        setJson(jsonObject).setUrl(url);
        return super.createRequest();
    }

}
