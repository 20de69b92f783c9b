/*
 * Holds repository settings collected by its Builder and supplies defaults when the database
 * provider or storage was left null; build copies the builder's fields into a new config.
 */
package com.selmero.fota.data.repository;

import android.app.Application;

import com.selmero.fota.data.db.DatabaseHolder.DatabaseProvider;
import com.selmero.fota.data.repository.store.Store.Storage;

import java.io.File;

public class RepositoryConfig {

    private Application application;
    private File directory;
    private DatabaseProvider dbConfig;
    private Storage storage;

    private RepositoryConfig(Builder builder) {
        this.application = builder.application;
        this.directory = builder.directory;
        this.dbConfig = builder.dbConfig;
        this.storage = builder.storage;
    }

    public static Builder builder() {
        return new Builder();
    }

    DatabaseProvider getDbConfig() {
        // Falls back to DatabaseProvider.DEFAULT when none was set.
        return dbConfig == null
                ? DatabaseProvider.DEFAULT
                : dbConfig;
    }

    Storage getStorage() {
        // With no storage set, this returns a new empty anonymous Storage on each call, so two
        // calls give different objects.
        return storage == null ? new Storage() {
        } : storage;
    }

    public static final class Builder {

        private Application application;
        private File directory;
        private DatabaseProvider dbConfig;
        private Storage storage;

        private Builder() {
        }


        public RepositoryConfig build() {
            return new RepositoryConfig(this);
        }

    }

}
