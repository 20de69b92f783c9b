/*
 * Connection status listener extending the IListener marker, for connect, abnormal or normal
 * disconnect, and error codes.
 */
package com.selmero.iot_libs.interact.callback;

public interface IStatusListener extends  IListener{
    void onConnected();

    /**
     * 在异常断开连接后回调
     */
    void onAbnormalDisconnected(int status);

    void onDisconnected();

    void onError(int error);

}
