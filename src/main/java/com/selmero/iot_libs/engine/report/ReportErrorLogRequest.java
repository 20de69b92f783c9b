/*
 * Uploads an error log file for the main product's registered device as a multipart-style POST
 * with form fields. setErrorFileParamInfo supplies the file path and fields, and createRequest
 * checks that data exists and the file is on disk. It then takes the main entity from DataManager,
 * requires registration, and hands the fields, file, product id and URL to PostFileRequest.
 * Replies are not parsed.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.ErrorFileParamInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostFileRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志文件上传
 * Package:  com.selmero.iot_libs.engine.report
 */
public final class ReportErrorLogRequest extends PostFileRequest {

    private ErrorFileParamInfo errorFileParamInfo;

    public ReportErrorLogRequest(final Context context, final CommonResponse response) {
        super(context, response);
    }

    @Override
    protected Response createRequest() {
        // No parameters yields code 1003 and null.
        if (errorFileParamInfo == null) {
            ((CommonResponse) commonResponse).setErrorCode(1003);
            return null;
        }
        File file = new File(errorFileParamInfo.uploadFile);
        // The file is checked before any entity lookup, so a missing file reports 204 even when
        // the device is unregistered.
        if (!file.exists()) {
            ((CommonResponse) commonResponse).setErrorCode(204);
            return null;
        }
        OtaEntity entity;
        try {
            // Unlike the other reports, the product comes from the main entity rather than from a
            // caller-given id.
            entity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        if (!entity.getRegisterInfo().isRegistered()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }
        Map<String, String> params = new HashMap<>();
        String url = String.format(SDKConfig.HTTP_BASE_URL + "/product/%s/%s/ota/reportErrorLog", entity.getProductInfo().productId, entity.getRegisterInfo().deviceId);
        Logger.debug("ReportErrorLogRequest", "doPostErrorLog() log path:" + file.getAbsolutePath());
        params.put("mid", errorFileParamInfo.mid);
        // deltaID is sent only when non-empty; mid and errorType are always put.
        if (!TextUtils.isEmpty(errorFileParamInfo.deltaID)) {
            params.put("deltaID", errorFileParamInfo.deltaID);
        }
        params.put("errorType", errorFileParamInfo.errorType);
        // Product id and URL are set on the request before the superclass builds it.
        setParams(params, file).setProductId(entity.getProductInfo().productId).setUrl(url);
        return super.createRequest();
    }

    @Override
    public Object parseResponse(final Response response) {
        return null;
    }

    @Override
    protected void onResult(final Response response) {

    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public ReportErrorLogRequest setErrorFileParamInfo(final ErrorFileParamInfo info) {
        errorFileParamInfo = info;
        return this;
    }
}
