/*
 * A checked exception that carries an int reason code, which is also put into its message.
 */
package com.selmero.iot_libs.engine.security;

/**
 * An SDK failure with its reason code.
 */
public class FotaException extends Exception {
    /**
     * Set once by either constructor; callers branch on it through getReasonCode().
     */
    private final int reasonCode;

    public FotaException(int reasonCode) {
        // Message is "reason code " plus the number, e.g. "reason code 203".
        super("reason code " + reasonCode);
        this.reasonCode = reasonCode;
    }

    public FotaException(int reasonCode, Throwable cause) {
        super("reason code " + reasonCode, cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
