/*
 * Static entry points for the Sota tasks: checkSelf, checkNewVersion and install construct a new
 * task object on every call. download instead returns SotaDownloadTask.getInstance(), so repeated
 * download() calls go through that accessor rather than creating instances.
 */
package com.selmero.iot_libs;

import com.selmero.iot_libs.engine.sota.task.CheckNewVersionTask;
import com.selmero.iot_libs.engine.sota.task.CheckSelfTask;
import com.selmero.iot_libs.engine.sota.task.InstallTask;
import com.selmero.iot_libs.engine.sota.task.SotaDownloadTask;

/**
 * 1.提供底层框架更新服务器接口的入口
 * 2.提供源文件服务器接口入口
 */

public class SotaController {

    /**
     * 进行自身package版本检测
     */
    public static CheckSelfTask checkSelf() {
        return new CheckSelfTask();
    }

    /**
     * 进行底层框架新版本检测
     */

    public static CheckNewVersionTask checkNewVersion() {
        return new CheckNewVersionTask();
    }

    /**
     * 下载框架升级包
     */
    public static SotaDownloadTask download(){
        return SotaDownloadTask.getInstance();
    }

    /**
     * 执行安装操作或者其他动作
     */
    public static InstallTask install(){
        return new InstallTask();
    }


}
