package com.selmero.iot_libs.engine.request;

public abstract class RequestExecutor {
    /**
     * Runs the request and hands back its response, filled with the error code or the result.
     */
    public static Object execute(Request request) {
        return ((BaseRequest) request).execute();
    }
}
