/*
 * Static helpers that export and import device details as text and handle OTA version data and
 * upgrade results, mostly through the main entity from OtaAgentPolicy's entity controller.
 * getCurrentDeviceInfo writes a semicolon-separated key=value string, and parseRemountDeviceInfo
 * reads it back by relying on that fixed key order. getVersionInfo looks up stored version data by
 * the product id, and saveVersionInfo hands new data to DataManager for the entity. reportUpdate
 * records a result against the current delta and then triggers a report. Each method that fetches
 * the entity returns empty or does nothing when that fetch throws FotaException.
 */
package com.selmero.iot_libs;

import android.content.Context;
import android.text.TextUtils;

import com.selmero.log.Logger;
import com.selmero.iot_libs.data.constant.EventTrackCode;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.ProductInfo;
import com.selmero.iot_libs.data.local.RemoteOtaConfig;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.security.FotaException;

/**
 * @功能:间接升级
 */
public class IndirectOtaAgentPolicy {

    private static final String TAG = "IndirectOtaAgentPolicy";

    /***
     * 获取当前设备信息
     * @return 所有数据
     * mid;models;oem;platform;version;device_type;product_id;product_secret
     */
    public static String getCurrentDeviceInfo() {
        Logger.debug(TAG, "getAllInfo() ");
        String info = "";
        OtaEntity entity;
        try {
            entity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            // The empty string is returned here and also when device or product info is invalid,
            // so a caller cannot tell the two cases apart.
            return info;
        }
        DeviceInfo deviceInfo = entity.getDeviceInfo();
        ProductInfo productInfo = entity.getProductInfo();
        // Keys are written in the exact order the parser expects, and every value ends with ';',
        // including the last one. For example: "mid=A;models=B;...;product_secret=S;".
        if (deviceInfo.isValid() && productInfo.isProductValid()) {
            info = "mid=" + OtaAgentPolicy.getParamsController().getParams().mid + ";"
                    + "models=" + deviceInfo.models + ";"
                    + "oem=" + deviceInfo.oem + ";"
                    + "platform=" + deviceInfo.platform + ";"
                    + "version=" + deviceInfo.version + ";"
                    + "device_type=" + deviceInfo.deviceType + ";"
                    + "product_id=" + productInfo.productId + ";"
                    + "product_secret=" + productInfo.productSecret + ";";
            Logger.debug(TAG, "getAllInfo() end");
        }
        return info;
    }

    /***
     * 解析设备信息
     * @param info 所有数据
     * mid;models;oem;platform;version;device_type;product_id;product_secret
     */
    public static RemoteOtaConfig parseRemountDeviceInfo(String info) {
        Logger.debug(TAG, "setDeviceInfo()");
        String mid, model, oem, platform, version, deviceType, productId, productSecret;
        int sMid, sModels, sOem, sPlatform, sDevType, sVersion, sProductId, sProductSecret;
        RemoteOtaConfig config = new RemoteOtaConfig();
        try {
            // Each key is located by its first occurrence, so the input must hold all eight keys
            // in the order getCurrentDeviceInfo writes them.
            sMid = info.indexOf("mid=");
            sModels = info.indexOf("models=");
            sOem = info.indexOf("oem=");
            sPlatform = info.indexOf("platform=");
            sVersion = info.indexOf("version=");
            sDevType = info.indexOf("device_type=");
            sProductId = info.indexOf("product_id=");
            sProductSecret = info.indexOf("product_secret=");
            // Each value starts just after its key text and ends one character before the next
            // key, which drops the ';'. For "mid=7;models=X;", sMid=0 and sModels=6, so mid is
            // substring(4, 5) = "7".
            mid = info.substring(sMid + 4, sModels - 1);
            model = info.substring(sModels + 7, sOem - 1);
            oem = info.substring(sOem + 4, sPlatform - 1);
            platform = info.substring(sPlatform + 9, sVersion - 1);
            version = info.substring(sVersion + 8, sDevType - 1);
            deviceType = info.substring(sDevType + 12, sProductId - 1);
            productId = info.substring(sProductId + 11, sProductSecret - 1);
            productSecret = info.substring(sProductSecret + 15, info.length() - 1);
            config.setMid(mid).setModels(model).setOem(oem).setPlatform(platform).setDeviceType(deviceType).setVersionCode(version).setProductId(productId).setProductSecret(productSecret);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return config;
    }

    /***
     * ota信息
     */
    public static String getVersionInfo() {
        ProductInfo productInfo;
        try {
            productInfo = OtaAgentPolicy.getOtaEntityController().getMainEntity().getProductInfo();
        } catch (FotaException e) {
            Logger.error(TAG, e);
            return "";
        }
        // Only null is checked here; unlike reportUpdate, product validity is not tested before
        // productId is used as the lookup key.
        if (productInfo == null) {
            Logger.warn(TAG, "product info is null.");
            return "";
        }
        return ParamsDBManager.getInstance().getVersionData(productInfo.productId);

    }

    /***
     * 保存ota信息
     */
    public static void saveVersionInfo(String info) {
        OtaEntity entity;
        try {
            entity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
        } catch (FotaException e) {
            Logger.error(TAG, e);
            return;
        }
        DataManager.getInstance().setVersionInfo(entity, info);
    }

    /***
     * 升级反馈调用
     * @param result 升级是否成功
     */
    public static void reportUpdate(Context ctx, boolean result) {
        Logger.debug(TAG, "reportUpdate() result:" + result);
        OtaEntity entity;
        try {
            entity = OtaAgentPolicy.getOtaEntityController().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            return;
        }
        VersionInfo versionInfo = entity.getVersionInfo();
        ProductInfo productInfo = entity.getProductInfo();
        if (productInfo == null || !productInfo.isProductValid()) {
            Logger.warn(TAG, "product info is invalid");
            return;
        }
        // Without a delta id there is no version to attach the result to, so nothing is recorded
        // or reported.
        if (versionInfo == null || TextUtils.isEmpty(versionInfo.deltaID)) {
            Logger.warn(TAG, "no new version,can not call reportUpdate() method");
            return;
        }
        // Success is recorded as 1 and failure as 99. The matching event is added before report()
        // is called, so both are set by then.
        ReportManager.getInstance().setUpgradeResult(productInfo.productId, result ? 1 : 99, versionInfo.deltaID);
        ReportManager.getInstance().addEvent(result ? EventTrackCode.UPGRADE_SUCCESS_CODE : EventTrackCode.UPGRADE_FAILED_CODE);
        ReportManager.report();
    }
}
