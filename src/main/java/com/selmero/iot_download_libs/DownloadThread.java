package com.selmero.iot_download_libs;

import com.selmero.iot_download_libs.model.DownloadRecord;
import com.selmero.iot_download_libs.util.DownloadUtils;
import com.selmero.iot_libs.data.local.FotaParamController;
import com.selmero.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One part of a download: requests the byte range [start, start + length) of the entity's URL and
 * writes it at the same offset of its file.
 */
public class DownloadThread implements Runnable {
    private static final String TAG = "DownloadThread";

    static final int STATUS_WAIT = 0;
    static final int STATUS_RUNNING = 1;
    static final int STATUS_DONE = 2;
    static final int STATUS_PAUSE = 3;
    /**
     * Equal to the task failure -2, so a failed part's status can become the task's status.
     */
    static final int STATUS_FAILED = -2;

    public final DownloadEntity entity;

    /**
     * Offset of the part's first byte, the same in the local file and the remote one.
     */
    private final long start;

    private final long length;

    /**
     * The file this part writes; a part built from a saved record can name a path other than
     * entity.file_path.
     */
    private final String path;

    private volatile int status;

    /**
     * Bytes of this part already written. Only the part's own thread changes it; volatile lets the
     * manager's progress loop read it.
     */
    private volatile long downloaded;

    private volatile boolean cancelled;

    public DownloadThread(DownloadEntity entity, long start, long length) {
        this(entity, start, length, STATUS_WAIT, entity.file_path);
    }

    public DownloadThread(DownloadEntity entity, long start, long length, int status, String path) {
        this.entity = entity;
        this.start = start;
        this.length = length;
        this.status = status;
        this.path = path;
    }

    /**
     * Marks the whole part as already on disk, so running it fetches nothing.
     */
    public void setFinished(boolean finished) {
        // false leaves the part as it is; it never marks a part unfinished.
        if (finished) {
            downloaded = length;
            status = STATUS_DONE;
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Bytes of this part not yet on disk.
     */
    public long getRemaining() {
        return length - downloaded;
    }

    /**
     * Stops the part after the read under way.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Where this part stands: resuming from it continues at the first byte not yet written.
     */
    public DownloadRecord toRecord() {
        DownloadRecord record = new DownloadRecord();
        record.setStatus(status);
        // Saved as absolute offsets: a part at 1,048,576, 1,048,576 long with 300,000 written,
        // saves 1,348,576 and 2,097,152.
        record.setDownloadedBytes(start + downloaded);
        record.setTotalBytes(start + length);
        record.setPath(path);
        return record;
    }

    /**
     * Fetches the part; a failed try is tried again, from where it stopped, up to the client's
     * download retry times.
     */
    @Override
    public void run() {
        // Zero or less means a single try.
        int retries = FotaParamController.getInstance().getParams().downloadRetryTime;
        fetch();
        // Only a failure is retried, never a pause; each retry continues from downloaded, not from
        // start.
        for (int i = 0; i < retries && status == STATUS_FAILED; i++) {
            Logger.info(TAG, "run() retry %d of %s", i + 1, entity.url);
            fetch();
        }
    }

    private void fetch() {
        // A part already complete, resumed or marked by setFinished, makes no request.
        if (downloaded >= length) {
            status = STATUS_DONE;
            return;
        }
        status = STATUS_RUNNING;
        HttpURLConnection conn = null;
        RandomAccessFile file = null;
        try {
            long from = start + downloaded;
            conn = (HttpURLConnection) new URL(entity.url).openConnection();
            conn.setConnectTimeout(DownloadUtils.getTimeout(false));
            conn.setReadTimeout(DownloadUtils.getTimeout(true));
            // The range end is inclusive: start 0 and length 1,048,576 ask for bytes=0-1048575.
            conn.setRequestProperty("Range", "bytes=" + from + "-" + (start + length - 1));
            int code = conn.getResponseCode();
            // A plain 200 carries the whole file, which fits only a part starting at byte 0.
            if (code != HttpURLConnection.HTTP_PARTIAL && (code != HttpURLConnection.HTTP_OK || from != 0)) {
                Logger.warn(TAG, "run() url = %s range from %d answered %d", entity.url, from, code);
                status = STATUS_FAILED;
                return;
            }
            // "rw" creates a missing file and keeps the bytes already there, so the data other
            // parts wrote at other offsets survives.
            file = new RandomAccessFile(path, "rw");
            file.seek(from);
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            int len;
            while (!cancelled && downloaded < length
                    && (len = in.read(buffer, 0, (int) Math.min(buffer.length, length - downloaded))) != -1) {
                file.write(buffer, 0, len);
                downloaded += len;
            }
            in.close();
            // Bytes written are checked before cancel, so a part that completed as it was
            // cancelled counts as done.
            if (downloaded >= length) {
                status = STATUS_DONE;
            } else if (cancelled) {
                status = STATUS_PAUSE;
            } else {
                Logger.warn(TAG, "run() url = %s ended at %d of %d", entity.url, downloaded, length);
                status = STATUS_FAILED;
            }
        } catch (IOException e) {
            Logger.warn(TAG, "run() e = " + e);
            // An error after a cancel counts as a pause, not a failure, so it is not retried.
            status = cancelled ? STATUS_PAUSE : STATUS_FAILED;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
