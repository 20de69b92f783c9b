/*
 * Queries product settings for the main entity that DataManager holds, sending a
 * QueryProductSettingRequest through the inherited RequestExecutor.execute and returning its
 * CommonResponse. checkMain is static, so it needs no instance from the lazily created singleton
 * accessor.
 */
package com.selmero.iot_libs.engine.cache;

import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.report.QueryProductSettingRequest;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.interact.response.CommonResponse;

/**
 * Description: 主包版本检测器
 */
public class MainVersionChecker extends RequestExecutor {

    private static MainVersionChecker instance;

    public static MainVersionChecker getInstance() {
        if (instance == null) {
            synchronized (MainVersionChecker.class) {
                if (instance == null) {
                    instance = new MainVersionChecker();
                }
            }
        }
        return instance;
    }

    public static CommonResponse checkMain() {
        OtaEntity ent;
        try {
            ent = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            e.printStackTrace();
            // If DataManager throws while loading the main entity, no request is sent and a new
            // response with error code 1001 is returned instead.
            return new CommonResponse().setErrorCode(1001);
        }
        // The request is built around a new CommonResponse and the product id of the main entity,
        // and the result of execute is cast back to CommonResponse.
        return (CommonResponse) RequestExecutor.execute(new QueryProductSettingRequest(ent.getProductInfo().productId, OtaAgentPolicy.sCx, new CommonResponse()));
    }
}
