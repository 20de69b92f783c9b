package com.selmero.iot_download_libs;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener and interceptor of the downloads, and the one place that tells them what
 * happened. The interceptor hears each result first, on the download thread; the listener then
 * hears it, on the main thread when asked to.
 */
public class DownloadSession {

    /**
     * One shared instance: each setting lasts for every later run until it is set again.
     */
    private static final DownloadSession INSTANCE = new DownloadSession();

    private DownloadListener listener;

    /**
     * Raw type, so DownloadEntity values can be passed whatever T the interceptor was declared
     * with.
     */
    @SuppressWarnings("rawtypes")
    private InterceptListener interceptor;

    /**
     * A silent download tells its listener no progress.
     */
    private boolean silent;

    /**
     * Takes effect only once DownloadLibManager.init has made the main handler.
     */
    private boolean callbackToMain;

    private DownloadSession() {
    }

    public static DownloadSession getInstance() {
        return INSTANCE;
    }

    public DownloadSession setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadSession setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public DownloadSession setCallbackToMain(boolean callbackToMain) {
        this.callbackToMain = callbackToMain;
        return this;
    }

    public DownloadSession setInterceptor(InterceptListener<?> interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /**
     * The task's file is already complete and valid.
     */
    public void markCompleted(DownloadEntity task) {
        // Only the status changes; nobody is told until notifyTask or the end of the run.
        task.download_status = DownloadThread.STATUS_DONE;
    }

    /**
     * Tells the result of one task: finished, or failed with its status.
     */
    @SuppressWarnings("unchecked")
    public void notifyTask(final DownloadEntity task) {
        // A waiting or paused task (status 0 or 3) is told to nobody.
        if (task.download_status == DownloadThread.STATUS_DONE) {
            interceptor.onSuccess(task);
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.on_success(task);
                }
            });
        } else if (task.download_status < 0) {
            interceptor.onFailed(task);
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.on_failed(task);
                }
            });
        }
    }

    /**
     * Ends a run with the finished and the failed tasks; either list may be null.
     */
    @SuppressWarnings("unchecked")
    public void notifyResult(List<DownloadEntity> success, List<DownloadEntity> failed) {
        interceptor.onFinish(success, failed);
        // Copied into lists of the base type the listener takes; a null list stays null.
        final List<DownloadInfo> successInfos = success == null ? null : new ArrayList<DownloadInfo>(success);
        final List<DownloadInfo> failedInfos = failed == null ? null : new ArrayList<DownloadInfo>(failed);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.on_finished(successInfos, failedInfos);
            }
        });
    }

    void notifyStart() {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.on_start();
            }
        });
    }

    void notifyProgress(final DownloadEntity task, final long cur, final long allCur, final long allTotal) {
        // Silent drops only progress; start, results and cancel still reach the listener.
        if (silent) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                // task.file_size is read when the callback runs, not when it was posted.
                listener.on_progress(task, percent(cur, task.file_size), cur, task.file_size);
                listener.on_all_progress(percent(allCur, allTotal), allCur, allTotal);
            }
        });
    }

    void notifyCancel() {
        interceptor.onCancel();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.on_manual_cancel();
            }
        });
    }

    private static int percent(long cur, long total) {
        // Integer division truncates: 2,999 of 3,000 bytes gives 99, not 100.
        return total <= 0 ? 0 : (int) (cur * 100 / total);
    }

    private void deliver(Runnable callback) {
        Handler handler = DownloadLibManager.getInstance().mainHandler;
        // Without the handler, callbacks run on the calling thread even when the main thread was
        // asked for.
        if (callbackToMain && handler != null) {
            handler.post(callback);
        } else {
            callback.run();
        }
    }
}
