/*
 * Receives a single NewAppInfo on success, or one of the shared failure callbacks.
 */
package com.selmero.iot_libs.interact.callback.sota;

import com.selmero.iot_libs.data.remote.NewAppInfo;

public interface CheckSelfListener extends BaseListener {

    void onSuccess(NewAppInfo newAppInfo);

}
