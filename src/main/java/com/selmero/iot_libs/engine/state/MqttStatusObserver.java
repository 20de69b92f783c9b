/*
 * Keeps the MQTT connection in line with the push policy whenever an "mqttStatus" property change
 * arrives. If keepConnect is set, it connects when DataManager says push should be used and the
 * client is disconnected. It disconnects when push should not be used but a connection is open.
 * With keepConnect off it only logs, and other property names are ignored. One lazily created
 * instance is shared through getInstance.
 */
package com.selmero.iot_libs.engine.state;

import com.selmero.log.Logger;
import com.selmero.iot_libs.MqttAgentPolicy;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.engine.DataManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MqttStatusObserver implements PropertyChangeListener {

    private static MqttStatusObserver instance;

    public static MqttStatusObserver getInstance() {
        if (instance == null) {
            synchronized (MqttStatusObserver.class) {
                if (instance == null) {
                    instance = new MqttStatusObserver();
                }
            }
        }
        return instance;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case "mqttStatus":
                // Old and new values are cast to int, so this event must carry non-null Integer
                // values. A null unboxes to a NullPointerException, and another type throws
                // ClassCastException.
                Logger.debug("DataObserver", "propertyChange() mqttStatus change: old value:" + (int) evt.getOldValue() + " new value:" + (int) evt.getNewValue());

                // Connect and disconnect are guarded by isConnected, so repeated events never
                // reconnect an open link or disconnect a closed one.
                if (OtaAgentPolicy.getParamsController().getParams().keepConnect) {
                    if (DataManager.getInstance().shouldUsePush()) {
                        if (!MqttAgentPolicy.isConnected()) {
                            MqttAgentPolicy.connect();
                        }
                    } else {
                        if (MqttAgentPolicy.isConnected()) {
                            MqttAgentPolicy.disConnect();
                        }
                    }
                }

                break;
        }
    }

}
