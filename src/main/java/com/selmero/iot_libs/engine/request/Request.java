/*
 * Splits each request into making the call and mapping its Response to T.
 */
package com.selmero.iot_libs.engine.request;

import com.selmero.http_libs.response.Response;

public abstract class Request<T> {
    protected abstract Response createRequest();

    protected abstract T parseResponse(Response response);
}
