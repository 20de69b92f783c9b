package com.selmero.iot_libs.data.local;

/**
 * A log file to upload, with the fields sent beside it.
 */
public class ErrorFileParamInfo {
    public String uploadFile;
    public String mid;
    public String deltaID;
    public String errorType;

    /**
     * All four are Strings, so swapped arguments compile; keep the order uploadFile, mid, deltaID,
     * errorType.
     */
    public ErrorFileParamInfo(String uploadFile, String mid, String deltaID, String errorType) {
        this.uploadFile = uploadFile;
        this.mid = mid;
        this.deltaID = deltaID;
        this.errorType = errorType;
    }
}
