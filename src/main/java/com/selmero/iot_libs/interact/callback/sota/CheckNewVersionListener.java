/*
 * Receives the NewAppInfo entries found by a version check, or one of the shared failure
 * callbacks.
 */
package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.iot_libs.data.remote.NewAppInfo;

import java.util.List;

/**
 * 检测业务包版本信息
 */
public interface CheckNewVersionListener extends BaseListener {


    void onSuccess(List<NewAppInfo> newAppInfoList);
}
