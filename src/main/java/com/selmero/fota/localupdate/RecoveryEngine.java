/*
 * Base class of the engines that EngineFactory picks by SDK level. It holds the /cache/recovery
 * file locations for subclasses. It reboots through PowerManager.reboot(null), a reboot without a
 * reason, and does nothing when the power service is unavailable.
 */
package com.selmero.fota.localupdate;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;

public abstract class RecoveryEngine {

    protected static final File recoveryDir  = new File("/cache/recovery");
    protected static final File commandFile  = new File(recoveryDir, "command");
    protected static final File uncryptFile  = new File(recoveryDir, "uncrypt_file");
    protected static final File LOG_FILE     = new File(recoveryDir, "log");

    public void reboot(Context context) {
        PowerManager pm =(PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.reboot(null);
        }
    }

}
