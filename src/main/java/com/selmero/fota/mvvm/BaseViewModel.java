/*
 * Android view model base holding an optional model and exposing empty lifecycle hooks for
 * subclasses to override; the annotations tie ON_CREATE to onStart, plus ON_RESUME, ON_STOP and
 * ON_DESTROY, once the view model is registered as a lifecycle observer.
 */
package com.selmero.fota.mvvm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class BaseViewModel<M extends IModel> extends AndroidViewModel implements LifecycleObserver, IViewModel {

    protected M mModel;

    /**
     * mModel stays null with this constructor.
     */
    public BaseViewModel(Application application) {
        super(application);
    }

    public BaseViewModel(Application application, M mModel) {
        super(application);
        this.mModel = mModel;
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onStart() {
    }


    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
    }


    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
    }

}
