/*
 * Application base whose onCreate calls registerFOTANotify and then init, so subclasses register
 * before their own initialisation.
 */
package com.selmero.iot_libs.interact.base;

import android.app.Application;

public abstract class FotaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initFota();
    }

    private void initFota() {
        registerFOTANotify();
        init();
    }

    protected abstract void init();

    protected abstract void registerFOTANotify();
}
