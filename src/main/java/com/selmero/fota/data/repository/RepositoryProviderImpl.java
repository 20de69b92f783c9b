/*
 * Resolves repository requests by class to OtaStatusMgr.getInstance() or
 * DataManager.getInstance(), and throws for any other class.
 */
package com.selmero.fota.data.repository;

import android.app.Application;

import com.selmero.fota.data.db.DatabaseHolder.DatabaseProvider;
import com.selmero.fota.data.repository.store.Store.Storage;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;

public class RepositoryProviderImpl implements RepositoryProvider {

    private final Storage storage;

    private Application application;
    private DatabaseProvider dbConfig;

    public RepositoryProviderImpl(Application application, Storage storage, DatabaseProvider dbConfig) {
        this.application = application;
        this.storage = storage;
        this.dbConfig = dbConfig;
    }

    @Override
    public <T> T provide(Class<T> type) {
        // isAssignableFrom matches any supertype of the class, and OtaStatusMgr is tested first,
        // so a broad type such as Object.class yields the OtaStatusMgr instance.
        if (type.isAssignableFrom(OtaStatusMgr.class)) {
            return (T) OtaStatusMgr.getInstance();
        } else if (type.isAssignableFrom(DataManager.class)) {
            return (T) DataManager.getInstance();
        } else {
            // Any other type, such as String.class, ends here.
            throw new IllegalArgumentException("Unknown DataManager class: " + type.getName());
        }
    }

}
