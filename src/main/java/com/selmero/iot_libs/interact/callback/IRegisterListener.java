/*
 * Registration outcome callback: onSuccess without data, or onFailed with a code.
 */
package com.selmero.iot_libs.interact.callback;

public interface IRegisterListener {
    void onSuccess();

    void onFailed(int code);
}
