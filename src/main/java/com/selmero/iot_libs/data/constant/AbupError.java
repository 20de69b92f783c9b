/*
 * Turns an update_engine error code into its constant name with one switch, for the log. A code
 * without a case is not lost: it comes back inside the default text.
 */
package com.selmero.iot_libs.data.constant;

/**
 * Texts of the error codes update_engine ends a payload with (UpdateEngine.ErrorCodeConstants).
 */
public class AbupError {

    /**
     * For example, 10 gives "PAYLOAD_HASH_MISMATCH_ERROR", while 3, which has no case, gives
     * "UNKNOWN_ERROR(3)".
     */
    public static String getMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "SUCCESS";
            case 1:
                return "ERROR";
            case 4:
                return "FILESYSTEM_COPIER_ERROR";
            case 5:
                return "POST_INSTALL_RUNNER_ERROR";
            case 6:
                return "PAYLOAD_MISMATCHED_TYPE_ERROR";
            case 7:
                return "INSTALL_DEVICE_OPEN_ERROR";
            case 8:
                return "KERNEL_DEVICE_OPEN_ERROR";
            case 9:
                return "DOWNLOAD_TRANSFER_ERROR";
            case 10:
                return "PAYLOAD_HASH_MISMATCH_ERROR";
            case 11:
                return "PAYLOAD_SIZE_MISMATCH_ERROR";
            case 12:
                return "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR";
            case 51:
                return "PAYLOAD_TIMESTAMP_ERROR";
            case 52:
                return "UPDATED_BUT_NOT_ACTIVE";
            case 60:
                return "NOT_ENOUGH_SPACE";
            case 61:
                return "DEVICE_CORRUPTED";
            default:
                return "UNKNOWN_ERROR(" + errorCode + ")";
        }
    }
}
