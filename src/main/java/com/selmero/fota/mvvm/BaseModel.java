/*
 * Base model that fetches the repository provider from the application's repository component at
 * construction and drops the reference in onDestroy, after which mRepositoryManager is null.
 */
package com.selmero.fota.mvvm;

import android.app.Application;

import com.selmero.fota.data.repository.RepositoryProvider;
import com.selmero.fota.data.repository.utils.RepositoryUtils;

public class BaseModel implements IModel {

    protected RepositoryProvider mRepositoryManager;

    public BaseModel(Application application){
        mRepositoryManager = RepositoryUtils.INSTANCE
                .obtainRepositoryComponent(application).getRepository();
    }


    @Override
    public void onDestroy() {
        mRepositoryManager = null;
    }
}
