package com.selmero.iot_libs.data.local;

import android.text.TextUtils;

import com.selmero.log.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Product credentials and the product settings the server gives (snVerify, mqttStatus). A change
 * of mqttStatus is told to the listeners as the "mqttStatus" property with Integer values.
 */
public class ProductInfo {

    public String productId;
    public String productSecret;
    /**
     * Stays 0 until set, and shouldVerifySn treats 0 as no check.
     */
    public int snVerify;
    private int mqttStatus;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void init(String productId, String productSecret) {
        this.productId = productId;
        this.productSecret = productSecret;
    }

    public boolean isProductValid() {
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(productSecret);
    }

    /**
     * The credentials are emptied but snVerify and mqttStatus are kept, so isProductValid() is
     * false afterwards.
     */
    public void reset() {
        Logger.log("ProductInfo", "product info reset");
        this.productId = "";
        this.productSecret = "";
    }

    public int getMqttStatus() {
        return mqttStatus;
    }

    public void setMqttStatus(int mqttStatus) {
        int old = this.mqttStatus;
        this.mqttStatus = mqttStatus;
        // PropertyChangeSupport fires nothing when old and new are equal, so setting the same
        // status twice notifies once. Listeners run on the caller's thread.
        changeSupport.firePropertyChange("mqttStatus", Integer.valueOf(old), Integer.valueOf(mqttStatus));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
}
