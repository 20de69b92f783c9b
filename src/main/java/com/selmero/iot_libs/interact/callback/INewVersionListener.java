/*
 * Listener whose single otaNotify method receives a list of version info.
 */
package com.selmero.iot_libs.interact.callback;

import com.selmero.iot_libs.data.remote.VersionInfo;

import java.util.List;

public interface INewVersionListener {

    void otaNotify(List<VersionInfo> versionInfos);
}
