/*
 * Owns the app's single RepositoryComponent, built on the first attachContext from a default
 * RepositoryConfig and the application given to the constructor; initialize and terminate only
 * swap the stored application reference.
 */
package com.selmero.fota.gloable;

import android.app.Application;
import android.content.Context;

import com.selmero.fota.data.repository.RepositoryComponentImpl;
import com.selmero.fota.data.repository.RepositoryConfig;
import com.selmero.fota.data.repository.component.ComponentHolder;
import com.selmero.fota.data.repository.component.RepositoryComponent;
import com.selmero.fota.init.AppInitializer;

public class RepositoryHolder implements AppInitializer,ComponentHolder {

    private RepositoryComponent repositoryComponent;
    private Application application;

    /**
     * application must be set before attachContext, since the component is built from it.
     */
    public RepositoryHolder(Application application) {
        this.application = application;
    }

    @Override
    public void attachContext(Context context) {
        // The guard makes repeat calls keep the first component; the context argument is not used.
        if (repositoryComponent == null) {
            RepositoryConfig config = RepositoryConfig.builder().build();
            repositoryComponent = RepositoryComponentImpl.builder().setApplication(application).setConfig(config).build();
        }
    }

    @Override
    public void initialize(Application app) {
        this.application = app;
    }

    @Override
    public void terminate(Application app) {
        // getComponent still returns the built component after terminate.
        this.application = null;
    }


    @Override
    public RepositoryComponent getComponent() {
        return repositoryComponent;
    }
}
