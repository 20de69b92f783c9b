/*
 * Declares lifecycle hooks that receive the Context when attached, and the Application when
 * initialized and when terminated.
 */
package com.selmero.fota.init;

import android.app.Application;
import android.content.Context;

public interface AppInitializer {
    void attachContext(Context context );
    void terminate(Application application);
    void initialize(Application application);
}
