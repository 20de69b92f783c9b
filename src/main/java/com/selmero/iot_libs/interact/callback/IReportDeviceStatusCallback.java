/*
 * Outcome of a device status report: success, or failure with a code.
 */
package com.selmero.iot_libs.interact.callback;

public interface IReportDeviceStatusCallback {

    void onReportSuccess();

    void onReportFail(int code);
}
