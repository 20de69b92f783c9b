/*
 * Exposes the app's RepositoryComponent; RepositoryUtils casts the Application to this interface.
 */
package com.selmero.fota.data.repository.component;

/**
 * Application包含IRepository
 */

public interface ComponentHolder {

    RepositoryComponent getComponent();

}
