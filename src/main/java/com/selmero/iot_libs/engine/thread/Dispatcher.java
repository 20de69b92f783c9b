/*
 * Runs submitted work on one process-wide thread pool reached through getDispatcher; enqueue hands
 * each runnable to that pool without waiting for it.
 */
package com.selmero.iot_libs.engine.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's background work on a pool of worker threads.
 */
public class Dispatcher {
    private static final Dispatcher DISPATCHER = new Dispatcher();
    /**
     * Core size 0 with a SynchronousQueue means nothing is queued: each task goes to an idle
     * thread or to a new one, and idle threads end after 60 seconds.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "Fota Dispatcher");
                thread.setDaemon(true);
                return thread;
            });

    public static Dispatcher getDispatcher() {
        return DISPATCHER;
    }

    public void enqueue(Runnable runnable) {
        executorService.execute(runnable);
    }
}
