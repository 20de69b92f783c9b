package com.selmero.iot_libs.data.local;

/**
 * One upgrade result to report: updateStatus "1" for success, "99" for failure.
 */
public class UpgradeParamInfo {
    public String productId;
    public String mid;
    public String deltaID;
    public String updateStatus;

    /**
     * updateStatus is the String "1" or "99", not an int, so compare it with equals.
     */
    public UpgradeParamInfo(String productId, String mid, String deltaID, String updateStatus) {
        this.productId = productId;
        this.mid = mid;
        this.deltaID = deltaID;
        this.updateStatus = updateStatus;
    }
}
