/*
 * Version check callback: a list of version info on success, or a status code on failure.
 */
package com.selmero.iot_libs.interact.callback;

import com.selmero.iot_libs.data.remote.VersionInfo;

import java.util.List;

public interface ICheckVersionCallback {

    void onCheckSuccess(List<VersionInfo> versionInfos);

    void onCheckFail(int statusCode);
}
