package com.selmero.fota.data.repository.utils;

import android.app.Application;
import android.content.Context;

import com.selmero.fota.data.repository.component.ComponentHolder;
import com.selmero.fota.data.repository.component.RepositoryComponent;

/**
 * Class to facilitate obtaining repositories from {@link ComponentHolder}s.
 */

public enum RepositoryUtils {

    INSTANCE;

    /**
     * Uses the application context, so any Context works as long as its Application implements
     * ComponentHolder.
     */
    public RepositoryComponent obtainRepositoryComponent(Context context) {
        return obtainRepositoryComponent((Application) context.getApplicationContext());
    }

    /**
     * Obtains the instance of the {@link RepositoryComponent} in the application.
     *
     * @param application must implement {@link ComponentHolder}
     * @return RepositoryComponent
     */

    public RepositoryComponent obtainRepositoryComponent(Application application) {
        // This fails with IllegalStateException rather than ClassCastException, and the message
        // names the application class.
        Preconditions.checkArgument(application instanceof ComponentHolder,
                "%s does not implements IRepository", application.getClass().getName());
        return ((ComponentHolder) application).getComponent();
    }

}
