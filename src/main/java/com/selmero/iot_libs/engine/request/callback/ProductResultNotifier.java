/*
 * Logs how obtaining the main product's id and secret ended, judged by whether the entity's
 * product info is now valid. The log includes the requested models and the HTTP code.
 */
package com.selmero.iot_libs.engine.request.callback;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.log.Logger;

import org.json.JSONObject;

/**
 * Told when obtaining the main product's id and secret has ended: logs the outcome.
 */
public final class ProductResultNotifier {

    private ProductResultNotifier() {
    }

    public static void notifyResult(OtaEntity entity, Response response, JSONObject json) {
        // Nothing is logged without an entity.
        if (entity == null) {
            return;
        }
        boolean obtained = entity.getProductInfo().isProductValid();
        // The json may be null and then logs no models; a null response logs "none" as the HTTP
        // code.
        Logger.info("ProductResultNotifier", "obtain product (%s) %s, http %s",
                json == null ? "" : json.optString("models"),
                obtained ? "done: " + entity.getProductInfo().productId : "failed",
                response == null ? "none" : String.valueOf(response.getCode()));
    }
}
