/*
 * Failure callbacks shared by the listeners: a network error or a failure with a code.
 */
package com.selmero.iot_libs.interact.callback.sota;

public interface BaseListener {
    void onNetError();

    void onFailed(int errorCode);
}
