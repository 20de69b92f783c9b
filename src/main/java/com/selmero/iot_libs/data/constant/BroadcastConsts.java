/*
 * Names the broadcast actions and extra keys for two FOTA notifications: an upgrade query result,
 * and the end of an upgrade carrying its result, product id and delta id.
 */
package com.selmero.iot_libs.data.constant;

public class BroadcastConsts {

    //通知升级查询结果
    public static final String ACTION_FOTA_NOTIFY = "action_fota_notify";

    public static final String KEY_FOTA_NOTIFY = "key_fota_notify";

    //升级结束
    public static final String ACTION_FOTA_UPDATE_RESULT = "action_fota_update_result";

    public static final String KEY_FOTA_UPDATE_RESULT = "key_fota_update_result";

    public static final String KEY_FOTA_UPDATE_PRODUCTID = "key_fota_update_productid";

    public static final String KEY_FOTA_UPDATE_DELTAID = "key_fota_update_deltaid";
}
