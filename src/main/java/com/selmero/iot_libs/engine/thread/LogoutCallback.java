/*
 * Handles the outcome of a LogoutBuilder's logout by notifying ConnectionManager listeners with
 * the shared OtaListener set to DISCONNECT. Success, failure and timeout all produce that same
 * notification, so listeners cannot tell which one happened.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.engine.connection.ConnectionManager;
import com.selmero.iot_libs.interact.callback.ILogoutCallback;
import com.selmero.iot_libs.interact.callback.OtaListener;

final class LogoutCallback implements ILogoutCallback {
    final DownloadTaskBuilder.LogoutBuilder owner;
    LogoutCallback(DownloadTaskBuilder.LogoutBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void onLogoutSuccess() {
        ConnectionManager.getInstance().notifyListener(
                OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
    }

    @Override
    public final void onLogoutFail(int errorCode) {
        ConnectionManager.getInstance().notifyListener(
                OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
    }

    @Override
    public final void onLogoutTimeout() {
        ConnectionManager.getInstance().notifyListener(
                OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
    }
}
