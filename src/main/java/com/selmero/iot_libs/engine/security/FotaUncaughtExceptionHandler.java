package com.selmero.iot_libs.engine.security;

import com.selmero.log.Logger;

/**
 * Crash listener set with OtaAgentPolicy.Builder.setUncaughtExceptionHandler: logs the crash, then
 * hands it on to the handler that was the default before it.
 */
public class FotaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Read when this object is built, so the handler passed on to is whichever was the default at
     * that moment.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.error("FotaUncaughtExceptionHandler", "uncaught exception in " + t.getName(), e);
        // Without a previous handler the crash is only logged. The check against this keeps the
        // handler from calling itself.
        if (previous != null && previous != this) {
            previous.uncaughtException(t, e);
        }
    }
}
