/*
 * Registers this device under one product and stores the deviceId and deviceSecret the server
 * returns. register builds a RegisterRequest and runs it synchronously through execute.
 * createRequest checks the product and fills the JSON body and URL, and parseResponse saves the
 * identity and refreshes the entity. Each failure sets its own error code on the shared
 * CommonResponse: the entity's reason code, 1001, 1006 or 3001.
 */
package com.selmero.iot_libs.engine.cache;

import android.content.Context;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.RegisterInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for a product: POST {base}/product/{pid}/register {mid, oem, models,
 * platform, deviceType, version} -> data {deviceId, deviceSecret}, kept in the entity's
 * RegisterInfo and saved with ParamsDBManager.saveDeviceIdentity.
 */
public final class RegisterHelper extends RequestExecutor {

    /**
     * Static and set only by init. If register runs before init, requests are built with a null
     * Context.
     */
    private static Context context;

    private RegisterHelper() {
    }

    public static void init() {
        context = OtaAgentPolicy.sCx;
    }

    public static CommonResponse register(String productId) {
        // Blocks until the request finishes; the returned response carries either the {deviceId,
        // deviceSecret} pair or an error code.
        return (CommonResponse) execute(new RegisterRequest(productId, context, new CommonResponse<String[]>()));
    }

    static final class RegisterRequest extends PostJsonRequest<CommonResponse<String[]>, String[]> {

        RegisterRequest(String productId, Context context, CommonResponse<String[]> response) {
            super(context, response);
            setProductId(productId);
        }

        @Override
        protected Response createRequest() {
            OtaEntity entity;
            try {
                // An unknown product id sets DataManager's reason code, 201, and returns null, so
                // no request is built.
                entity = DataManager.getInstance().getEntityByProduct(productId);
            } catch (FotaException e) {
                commonResponse.setErrorCode(e.getReasonCode());
                return null;
            }
            // Registration needs the product's id and secret; without them it fails with 1001.
            if (!entity.getProductInfo().isProductValid()) {
                Logger.warn("RegisterHelper", "register() product %s has no id/secret", productId);
                commonResponse.setErrorCode(1001);
                return null;
            }
            DeviceInfo deviceInfo = entity.getDeviceInfo();
            JSONObject json = new JSONObject();
            try {
                // mid comes from the global params controller, while the rest of the body comes
                // from this product's DeviceInfo.
                json.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
                json.put("oem", deviceInfo.oem);
                json.put("models", deviceInfo.models);
                json.put("platform", deviceInfo.platform);
                json.put("deviceType", deviceInfo.deviceType);
                json.put("version", deviceInfo.version);
            } catch (JSONException e) {
                // A JSONException from put ends the build with error 1006.
                commonResponse.setErrorCode(1006);
                return null;
            }
            // Example: product P1 posts to {base}/product/P1/register; the JSON and URL must be
            // set before the superclass builds the request.
            setJson(json).setUrl(String.format("%s/product/%s/register", SDKConfig.HTTP_BASE_URL, productId));
            return super.createRequest();
        }

        @Override
        protected String[] parseResponse(Response response) {
            try {
                JSONObject data = new JSONObject(response.getContent()).getJSONObject("data");
                String deviceId = data.getString("deviceId");
                String deviceSecret = data.getString("deviceSecret");
                // The identity is saved to the database before the entity's RegisterInfo is
                // restored for this product.
                ParamsDBManager.getInstance().saveDeviceIdentity(productId, deviceId, deviceSecret);
                RegisterInfo registerInfo = DataManager.getInstance().getEntityByProduct(productId).getRegisterInfo();
                registerInfo.restore(productId);
                Logger.info("RegisterHelper", "register() product %s device %s", productId, deviceId);
                return new String[]{deviceId, deviceSecret};
            } catch (JSONException | FotaException e) {
                Logger.error("RegisterHelper", e);
                commonResponse.isOK = false;
                commonResponse.errorCode = 3001;
                return null;
            }
        }
    }
}
