/*
 * Lazily creates one process-wide RecoveryEngine and picks its subclass from the running SDK
 * level. Every caller, such as RebootHelper, shares that single instance.
 */
package com.selmero.fota.localupdate;

import android.os.Build;

public class EngineFactory {

    /**
     * The field is volatile so that the unlocked null check in getInstance sees a fully built
     * engine once another thread has published it.
     */
    private static volatile RecoveryEngine sRecoveryEngine = null;

    private EngineFactory() {
    }

    /**
     * Uses double-checked locking. Only the first caller, or callers racing with it, take the
     * lock, and the inner check stops a second engine from being created.
     */
    public static RecoveryEngine getInstance() {
        if (sRecoveryEngine == null) {
            synchronized (EngineFactory.class) {
                if (sRecoveryEngine == null) {
                    sRecoveryEngine = createForSdk();
                }
            }
        }
        return sRecoveryEngine;
    }

    private static RecoveryEngine createForSdk() {
        // The choice follows the SDK level. For example, SDK 28 gives RecoveryEngineNougat, SDK 22
        // gives RecoveryEngineLegacy, and only SDK 23 exactly gives RecoveryEngineMarshmallow.
        if (Build.VERSION.SDK_INT > 23) {
            return new RecoveryEngineNougat();
        } else if (Build.VERSION.SDK_INT < 23) {
            return new RecoveryEngineLegacy();
        } else {
            return new RecoveryEngineMarshmallow();
        }
    }

}
