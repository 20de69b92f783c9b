/*
 * Base for Callable tasks that run under a readable thread name: call swaps the current thread's
 * name for the one built in the constructor, runs the subclass's execute, and restores the old
 * name in finally, so the thread gets its name back even if execute throws.
 */
package com.selmero.iot_libs.engine.thread;

import com.selmero.iot_libs.utils.AppVersionUtils;

import java.util.concurrent.Callable;

public abstract class NamedCallable<T> implements Callable<T> {
    protected final String name;
    /**
     * The name is formatted once, here, from format and args via AppVersionUtils.format.
     */
    public NamedCallable(String format, Object... args) {
        this.name = AppVersionUtils.format(format, args);
    }
    @Override
    public T call() throws Exception {
        String originalName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            return execute();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }
    protected abstract T execute();
}
