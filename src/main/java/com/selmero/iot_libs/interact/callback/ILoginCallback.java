/*
 * Login outcome callback: success with a message, failure code, or timeout.
 */
package com.selmero.iot_libs.interact.callback;

public interface ILoginCallback {

    void onLoginSuccess(String message);

    void onLoginFail(int code);

    void onLoginTimeout();
}
