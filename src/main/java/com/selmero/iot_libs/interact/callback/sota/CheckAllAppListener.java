/*
 * Receives a list of package names on success, or one of the shared failure callbacks.
 */
package com.selmero.iot_libs.interact.callback.sota;

import java.util.List;

public interface CheckAllAppListener extends BaseListener{

    void onSuccess(List<String> packageNameList);

}
