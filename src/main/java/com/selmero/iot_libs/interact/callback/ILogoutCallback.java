/*
 * Logout outcome callback: success, failure with a code, or timeout.
 */
package com.selmero.iot_libs.interact.callback;

public interface ILogoutCallback {

    void onLogoutSuccess();

    void onLogoutFail(int code);

    void onLogoutTimeout();
}
