/*
 * Holds one OTA setup: a CustomOtaConfig, the UpdateInter engine, and a flag saying whether this
 * is the main config. Each setter returns this, so the object can be built in one chained
 * expression.
 */
package com.selmero.iot_libs.data.local;

import com.selmero.iot_libs.interact.callback.UpdateInter;

public class OtaConfig {
    private CustomOtaConfig otaConfig;
    private UpdateInter updateEngine;
    /**
     * Stays false until setMainConfig is called.
     */
    private boolean isMainConfig;

    public UpdateInter getUpdateEngine() {
        return updateEngine;
    }

    public CustomOtaConfig getOtaConfig() {
        return otaConfig;
    }

    public OtaConfig setOtaConfig(CustomOtaConfig otaConfig) {
        this.otaConfig = otaConfig;
        return this;
    }

    public OtaConfig setUpdateEngine(UpdateInter updateEngine) {
        this.updateEngine = updateEngine;
        return this;
    }

    public boolean isMainConfig() {
        return isMainConfig;
    }

    public OtaConfig setMainConfig(boolean mainConfig) {
        isMainConfig = mainConfig;
        return this;
    }

}
