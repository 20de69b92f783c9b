/*
 * Plain value holder whose public fields are all set in one constructor call, so the details of
 * one download travel together to its report.
 */
package com.selmero.iot_libs.data.local;

/**
 * One download result to report.
 */
public class DownParamInfo {
    public String productId;
    public String mid;
    public String deltaID;
    public int downloadStatus;
    public long downStart;
    public long downEnd;
    public long downSize;
    public String downIp;

    public DownParamInfo(String productId, String mid, String deltaID, int downloadStatus,
                         long downStart, long downEnd, long downSize, String downIp) {
        this.productId = productId;
        this.mid = mid;
        this.deltaID = deltaID;
        this.downloadStatus = downloadStatus;
        this.downStart = downStart;
        this.downEnd = downEnd;
        this.downSize = downSize;
        this.downIp = downIp;
    }
}
