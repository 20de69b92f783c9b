/*
 * Builds the POST request that reports a batch of OTA event-tracking records for one product's
 * registered device. A caller creates it with a product id and hands over the events through
 * setEventTrackParamInfos. createRequest then checks the list and looks the product up in
 * DataManager. It requires the device to be registered, turns each event into a JSON object in a
 * "context" array, and sends that array with the agent's mid. Record times that do not exceed the
 * previous event's are shifted forward by a growing offset; replies are not parsed and onResult
 * does nothing.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.EventTrackParamInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件追踪
 * Package:com.selmero.iot_libs.engine.report
 */
public class ReportBehaviorRequest extends PostJsonRequest {

    public static final String TAG = ReportBehaviorRequest.class.getSimpleName();


    /**
     * Events to send, in list order; the reference is kept as given, and createRequest writes
     * shifted record times back into these entries.
     */
    private List<EventTrackParamInfo> eventTrackParamInfos;

    public ReportBehaviorRequest(String productId, final Context context,
                                 final CommonResponse response) {
        super(context, response);
        setProductId(productId);
    }

    @Override
    public Object parseResponse(final Response response) {
        return null;
    }

    public void setEventTrackParamInfos(List<EventTrackParamInfo> list) {
        eventTrackParamInfos = list;
    }

    @Override
    protected Response createRequest() {
        // A missing or empty list stops here with error code 1003 before any lookup, and null is
        // returned in place of a request.
        if (eventTrackParamInfos == null || eventTrackParamInfos.isEmpty()) {
            ((CommonResponse) commonResponse).setErrorCode(1003);
            return null;
        }
        OtaEntity entity = null;
        // The entity is found by the product id given to the constructor; a lookup failure copies
        // the exception's reason code into the response.
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // Only a registered device may report; otherwise code 3001 is set and no request is built.
        if (!entity.getRegisterInfo().isRegistered()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }
        String url = String.format(SDKConfig.HTTP_BASE_URL + "/product/%s/%s/ota/reportBehavior", productId, entity.getRegisterInfo().deviceId);
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        {
            JSONObject object = new JSONObject();
            try {
                // deltaId goes out only when non-empty and detailsCode only when positive, while
                // status, reason and recordTime are always written; reason is the message
                // EventTrackCode gives for the event code.
                if (!TextUtils.isEmpty(eventTrackParamInfos.get(0).deltaID)) {
                    object.put("deltaId", eventTrackParamInfos.get(0).deltaID);
                }
                if (eventTrackParamInfos.get(0).detailsCode > 0) {
                    object.put("detailsCode", eventTrackParamInfos.get(0).detailsCode);
                }
                object.put("status", eventTrackParamInfos.get(0).eventCode);
                object.put("reason", EventTrackCode.getErrorMessage(eventTrackParamInfos.get(0).eventCode));
                object.put("recordTime", eventTrackParamInfos.get(0).recordTime);
                jsonArray.put(object);
            } catch (JSONException e) {
                Logger.error(TAG, "Exception: ", e);
                e.printStackTrace();
            }
        }
        if (eventTrackParamInfos.size() > 1) {
            // shifts record times that are not later than the previous event's
            int offset = 1;
            for (int i = 1; i < eventTrackParamInfos.size(); i++) {
                EventTrackParamInfo info = eventTrackParamInfos.get(i);
                EventTrackParamInfo previous = eventTrackParamInfos.get(i - 1);
                try {
                    JSONObject object = new JSONObject();
                    if (!TextUtils.isEmpty(info.deltaID)) {
                        object.put("deltaId", info.deltaID);
                    }
                    if (info.detailsCode > 0) {
                        object.put("detailsCode", info.detailsCode);
                    }
                    object.put("status", info.eventCode);
                    object.put("reason", EventTrackCode.getErrorMessage(info.eventCode));
                    // Example: times 100, 100, 100, 105 become 100, 101, 102, 105, because the
                    // second gets +1, the third is compared with the already shifted 101 and gets
                    // +2, and 105 is three above 102 so it stays. The += stores the new time in
                    // the entry, so the next comparison uses it.
                    if ((info.recordTime - previous.recordTime) < 1) {
                        object.put("recordTime", (info.recordTime += offset++));
                    } else {
                        object.put("recordTime", info.recordTime);
                        // An event already later than the previous one keeps its own time and
                        // sets the offset back to one.
                        offset = 1;
                    }
                    jsonArray.put(object);
                } catch (JSONException e) {
                    Logger.error(TAG, "Exception: ", e);
                    e.printStackTrace();
                }
            }
        }
        try {
            // mid comes from the agent's global parameters, not from the events.
            jsonObject.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
            jsonObject.put("context", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // URL and JSON body must both be set before the superclass builds the request.
        setJson(jsonObject).setUrl(url);
        return super.createRequest();
    }

    @Override
    protected void onResult(final Response response) {

    }
}
