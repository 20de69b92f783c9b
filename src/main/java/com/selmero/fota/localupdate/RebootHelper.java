/*
 * Writes "0" to persist.sys.isclearpackage, then reboots through the shared engine from
 * EngineFactory.
 */
package com.selmero.fota.localupdate;

import android.content.Context;
import android.os.SystemProperties;

public class RebootHelper {

    public static void clearPackageAndReboot(Context context) {
        SystemProperties.set("persist.sys.isclearpackage", String.valueOf(0));
        EngineFactory.getInstance().reboot(context);
    }

}
