package com.selmero.fota.data.repository;

/**
 * Interface to allow requesting a repository of a given type.
 */
public interface RepositoryProvider {

    /**
     * Request a repository of a given type
     *
     * @param type Class of the repository
     * @param <T>  Type of the repository
     * @return Instance of the repository
     */
    <T> T provide(Class<T> type);

}
