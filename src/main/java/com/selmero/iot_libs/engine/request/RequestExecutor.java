package com.selmero.iot_libs.engine.request;

public abstract class RequestExecutor {
    /**
     * Builds the request then hands its result, possibly null, straight to parseResponse.
     */
    public static Object execute(Request request) {
        return request.parseResponse(request.createRequest());
    }
}
