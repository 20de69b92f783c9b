package com.selmero.fota.mvvm;

/**
 * Lifecycle hooks a view model exposes to its owner.
 */
public interface IViewModel {

    void onDestroy();

    void onResume();

    void onStop();

    void onStart();
}
