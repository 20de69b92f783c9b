package com.selmero.iot_libs.interact.callback;

/**
 * Carries the push connection event handed to ConnectionManager.notifyListener. One shared
 * instance: setAction returns it for the call that follows.
 */
public final class OtaListener {

    public enum Action {
        CONNECTING,
        CONNECT,
        DISCONNECT
    }

    private static final OtaListener INSTANCE = new OtaListener();

    /**
     * Every caller shares this field. Read getAction right after setAction, because a later
     * setAction overwrites it.
     */
    private Action action;

    public static OtaListener getInstance() {
        return INSTANCE;
    }

    public OtaListener setAction(Action action) {
        this.action = action;
        return this;
    }

    public Action getAction() {
        return action;
    }
}
