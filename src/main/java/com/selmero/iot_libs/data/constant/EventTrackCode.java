/*
 * Defines the integer codes that track the check, download and upgrade stages, and maps each code
 * to a short English phrase. The first two digits give the stage: 20xx is check, 21xx is download
 * and 22xx is upgrade.
 */
package com.selmero.iot_libs.data.constant;

/**
 * 追踪检查、下载、升级code
 */
public class EventTrackCode {
    public static final int CHECK_CONDITION_NOT_SATISFIED_CODE = 2001;
    public static final int CHECK_SUCCESS_CODE = 2002;
    public static final int CHECK_FAILED_CODE = 2003;
    public static final int DOWNLOAD_START_CODE = 2101;
    public static final int DOWNLOAD_PAUSE_CODE = 2102;
    public static final int DOWNLOAD_CANCEL_CODE = 2103;
    public static final int DOWNLOAD_RESUME_CODE = 2104;
    public static final int DOWNLOAD_SUCCESS_CODE = 2105;
    public static final int DOWNLOAD_FAILED_CODE = 2106;
    public static final int UPGRADE_START_CODE = 2201;
    public static final int UPGRADE_CANCEL_CODE = 2202;
    public static final int UPGRADE_LATER_CODE = 2203;
    public static final int UPGRADE_SUCCESS_CODE = 2204;
    public static final int UPGRADE_FAILED_CODE = 2205;

    /**
     * Returns the lowercase phrase for any of the fourteen codes above, including the start and
     * success codes, so the result is a status label and not only an error; for example 2105 gives
     * "download success".
     */
    public static String getErrorMessage(int code) {
        String errorMsg;
        switch (code){
            case CHECK_CONDITION_NOT_SATISFIED_CODE:
                errorMsg = "check condition not satisfied";
                break;
            case CHECK_SUCCESS_CODE:
                errorMsg = "check success";
                break;
            case CHECK_FAILED_CODE:
                errorMsg = "check failed";
                break;
            case DOWNLOAD_START_CODE:
                errorMsg = "download start";
                break;
            case DOWNLOAD_PAUSE_CODE:
                errorMsg = "download pause";
                break;
            case DOWNLOAD_CANCEL_CODE:
                errorMsg = "download cancel";
                break;
            case DOWNLOAD_RESUME_CODE:
                errorMsg = "download resume";
                break;
            case DOWNLOAD_SUCCESS_CODE:
                errorMsg = "download success";
                break;
            case DOWNLOAD_FAILED_CODE:
                errorMsg = "download failed";
                break;
            case UPGRADE_START_CODE:
                errorMsg = "upgrade start";
                break;
            case UPGRADE_CANCEL_CODE:
                errorMsg = "upgrade cancel";
                break;
            case UPGRADE_LATER_CODE:
                errorMsg = "upgrade later";
                break;
            case UPGRADE_SUCCESS_CODE:
                errorMsg = "upgrade success";
                break;
            case UPGRADE_FAILED_CODE:
                errorMsg = "upgrade failed";
                break;
            // Any other value, such as 0 or a details code like 20501, falls through to "unknown
            // error", so the method never returns null.
            default:
                errorMsg = "unknown error";
        }
        return errorMsg;
    }

}
