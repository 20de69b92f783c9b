/*
 * Asks the server whether a newer firmware version exists for one product. createRequest runs a
 * chain of preconditions: an update interface is present, device info is valid, registration is
 * done, and for the main product an optional serial verification passes. Each failure becomes a
 * FotaException whose reason code is copied onto the shared response, and null is returned;
 * otherwise the checkVersion POST is built. parseVersionInfo stores the raw reply, sets download
 * status 0 and the download path, and returns the entity's VersionInfo. onResponse runs the
 * superclass handling and then sets download status -1. The productId given to the constructor
 * selects the entity in all of these steps.
 */
package com.selmero.iot_libs.engine.report;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.constant.OtaConstants;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.cache.MainVersionChecker;
import com.selmero.iot_libs.engine.cache.RegisterHelper;
import com.selmero.iot_libs.engine.request.PostJsonRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.CellInfo;
import com.selmero.iot_libs.utils.NetUtils;
import com.raise.jni.JniTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本请求
 */
public final class CheckVersionRequest extends PostJsonRequest {

    public CheckVersionRequest(String productId, Context context, CommonResponse<VersionInfo> commonResponse) {
        super(context, commonResponse);
        // createRequest, onResponse and parseVersionInfo all look the entity up by this id.
        setProductId(productId);
    }

    @Override
    public final VersionInfo parseResponse(Response response) {
        return parseVersionInfo(response);
    }

    @Override
    protected final Response createRequest() {
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        try {
            // This local shadows the field and holds the entity's own product id, which the
            // logging and registration below use.
            final String productId = entity.getProductInfo().productId;
            final String version;
            // update inter
            if (entity.updateInter == null) {
                Logger.warn("CheckRequest", "checkVersionExecute() entity.updateInter = null");
                // Every check in this block throws FotaException, so the single catch at the end
                // records the reason code and returns null.
                throw new FotaException(209);
            }
            version = entity.updateInter.getVersion();
            // A non-empty version from the update interface overwrites the stored device version
            // before validity is checked, and that value is later sent in the body; an empty one
            // keeps the stored value.
            if (!TextUtils.isEmpty(version)) {
                entity.getDeviceInfo().version = version;
            }
            // device info check
            if (!entity.getDeviceInfo().isValid()) {
                Logger.warn("CheckRequest", String.format("%s check version task device info is invalid!", productId));
                throw new FotaException(3001);
            }
            // register
            synchronized (entity.getRegisterInfo()) {
                if (!entity.getRegisterInfo().isValid()) {
                    Logger.info("CheckRequest", String.format("%s check version task start register!", productId));
                    RegisterHelper.init();
                    CommonResponse response = RegisterHelper.register(productId);
                    if (response.isOK == false) {
                        throw new FotaException(response.errorCode);
                    }
                }
            }
            // verify code
            if (entity.isMainProduct()) {
                // If MainVersionChecker throws, response stays null and only a warning is logged;
                // serial verification is then skipped rather than failing the request.
                CommonResponse response = null;
                try {
                    MainVersionChecker.getInstance();
                    response = MainVersionChecker.checkMain();
                } catch (Exception ex) {
                    Logger.warn("CheckRequest", "QueryProductSetter Fail:" + ex.getMessage());
                }
                // Verification runs only when the main check succeeded and
                // OtaConstants.shouldVerifySn accepts the snVerify value stored for this product,
                // which QueryProductSettingRequest saves.
                if ((response != null && response.isOK) && OtaConstants.shouldVerifySn(ParamsDBManager.getInstance().getSnVerify(entity.getProductInfo().productId))) {
                    String verifyCode = OtaAgentPolicy.getParamsController().getParams().verifyCode;
                    if (TextUtils.isEmpty(verifyCode)) {
                        Logger.warn("CheckRequest", "checkVersion() verify code is empty");
                        throw new FotaException(210);
                    } else {
                        String mid = OtaAgentPolicy.getParamsController().getParams().mid;
                        // The native check receives mid and the verify code, each with its length;
                        // any non-zero result fails with reason 210, as an empty code does above.
                        int ret = JniTools.verifySelmeroData(mid, mid.length(), verifyCode, verifyCode.length());
                        Logger.debug("CheckRequest", "checkVersion() verify exampleota code,result:" + ret);
                        if (ret != 0) {
                            throw new FotaException(210);
                        }
                    }
                }
            }
            // register valid
            if (!entity.getRegisterInfo().isValid()) {
                ((CommonResponse) commonResponse).setErrorCode(3001);
                throw new FotaException(3001);
            }

            String networkType = NetUtils.getNetworkState(context);
            String url = String.format("%s/product/%s/%s/ota/checkVersion",
                    SDKConfig.HTTP_BASE_URL,
                    entity.getProductInfo().productId,
                    entity.getRegisterInfo().deviceId);
            CellInfo cellInfo = CellInfo.getInstance();
            String cid = cellInfo.getCid();
            String lac = cellInfo.getLac();
            String mcc = cellInfo.getMcc();
            String mnc = cellInfo.getMnc();
            DeviceInfo deviceInfo = entity.getDeviceInfo();
            JSONObject object = new JSONObject();
            try {
                object.put("mid", OtaAgentPolicy.getParamsController().getParams().mid);
                object.put("version", deviceInfo.version);
                object.put("networkType", networkType);
                // Cell fields are sent only when they are non-empty and no longer than 100
                // characters.
                if (!TextUtils.isEmpty(cid) && cid.length() <= 100) {
                    object.put("cid", cid);
                }
                if (!TextUtils.isEmpty(lac) && lac.length() <= 100) {
                    object.put("lac", lac);
                }
                if (!TextUtils.isEmpty(mcc) && mcc.length() <= 100) {
                    object.put("mcc", mcc);
                }
                if (!TextUtils.isEmpty(mnc) && mnc.length() <= 100) {
                    object.put("mnc", mnc);
                }
            } catch (JSONException e) {
                // A JSONException is only printed, and the request still goes out with the fields
                // put before the failure.
                e.printStackTrace();
            }
            setJson(object).setUrl(url);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }
        // This line is reached only when every check passed and the URL and JSON have been set.
        return super.createRequest();
    }

    @Override
    protected final void onResponse(Response response) {
        // Superclass handling runs first; afterwards the product's download status is set to -1.
        super.onResponse(response);
        // reset download status
        OtaEntity entity = null;
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            e.printStackTrace();
            // If the entity cannot be found, no status is reset and no error code is set.
            return;
        }
        DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, -1);
    }

    private VersionInfo parseVersionInfo(Response response) {
        String content = response.getContent();
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getEntityByProduct(productId);
        } catch (FotaException e) {
            e.printStackTrace();
            ((CommonResponse) commonResponse).setErrorCode(e.getReasonCode());
            return null;
        }

        //save raw response
        DataManager.getInstance().setVersionInfo(entity, content);
        //download status update
        DataManager.getInstance().setDownloadStatus(entity.getProductInfo().productId, 0);
        // download path set
        DataManager.getInstance().setDownloadPathFromPolicy(entity);

        return entity.getVersionInfo();
    }
}
