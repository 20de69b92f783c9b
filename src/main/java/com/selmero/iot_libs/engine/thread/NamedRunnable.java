package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.utils.AppVersionUtils;

/**
 * Renames the executing thread to the formatted name while execute runs, like {@link NamedCallable}.
 */
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        this.name = AppVersionUtils.format(format, args);
    }

    @Override
    public final void run() {
        String originalName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        // The old name is restored in finally, so a pooled thread gets it back even when execute
        // throws.
        try {
            execute();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }

    protected abstract void execute();
}
