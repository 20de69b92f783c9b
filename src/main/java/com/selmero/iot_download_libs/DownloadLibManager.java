/*
 * Runs queued DownloadEntity tasks one at a time, splitting each into DownloadThread parts on
 * their own threads while the calling thread polls them for progress. Results go through
 * DownloadSession to the interceptor and the listener. Part records are saved when a task stops
 * unfinished and deleted once it completes and matches its MD5. The running and cancelAll flags
 * and the current part list are shared between the downloading thread and callers of cancelAll or
 * cancel.
 */
package com.selmero.iot_download_libs;

import android.content.Context;
import android.os.Handler;

import com.selmero.iot_download_libs.util.DownloadUtils;
import com.selmero.iot_download_libs.verify.md5.Md5Verifier;
import com.selmero.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the queued tasks and downloads them one after the other, each in parallel parts. A
 * cancelled task keeps its file and the record of its parts, so the next download of the same
 * file resumes where it stopped.
 */
public class DownloadLibManager {
    private static final String TAG = "DownloadLibManager";

    private static final DownloadLibManager INSTANCE = new DownloadLibManager();

    private static final long PROGRESS_INTERVAL = 200;

    /**
     * Copy-on-write, so tasks can be added or cancelled from other threads while a run iterates
     * the queue.
     */
    private final List<DownloadEntity> queue = new CopyOnWriteArrayList<>();

    /**
     * Posts the listener's callbacks when the session asks for the main thread.
     */
    Handler mainHandler;

    private volatile boolean running;

    private volatile boolean cancelAll;

    private List<DownloadThread> currentThreads = new ArrayList<>();

    private DownloadLibManager() {
    }

    public static DownloadLibManager getInstance() {
        return INSTANCE;
    }

    /**
     * Until this runs there is no handler, and callbacks run on the downloading thread even when
     * the session asks for the main thread.
     */
    public void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void addTask(DownloadEntity task) {
        queue.add(task);
    }

    public List<DownloadEntity> getQueue() {
        return queue;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Downloads the queued tasks on a new thread.
     */
    public void enqueue(final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startDownload(listener);
            }
        }, TAG).start();
    }

    /**
     * Downloads the queued tasks on the caller's thread, then tells the session's listener the
     * result, or the cancel.
     */
    public void startDownload(DownloadListener listener) {
        // Only one run at a time: a second call while running returns without notifying its
        // listener.
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            cancelAll = false;
        }
        DownloadSession session = DownloadSession.getInstance().setListener(listener);
        List<DownloadEntity> success = new ArrayList<>();
        List<DownloadEntity> failed = new ArrayList<>();
        // Summed before the run, so tasks added later are left out of the overall total.
        long allTotal = 0;
        for (DownloadEntity task : queue) {
            allTotal += task.file_size;
        }
        long allDone = 0;
        boolean cancelled;
        session.notifyStart();
        try {
            // The queue is read again on each pass, so tasks added during the run are downloaded
            // too.
            while (!cancelAll && !queue.isEmpty()) {
                DownloadEntity task = queue.get(0);
                download(task, session, allDone, allTotal);
                queue.remove(task);
                // A paused task (status 3) counts as neither success nor failure.
                if (task.download_status == DownloadThread.STATUS_DONE) {
                    success.add(task);
                } else if (task.download_status < 0) {
                    failed.add(task);
                }
                session.notifyTask(task);
                allDone += task.file_size;
            }
        } finally {
            // Runs even when a download throws, so a later run can start; the final notification
            // is then skipped.
            cancelled = cancelAll;
            if (cancelled) {
                queue.clear();
            }
            running = false;
        }
        if (cancelled) {
            session.notifyCancel();
        } else {
            session.notifyResult(success, failed);
        }
    }

    /**
     * Stops the running download; what is on disk is kept for a later resume.
     */
    public synchronized void cancelAll() {
        cancelAll = true;
        for (DownloadThread thread : currentThreads) {
            thread.cancel();
        }
        if (!running) {
            queue.clear();
        }
    }

    /**
     * Drops the task with the same file from the queue, and stops it when it is running.
     */
    public synchronized void cancel(DownloadEntity task) {
        // Tasks match by file path; removing while iterating works because the copy-on-write
        // iterator walks a snapshot.
        for (DownloadEntity queued : queue) {
            if (queued.file_path.equals(task.file_path)) {
                queue.remove(queued);
            }
        }
        for (DownloadThread thread : currentThreads) {
            if (thread.entity.file_path.equals(task.file_path)) {
                thread.cancel();
            }
        }
    }

    private void download(DownloadEntity task, DownloadSession session, long allDone, long allTotal) {
        task.download_status = DownloadThread.STATUS_RUNNING;
        DownloadUtils.loadRecords(task);
        List<DownloadThread> threads = DownloadThreadGenerator.generateThreads(task);
        if (task.download_status < 0) {
            return;
        }
        // cancelAll may have run between the split and this point and missed the new parts, so the
        // flag is checked again under the same lock.
        synchronized (this) {
            currentThreads = threads;
            if (cancelAll) {
                for (DownloadThread thread : threads) {
                    thread.cancel();
                }
            }
        }
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < threads.size(); i++) {
            Thread worker = new Thread(threads.get(i), TAG + "-" + i);
            workers.add(worker);
            worker.start();
        }
        long last = -1;
        for (Thread worker : workers) {
            do {
                try {
                    worker.join(PROGRESS_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Done bytes are the size minus what each part still lacks. Example: a 10 MB file
                // with parts lacking 3 MB and 2 MB gives 5 MB.
                long cur = task.file_size;
                for (DownloadThread thread : threads) {
                    cur -= thread.getRemaining();
                }
                if (cur != last) {
                    last = cur;
                    session.notifyProgress(task, cur, allDone + cur, allTotal);
                }
            } while (worker.isAlive());
        }
        synchronized (this) {
            currentThreads = new ArrayList<>();
        }
        boolean failed = false;
        boolean paused = false;
        for (DownloadThread thread : threads) {
            if (thread.getStatus() == DownloadThread.STATUS_FAILED) {
                failed = true;
            } else if (thread.getStatus() != DownloadThread.STATUS_DONE) {
                paused = true;
            }
        }
        // Any failed part fails the task (-2); otherwise any unfinished part pauses it (3). Either
        // way the records are saved so the next run resumes from them.
        if (failed || paused) {
            task.download_status = failed ? DownloadThread.STATUS_FAILED : DownloadThread.STATUS_PAUSE;
            DownloadUtils.saveRecords(task, threads);
            Logger.info(TAG, "download() %s stopped, status %d", task.file_path, task.download_status);
            return;
        }
        if (!Md5Verifier.INSTANCE.verify(task)) {
            // A file with the wrong content is dropped, so the next download starts afresh.
            task.download_status = -1;
            new File(task.file_path).delete();
            DownloadUtils.deleteFlagFile(task);
            return;
        }
        DownloadUtils.deleteFlagFile(task);
        task.download_status = DownloadThread.STATUS_DONE;
    }
}
