/*
 * Builds a POST request that asks the server which apps to check for the main product, and parses
 * the reply into a list of strings. createRequest loads the main entity and registers the device
 * first when its register info is not valid. It then builds the URL from the product id and device
 * id, and a JSON body with mid plus whichever cell fields are usable. Any failure records an error
 * code on the shared response object and returns null instead of a request; otherwise the
 * superclass builds the request from the JSON and URL set here.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.cache.RegisterHelper;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.CellInfo;
import com.selmero.iot_libs.utils.ContentParser;

import java.util.List;

import org.json.JSONObject;

/**
 * 批量应用检测请求
 */
public final class CheckAllAppRequest extends PostJsonRequest {

    public CheckAllAppRequest(Context context, CommonResponse<List<String>> commonResponse) {
        super(context, commonResponse);
    }

    @Override
    public final Object parseResponse(Response response) {
        String result = response.getContent();
        // The body is handed straight to ContentParser.parseStringList, so the list holds whatever
        // that parser extracts.
        return ContentParser.parseStringList(result);
    }

    @Override
    protected final Response createRequest() {
        // find productId、 registerId
        OtaEntity entity;
        try {
            // If no main entity can be found, the exception's reason code becomes the error code
            // and null is returned, so no request is built.
            entity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        ProductInfo productInfo = entity.getProductInfo();
        // The productId field is set before registration because the log line and the
        // RegisterHelper.register call below read it.
        setProductId(productInfo.productId);
        RegisterInfo registerInfo = entity.getRegisterInfo();
        // Locking the entity's RegisterInfo lets only one thread at a time check validity and run
        // registration for it.
        synchronized (registerInfo) {
            if (!registerInfo.isValid()) {
                Logger.info("CheckAllAppRequest", String.format("%s check version task start register!", productId));
                RegisterHelper.init();
                CommonResponse response = RegisterHelper.register(productId);
                // A failed registration copies its error code onto this request's response and
                // aborts the request.
                if (response.isOK == false) {
                    ((CommonResponse) commonResponse).setErrorCode(response.errorCode);
                    return null;
                }
            }
        }
        // build check url
        String url = String.format("%s/product/%s/%s/app/checkAllApp", SDKConfig.HTTP_BASE_URL, productInfo.productId, registerInfo.deviceId);

        // build http request json
        JSONObject json = new JSONObject();
        try {
            // cell info
            String cid = CellInfo.getInstance().getCid();
            String lac = CellInfo.getInstance().getLac();
            String mcc = CellInfo.getInstance().getMcc();
            String mnc = CellInfo.getInstance().getMnc();

            json.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
            // Each cell field is sent only when it is non-empty and at most 100 characters; a
            // 101-character cid, for example, is left out rather than truncated.
            if (!TextUtils.isEmpty(cid) && cid.length() <= 100) {
                json.put("cid", cid);
            }
            if (!TextUtils.isEmpty(lac) && lac.length() <= 100) {
                json.put("lac", lac);
            }
            if (!TextUtils.isEmpty(mcc) && mcc.length() <= 100) {
                json.put("mcc", mcc);
            }
            if (!TextUtils.isEmpty(mnc) && mnc.length() <= 100) {
              json.put("mnc", mnc);
            }
        } catch (Exception e) {
            Logger.error("CheckAllAppRequest", e);
            ((CommonResponse) commonResponse).setErrorCode(1006);
            return null;
        }
        // URL and JSON must be set before super.createRequest, which builds the request from them.
        setJson(json).setUrl(url);
        return super.createRequest();
    }

}
