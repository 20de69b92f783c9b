/*
 * Turns an SDK error code into a short English text with one switch; the codes are plain ints, and
 * -1 is the only negative one handled.
 */
package com.selmero.iot_libs.data.constant;

/**
 * Texts of the SDK's error codes, for the log.
 */
public class Error {

    /**
     * Two codes share a text: 209 and 7007 both give "no update engine set for the product", so
     * the text alone cannot tell which one was raised.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case -1:
                return "file md5 check failed";
            case 201:
                return "sdk not initialized";
            case 202:
                return "main config could not be read";
            case 203:
                return "network permission not declared";
            case 208:
                return "download file path is invalid";
            case 209:
                return "no update engine set for the product";
            case 210:
                return "device verification failed";
            case 211:
                return "config already added";
            case 212:
                return "config is invalid";
            case 1001:
                return "product not found";
            case 1003:
                return "report parameters missing";
            case 1006:
                return "request parameters could not be built";
            case 1111:
                return "current ota status does not allow this";
            case 3001:
                return "device not registered";
            case 3003:
                return "network error";
            case 7002:
                return "update file does not exist";
            case 7003:
                return "battery not enough";
            case 7004:
                return "install failed";
            case 7006:
                return "reboot conditions not met";
            case 7007:
                return "no update engine set for the product";
            case 8003:
                return "no new version";
            case 8009:
                return "download only over wifi";
            case 8010:
                return "storage space not enough";
            // Unlike the default in AbupError, this text leaves out the code, so a caller that
            // needs the number must log it itself.
            default:
                return "unknown error";
        }
    }
}
