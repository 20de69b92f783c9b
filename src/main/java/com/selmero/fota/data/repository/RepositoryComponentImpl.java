/*
 * Builds a RepositoryComponent from a RepositoryConfig and the Application. Callers set both on
 * the Builder and call build. Each later getRepository call makes a fresh RepositoryProviderImpl
 * from the values stored in the builder.
 */
package com.selmero.fota.data.repository;

import android.app.Application;

import com.selmero.fota.data.repository.component.RepositoryComponent;

public class RepositoryComponentImpl implements RepositoryComponent {

    private final Builder builder;

    public RepositoryComponentImpl(Builder builder) {
        this.builder = builder;
    }

    @Override
    public RepositoryProvider getRepository() {
        // The config is read at call time, so setConfig must have been called before this; a null
        // config fails here with a NullPointerException.
        return new RepositoryProviderImpl(
                builder.application,
                builder.config.getStorage(),
                builder.config.getDbConfig());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private RepositoryConfig config;
        private Application application;

        public Builder setConfig(RepositoryConfig config) {
            this.config = config;
            return this;
        }

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public RepositoryComponent build() {
            return new RepositoryComponentImpl(this);
        }

    }

}
