/*
 * Names UpdateInter.Callback as an install listener without adding any methods.
 */
package com.selmero.iot_libs.interact.callback;

public interface InstallListener extends UpdateInter.Callback {

}
