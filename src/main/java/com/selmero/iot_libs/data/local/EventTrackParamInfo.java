package com.selmero.iot_libs.data.local;

/**
 * One behaviour event to report. detailsCode is sent only when positive.
 */
public class EventTrackParamInfo {
    public String deltaID;
    public int eventCode;
    /**
     * Zero or a negative value means no details code, and it is not sent.
     */
    public int detailsCode;
    public long recordTime;

    public EventTrackParamInfo(String deltaID, int eventCode, int detailsCode, long recordTime) {
        this.deltaID = deltaID;
        this.eventCode = eventCode;
        this.detailsCode = detailsCode;
        this.recordTime = recordTime;
    }
}
