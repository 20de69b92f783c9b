package com.selmero.iot_libs.engine.request;

import android.content.Context;

import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.interact.response.BaseResponse;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.utils.ContentParser;
import com.selmero.log.Logger;

/**
 * Base of the server requests: holds the caller's response, the url and product, and runs one
 * request: build it, send it, and fill the response with the error code or the parsed result.
 */
public abstract class BaseRequest<T extends BaseResponse, V> extends Request<V> {

    /** the network error code: no answer, or an HTTP error status */
    static final int NET_ERROR = 3003;

    protected final Context context;
    protected final T commonResponse;
    protected String url;
    protected String productId;
    protected Response httpResponse;

    protected BaseRequest(Context context, T response) {
        this.context = context;
        this.commonResponse = response;
    }

    public BaseRequest setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public BaseRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Called with every answer the server gave, before it is parsed.
     */
    protected void onResponse(Response response) {
    }

    /**
     * Called after a successful answer was parsed.
     */
    protected void onResult(Response response) {
    }

    /**
     * Called last, whatever the outcome.
     */
    public void onFinish() {
    }

    /**
     * Builds and sends the request and fills the response: the error code set while building
     * (or 1003 when none was set) when nothing was sent, 3003 when no answer came, the server's
     * status when it is not the success status, else the parsed result.
     */
    final T execute() {
        CommonResponse result = (CommonResponse) commonResponse;
        Response resp = createRequest();
        httpResponse = resp;
        if (resp == null) {
            // An error code set while building the request is kept. 1003 is used only when none
            // was set.
            if (result.errorCode == 0) {
                result.setErrorCode(1003);
            }
        } else if (!resp.isSuccessful()) {
            // Every unsuccessful HTTP answer becomes 3003, whatever its status. The body is not
            // parsed.
            result.setErrorCode(NET_ERROR);
        } else {
            onResponse(resp);
            int status = ContentParser.parseStatus(resp.getContent());
            // A successful HTTP answer can still carry a non-OK status in its content. That status
            // becomes the error code.
            if (status != ContentParser.STATUS_OK) {
                Logger.warn("BaseRequest", "%s answered status %s", url, status);
                result.setErrorCode(status);
            } else {
                // isOK is set before parseResponse so that parseResponse can clear it to reject
                // the content. The value is stored only if isOK is still set.
                result.isOK = true;
                result.errorCode = 0;
                V value = parseResponse(resp);
                if (result.isOK) {
                    result.setResult(value);
                }
                onResult(resp);
            }
        }
        // Runs on every path, also when nothing was sent.
        onFinish();
        return commonResponse;
    }
}
