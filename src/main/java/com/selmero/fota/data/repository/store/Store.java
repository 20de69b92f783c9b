package com.selmero.fota.data.repository.store;

/**
 * Generic store interface.
 *
 * @param <K> Key type
 * @param <V> Value type
 */

public interface Store<K, V> {

    /**
     * A marker type with no members, used only as a storage handle.
     */
    interface Storage {
    }
}
