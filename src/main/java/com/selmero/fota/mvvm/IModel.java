package com.selmero.fota.mvvm;

/**
 * Model contract: onDestroy releases whatever the model holds.
 */
public interface IModel {

    void onDestroy();
}
