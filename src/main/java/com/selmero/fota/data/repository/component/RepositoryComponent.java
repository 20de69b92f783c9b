/*
 * Supplies the RepositoryProvider that callers use to look up repositories.
 */
package com.selmero.fota.data.repository.component;

import com.selmero.fota.data.repository.RepositoryProvider;

public interface RepositoryComponent {

    RepositoryProvider getRepository();

}
