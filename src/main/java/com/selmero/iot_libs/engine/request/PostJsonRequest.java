/*
 * Sends a JSON body as a POST, using the same keystore-backed SSL setup and host verifier as the
 * file upload. setJson supplies the body. createRequest calls the prepareRequest hook, then builds
 * and executes the request and returns its raw Response.
 */
package com.selmero.iot_libs.engine.request;

import android.content.Context;

import com.selmero.http_libs.HttpIotUtils;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.engine.net.report.RequestSigner;
import com.selmero.iot_libs.interact.response.BaseResponse;
import com.selmero.iot_libs.utils.IotHostnameVerifier;
import com.selmero.iot_libs.utils.SslUtils;
import com.selmero.log.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public abstract class PostJsonRequest<T extends BaseResponse, V> extends BaseRequest<T, V> {
    protected JSONObject json;

    protected PostJsonRequest(Context context, T response) {
        super(context, response);
    }

    public final PostJsonRequest setJson(JSONObject json) {
        this.json = json;
        return this;
    }

    /**
     * Overridable hook. By default it hands the product id, url and body to RequestSigner, and the
     * body is still null if setJson was never called.
     */
    public void prepareRequest() {
        RequestSigner.sign(productId, url, json);
    }

    @Override
    protected Response createRequest() {
        Logger.log("PostJsonRequest", "url:" + url);

        // Runs before the null check, so the hook runs even when nothing is sent.
        prepareRequest();

        Logger.e("PostJsonRequest", String.valueOf(json));
        // With no body there is no network call and createRequest returns null, so parseResponse
        // receives a null Response.
        if (json == null) return null;

        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SslUtils.getSslContext(new String(SDKConfig.ABUP_KEY), "abup.bks");
            if (sslContext != null) {
                sslSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return HttpIotUtils.postJson(url)
                .json(json)
                .setSslSocketFactory(sslSocketFactory)
                .setHostnameVerifier(new IotHostnameVerifier())
                .build()
                .exec();
    }
}
