/*
 * Exposes the update policy's Wi-Fi-only and forced-install flags as observable booleans for the
 * settings screen. Injection happens in the constructor before initData so that policyManager is
 * available, and onDestroy undoes it.
 */
package com.selmero.fota.mvvm.viewModel;

import android.app.Application;
import android.databinding.ObservableBoolean;

import com.selmero.fota.mvvm.BaseViewModel;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fotainject.FotaInject;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.sdk_annotation.Inject;

public class SetViewModel extends BaseViewModel<MainModel> {
    private static final String TAG = "SetViewModel";

    @Inject
    PolicyManager policyManager;

    public final ObservableBoolean onlyWifiDownload = new ObservableBoolean();
    public final ObservableBoolean installForce = new ObservableBoolean();

    /**
     * Injector handle that onDestroy uses to set policyManager back to null.
     */
    private FotaInject fotaInject;

    public SetViewModel(Application application, MainModel model) {
        super(application, model);
        fotaInject = FotaInjector.inject(this);
        initData();
    }

    /**
     * Both flags are copied here once, when the view model is built.
     */
    protected void initData () {
        // Without a main product yet there is no policy to show; the rows stay hidden.
        if (policyManager == null) return;
        policyManager.getPolicyConfig().request_wifi(false);
        onlyWifiDownload.set(policyManager.getPolicyConfig().wifi);
        installForce.set(policyManager.getPolicyConfig().install_force);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fotaInject.unInject();
    }
}
