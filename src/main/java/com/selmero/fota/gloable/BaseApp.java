/*
 * Application base that creates a RepositoryHolder as soon as the base context is attached, then
 * forwards onCreate and onTerminate to it after the FotaApplication steps run.
 */
package com.selmero.fota.gloable;

import android.content.Context;

import com.selmero.fota.data.repository.component.ComponentHolder;
import com.selmero.fota.init.AppInitializer;
import com.selmero.iot_libs.interact.base.FotaApplication;

public abstract class BaseApp extends FotaApplication implements ComponentHolder {

    protected AppInitializer repositoryHolder;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so repositoryHolder is never null in
        // onCreate.
        repositoryHolder = new RepositoryHolder(this);
        // attachContext builds the repository component here, so it exists before any onCreate
        // code asks for it.
        repositoryHolder.attachContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        repositoryHolder.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        repositoryHolder.terminate(this);
    }

}
