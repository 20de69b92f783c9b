/*
 * Declares the callbacks that report the result of a version check: either the fetched version
 * info or a failure reason.
 */
package com.selmero.fota.b.callback;

import com.selmero.iot_libs.data.remote.VersionInfo;

public interface CheckCallback {
    void onCheckSuccess(VersionInfo versionInfo);

    void onFailed(String reason);
}
