/*
 * Groups enums naming where an upgrade, download or update check was started: the client UI, an
 * AIDL caller, or a background path (forced upgrade, automatic download, client check).
 */
package com.selmero.fota.data.constant;

/**
 * The enums are nested, so callers refer to them as TRIGGER.UPGRADE, TRIGGER.DOWNLOAD and
 * TRIGGER.CHECK.
 */
public class TRIGGER {
    /**
     * 升级触发
     */
    public enum UPGRADE{
        /**
         * 来自客户端UI
         */
        UPGRADE_UI,
        /**
         * 来自应用
         */
        UPGRADE_AIDL,
        /**
         * 静默升级
         */
        UPGRADE_FORCE
    }

    /**
     * 下载触发值
     */
    public enum DOWNLOAD{
        /**
         * 来自客户端UI
         */
        DOWNLOAD_UI,
        /**
         * 来自应用
          */
        DOWNLOAD_AIDL,
        /**
         * 来自静默检测
         */
        DOWNLOAD_AUTO
    }

    /**
     * 检查升级触发
     */
    public enum CHECK{
        /**
         * 来自客户端后台静默检查升级
         */
        CHECK_CLIENT,
        /**
         * 来自客户端ui
         */
        CHECK_UI,
        /**
         * 来自应用服务
         */
        CHECK_AIDL
    }
}
