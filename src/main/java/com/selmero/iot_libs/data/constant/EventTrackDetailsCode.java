/*
 * Holds finer detail codes that go with the stage codes, split by the block comments into check,
 * download and upgrade groups. They are plain constants with no lookup method, so no details code
 * has a text mapping here.
 */
package com.selmero.iot_libs.data.constant;

public class EventTrackDetailsCode {

    /**
     *  检查产生的错误详情code
     */
    // checkParams中用户入参有误
    public static final int CHECK_PARAMS_INVALID_DETAILS_CODE = 20501;

    public static final int CHECK_UNKNOWN_NET_ERROR_DETAILS_CODE = 20301;

    // 服务器返回信息有误
    public static final int CHECK_FAILED_SERVER_EXCEPTION_DETAILS_CODE = 20703;

    /**
     *  下载产生的错误详情code
     */
    public static final int DOWNLOAD_FAILED_STATUS_ERROR_DETAILS_CODE = 30801;

    //下载被用户手动取消
    public static final int DOWNLOAD_POSITIVE_CANCEL_DETAILS_CODE = 30902;

    /**
     *  升级产生的错误详情code
     */
    //ota中用户入参有误产生的错误
    public static final int UPGRADE_PARAMS_INVALID_DETAILS_CODE = 40501;

    //校验固件包时产生的入参有误
    public static final int UPGRADE_DEVICE_INFO_INVALID_DETAILS_CODE = 50502;

    //升级时文件校验失败
    public static final int UPGRADE_FILE_VERIFY_FAILED_DETAILS_CODE = 50803;

    //升级时电量不足
    public static final int UPGRADE_BATTERY_NOT_ENOUGH_DETAILS_CODE = 50804;


    /**
     * These last three sit outside the grouped blocks; only their names tell which stage each
     * belongs to.
     */
    public static final int CHECK_OTA_STATUS_EXCEPTION_DETAILS_CODE = 20801;

    public static final int UPGRADE_OTA_STATUS_EXCEPTION_DETAILS_CODE = 40801;

    public static final int DOWNLOAD_FAILED_SERVER_EXCEPTION_DETAILS_CODE = 20703;
}
