/*
 * Outcome of a result report: success, failure, or a separate network failure.
 */
package com.selmero.iot_libs.interact.callback;

public interface IReportResultCallback {

    void onReportSuccess();

    void onReportFail();

    void onReportNetFail();
}
