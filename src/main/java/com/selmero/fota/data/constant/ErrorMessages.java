/*
 * Turns numeric download and upgrade failure codes into localized message strings read through
 * App.appContext. Each method switches on the code and falls back to a generic message for any
 * code it does not list.
 */
package com.selmero.fota.data.constant;

import com.selmero.fota.gloable.App;
import com.rp.fota.R;

/**
 * 错误内容
 */
public class ErrorMessages {
    /**
     * Codes 8009, 8010 and -1 select specific tip strings, with -1 sharing the file-validation
     * message used for upgrades; every other code, including 0, falls back to net_error_tips.
     */
    public static String getDownloadErrorMessage(int code) {
        String msg;
        switch (code) {
            case 8009:
                msg = App.appContext.getString(R.string.tips_only_wifi_download);
                break;
            case 8010:
                msg = App.appContext.getString(R.string.tips_download_memory_not_enough);
                break;
            case -1:
                msg = App.appContext.getString(R.string.tips_upgrade_validate_file_fail);
                break;
            default:
                msg = App.appContext.getString(R.string.net_error_tips);
                break;
        }
        return msg;
    }

    /**
     * Codes 7002, 7004 and 7005 share one message; the default passes the code as a format
     * argument, so an unlisted code such as 7001 appears inside the enter_recovery_fail text.
     */
    public static String getUpgradeErrorMessage(int code) {
        String msg;
        switch (code) {
            case 8010:
                msg = App.appContext.getString(R.string.tips_download_memory_not_enough);
                break;
            case 7003:
                msg = App.appContext.getString(R.string.tips_battery_not_enough);
                break;

            case 7004:
            case 7002:
            case 7005:
                msg = App.appContext.getString(R.string.tips_upgrade_validate_file_fail);
                break;
            default:
                msg = App.appContext.getString(R.string.enter_recovery_fail, code);
                break;
        }
        return msg;
    }
}
