package stubs.device;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.RemoteException;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the device's update_engine service ("android.os.UpdateEngineService"), which
 * android.os.UpdateEngine talks to. applyPayload works on its own thread like the real daemon:
 * it reads the payload the caller points at (file:// url, offset, size) and reports DOWNLOADING
 * while reading it, VERIFYING while it checks the "CrAU" payload magic, FILE_SIZE and the SHA-256
 * FILE_HASH of the headers, FINALIZING, then UPDATED_NEED_REBOOT and SUCCESS; a missing file, a
 * wrong size, magic or hash ends in update_engine's error code. After a success it refuses another
 * payload until the (recorded) reboot, as update_engine does.
 */
public class StandInUpdateEngine extends IUpdateEngine.Default {

    /** update_engine's kDownloadInvalidMetadataMagicString and kUserCanceled (no constants in the SDK). */
    private static final int DOWNLOAD_INVALID_METADATA_MAGIC_STRING = 21;
    private static final int USER_CANCELED = 48;

    private final List<IUpdateEngineCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile int status = UpdateEngine.UpdateStatusConstants.IDLE;
    private volatile boolean cancelled;
    private volatile Thread worker;

    @Override
    public boolean bind(IUpdateEngineCallback callback) {
        callbacks.add(callback);
        return true;
    }

    @Override
    public boolean unbind(IUpdateEngineCallback callback) {
        return callbacks.remove(callback);
    }

    @Override
    public void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        if (status == UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT) {
            throw new ServiceSpecificException(UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE,
                    "An update already applied, waiting for reboot");
        }
        if (worker != null && worker.isAlive()) {
            throw new ServiceSpecificException(UpdateEngine.ErrorCodeConstants.ERROR, "Already processing an update");
        }
        cancelled = false;
        worker = new Thread(() -> complete(apply(url, offset, size, headerKeyValuePairs)), "update_engine");
        worker.start();
    }

    @Override
    public void cancel() {
        // Never refused here, and the flag is cleared by the next applyPayload; update_engine
        // refuses a cancel when no update is running.
        cancelled = true;
    }

    @Override
    public void resetStatus() {
        // Goes to IDLE at any time, even while a payload runs, and the worker then sets the status
        // again; update_engine refuses a reset during an update.
        status = UpdateEngine.UpdateStatusConstants.IDLE;
    }

    private int apply(String url, long offset, long size, String[] headers) {
        String fileHash = null;
        String fileSize = null;
        for (String header : headers) {
            if (header.startsWith("FILE_HASH=")) {
                fileHash = header.substring("FILE_HASH=".length());
            } else if (header.startsWith("FILE_SIZE=")) {
                fileSize = header.substring("FILE_SIZE=".length());
            }
        }
        File file = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        if (!file.isFile()) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        if (offset < 0 || offset + size > file.length() || !String.valueOf(size).equals(fileSize)) {
            return UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return UpdateEngine.ErrorCodeConstants.ERROR;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            byte[] magic = new byte[4];
            if (size < 4 || raf.read(magic) != 4 || !"CrAU".equals(new String(magic, "US-ASCII"))) {
                return DOWNLOAD_INVALID_METADATA_MAGIC_STRING;
            }
            digest.update(magic);
            long done = 4;
            byte[] buf = new byte[(int) Math.max(1, Math.min(64 * 1024, size / 4))];
            report(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0f);
            while (done < size) {
                if (cancelled) {
                    return USER_CANCELED;
                }
                int n = raf.read(buf, 0, (int) Math.min(buf.length, size - done));
                if (n < 0) {
                    return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
                }
                digest.update(buf, 0, n);
                done += n;
                report(UpdateEngine.UpdateStatusConstants.DOWNLOADING, (float) done / size);
            }
        } catch (IOException e) {
            return UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        report(UpdateEngine.UpdateStatusConstants.VERIFYING, 0f);
        if (fileHash == null || !fileHash.equals(Base64.encodeToString(digest.digest(), Base64.NO_WRAP))) {
            return UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
        }
        report(UpdateEngine.UpdateStatusConstants.VERIFYING, 1f);
        report(UpdateEngine.UpdateStatusConstants.FINALIZING, 0f);
        report(UpdateEngine.UpdateStatusConstants.FINALIZING, 1f);
        report(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 0f);
        return UpdateEngine.ErrorCodeConstants.SUCCESS;
    }

    private void report(int newStatus, float percent) {
        status = newStatus;
        for (IUpdateEngineCallback callback : callbacks) {
            try {
                callback.onStatusUpdate(newStatus, percent);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }

    private void complete(int errorCode) {
        if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            status = UpdateEngine.UpdateStatusConstants.IDLE;
        }
        for (IUpdateEngineCallback callback : callbacks) {
            try {
                callback.onPayloadApplicationComplete(errorCode);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }
}
