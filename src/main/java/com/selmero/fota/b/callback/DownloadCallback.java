/*
 * Declares the callbacks that report a download as it happens: start, progress, success,
 * cancellation, or a failure code.
 */
package com.selmero.fota.b.callback;

public interface DownloadCallback {

    void onStart();

    void onSuccess();

    void onCancel();

    void onFailed(int code);

    void onDownloadProgress(final int progress);

}
