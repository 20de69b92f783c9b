/*
 * Installs a package and returns an install status; it may throw any exception.
 */
package com.selmero.iot_libs.interact.callback;

import com.selmero.iot_libs.data.constant.OtaConstants;

public interface IUpdateAgent {

    OtaConstants.InstallStatus installPackage() throws Exception;
}
