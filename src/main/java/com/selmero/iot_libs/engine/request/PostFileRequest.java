/*
 * Uploads one file as a multipart POST with a map of string parameters, first adding a timestamp
 * and a signature made from the registered device's credentials. Callers supply the map and file
 * through setParams. createRequest then signs the parameters, logs them, builds an SSL socket
 * factory from a bundled keystore and runs the post, returning the raw Response.
 */
package com.selmero.iot_libs.engine.request;

import android.content.Context;

import com.selmero.http_libs.HttpIotUtils;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.security.SecurityUtils;
import com.selmero.iot_libs.interact.response.BaseResponse;
import com.selmero.iot_libs.utils.IotHostnameVerifier;
import com.selmero.iot_libs.utils.SslUtils;
import com.selmero.iot_libs.utils.TimeUtils;
import com.selmero.log.Logger;

import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public abstract class PostFileRequest<T extends BaseResponse, V> extends BaseRequest<T, V> {
    private File file;
    private Map<String, String> params;

    protected PostFileRequest(Context context, T response) {
        super(context, response);
    }

    /**
     * Must be called before createRequest. params is written to there, so the map must be non-null
     * and mutable, and the caller's own map object gains the timestamp and sign entries.
     */
    public final PostFileRequest setParams(Map<String, String> params, File file) {
        this.params = params;
        this.file = file;
        return this;
    }

    @Override
    protected Response createRequest() {
        Logger.log("PostFileRequest", "url:" + url);

        // Signs deviceId + productId + timestamp with the device secret
        try {
            OtaEntity otaEntity = DataManager.getInstance().getEntityByProduct(productId);
            String deviceId = otaEntity.getRegisterInfo().deviceId;
            String productId = otaEntity.getProductInfo().productId;
            long currentTimeMillis = TimeUtils.getTimestamp();
            // The local productId read from the entity is what gets signed, and the text is a
            // plain concatenation, for example device "d1", product "p1" and time 1700 give
            // "d1p11700".
            String sign = SecurityUtils.sign(deviceId + productId + currentTimeMillis, otaEntity.getRegisterInfo().deviceSecret);
            params.put("timestamp", String.valueOf(currentTimeMillis));
            params.put("sign", sign);
        } catch (FotaException e) {
            // On FotaException the request still goes out, but without timestamp or sign entries.
            e.printStackTrace();
        }

        logParams();

        // Stays null when loading the keystore throws or getSslContext returns null, and that null
        // is still handed to the builder.
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SslUtils.getSslContext(new String(SDKConfig.ABUP_KEY), "abup.bks");
            if (sslContext != null) {
                sslSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file travels under the multipart field name uploadFile.
        return HttpIotUtils.postFile(url)
                .addFile("uploadFile", file)
                .map(params)
                .setSslSocketFactory(sslSocketFactory)
                .setHostnameVerifier(new IotHostnameVerifier())
                .exec();
    }

    /**
     * Logs every parameter, the sign value included, as key=value on its own line inside brackets,
     * in the map's iteration order.
     */
    private void logParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("\n");
        }
        sb.append("]");
        Logger.log("PostFileRequest", "Params:" + sb.toString());
    }
}
