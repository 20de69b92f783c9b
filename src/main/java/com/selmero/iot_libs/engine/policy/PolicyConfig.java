package com.selmero.iot_libs.engine.policy;

import com.selmero.iot_libs.interact.callback.IParsePolicyListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's own policy: minimum battery for an install, download on Wi-Fi only, forced
 * install, and parsers that decide a policy type in place of the default rule.
 */
public class PolicyConfig {

    /**
     * The default of 0 lets any known battery level pass.
     */
    public int battery;
    /** The client's own Wi-Fi-only request. */
    boolean requestWifi;
    /** The policy in force (client and server), filled by PolicyManager.getPolicyConfig(). */
    public boolean wifi;
    /**
     * getPolicyConfig() overwrites this, so a value set here lasts only until then.
     */
    public boolean install_force;

    /**
     * There is one parser per type. Registering the same type again replaces the earlier parser.
     */
    final Map<String, IParsePolicyListener> parsers = new HashMap<>();

    /**
     * @param battery minimum battery level in percent
     */
    public PolicyConfig request_battery(int battery) {
        this.battery = battery;
        return this;
    }

    /**
     * This records only the client's request. The outcome is the wifi field.
     */
    public PolicyConfig request_wifi(boolean wifi) {
        this.requestWifi = wifi;
        return this;
    }

    /**
     * @param type one of OtaConstants.PolicyType
     */
    public PolicyConfig parsePolicyYourself(String type, IParsePolicyListener listener) {
        parsers.put(type, listener);
        return this;
    }
}
