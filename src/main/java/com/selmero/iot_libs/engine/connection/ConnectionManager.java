/*
 * Tracks the push connection as one of three states in a process-wide singleton. Each listener
 * event passed to notifyListener maps its action onto a state and logs the result.
 */
package com.selmero.iot_libs.engine.connection;

import com.selmero.iot_libs.interact.callback.OtaListener;
import com.selmero.log.Logger;

/**
 * Keeps the state of the push connection, moved on by the events MqttAgentPolicy and the logout
 * callback notify.
 */
public final class ConnectionManager {

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    /**
     * Volatile, because events and readers can be on different threads and nothing here takes a
     * lock.
     */
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public void notifyListener(OtaListener listener) {
        // Any other action leaves the status as it was but is still logged.
        switch (listener.getAction()) {
            case CONNECTING:
                status = ConnectionStatus.CONNECTING;
                break;
            case CONNECT:
                status = ConnectionStatus.CONNECTED;
                break;
            case DISCONNECT:
                status = ConnectionStatus.DISCONNECTED;
                break;
        }
        Logger.d("ConnectionManager", "connection status: " + status);
    }
}
