/*
 * Sends the registered main device's app data to {base}/product/{pid}/{deviceId}/app/{path} and
 * turns the server's data array into NewAppInfo objects. Callers add fields with addParam before
 * the request runs, and createRequest then adds mid and the URL. The public constructor fixes the
 * path to "uploadApkInfo", while subclasses pass another path through the protected constructor
 * and reuse the same main-device checks.
 */
package com.selmero.iot_libs.engine.net.request;

import android.content.Context;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.ContentParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传本地应用版本信息，返回有新版本的应用列表
 */
public class UploadApkInfoRequest extends PostJsonRequest {

    /**
     * The last URL segment. Combined with the final createRequest, subclasses can change only this
     * part of the address.
     */
    private final String path;

    public UploadApkInfoRequest(Context context, CommonResponse<List<NewAppInfo>> commonResponse) {
        this(context, commonResponse, "uploadApkInfo");
    }

    /**
     * A request of the registered main device to {@code <base>/product/<pid>/<deviceId>/app/<path>}, with its mid
     */
    protected UploadApkInfoRequest(Context context, CommonResponse commonResponse, String path) {
        super(context, commonResponse);
        // Created here so addParam works before sending; a "mid" added that way is overwritten in
        // createRequest.
        json = new JSONObject();
        this.path = path;
    }

    public void addParam(String key, Object value) throws JSONException {
        json.put(key, value);
    }

    @Override
    public Object parseResponse(Response response) {
        JSONArray array = ContentParser.parseDataArray(response.getContent());
        if (array == null) {
            // When ContentParser finds no data array, the result is null rather than an empty
            // list.
            return null;
        }
        List<NewAppInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            NewAppInfo info = new NewAppInfo();
            info.setAppName(object.optString("appName"));
            info.setPackageName(object.optString("packageName"));
            info.setVersionCode(object.optInt("versionCode"));
            info.setVersionName(object.optString("versionName"));
            info.setDownUrl(object.optString("downUrl"));
            info.setDownSize(object.optLong("downSize"));
            info.setDownMd5(object.optString("downMd5"));
            list.add(info);
        }
        return list;
    }

    @Override
    protected final Response createRequest() {
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            // No main product: the error is DataManager's reason code, 201.
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        RegisterInfo registerInfo = entity.getRegisterInfo();
        if (!registerInfo.isValid()) {
            ((CommonResponse) commonResponse).setErrorCode(3001);
            return null;
        }
        // Must come before the format call, which reads the productId field. Example: product P1
        // with device D9 gives {base}/product/P1/D9/app/uploadApkInfo.
        setProductId(entity.getProductInfo().productId);
        String url = String.format("%s/product/%s/%s/app/%s", SDKConfig.HTTP_BASE_URL, productId, registerInfo.deviceId, path);
        try {
            json.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
        } catch (JSONException e) {
            Logger.error("UploadApkInfoRequest", e);
            ((CommonResponse) commonResponse).setErrorCode(1006);
            return null;
        }
        setUrl(url);
        return super.createRequest();
    }
}
