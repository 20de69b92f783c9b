/*
 * Prepares the texts bound to the pick-file screen from the injected device and version data. The
 * constructor injects fields before calling initData, because initData reads deviceInfo and
 * versionInfo; onDestroy releases them through the same injector. Which texts are filled depends
 * on the model's OTA status: idle or checking shows the installed version, and any other status
 * shows the new version with its release note.
 */
package com.selmero.fota.mvvm.viewModel;

import android.app.Application;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;

import com.selmero.log.Logger;
import com.selmero.fota.mvvm.BaseViewModel;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fotainject.FotaInject;
import com.selmero.fotainject.FotaInjector;
import com.selmero.iot_libs.data.local.DeviceInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.policy.PolicyManager;
import com.selmero.sdk_annotation.Inject;
import com.rp.fota.R;

public class PickFileViewModel extends BaseViewModel<MainModel> {
        private static final String TAG = "PickFileViewModel";

        @Inject
        PolicyManager policyManager;
        //version name
        public final ObservableField<String> versionName = new ObservableField<>();
        public final ObservableField<String> progressObservable = new ObservableField<>();

        //进度条
        public final ObservableInt dlProgress = new ObservableInt();

        //左边title
        public final ObservableField<String> leftTipsTitle = new ObservableField<>();
        //左边内容
        public final ObservableField<String> leftTipsContent = new ObservableField<>();

        public final ObservableField<OtaStatus> otaStatusObservableField = new ObservableField<>();

        @Inject
        VersionInfo versionInfo;
        @Inject
        DeviceInfo deviceInfo;

        /**
         * Handle returned by FotaInjector, kept so onDestroy can undo the injection.
         */
        private FotaInject fotaInject;

        public PickFileViewModel(Application application, MainModel model) {
            super(application, model);
            fotaInject = FotaInjector.inject(this);
            initData();
        }
        /*
        * 空闲或检测中时显示当前版本，否则显示新版本及其更新说明
        * */
        public void initData () {
            OtaStatus otaStatus = mModel.getState();
            Logger.d(TAG, "current state: " + (otaStatus == null ? null : otaStatus.name()));
            // A missing state is treated as IDLE, and only in this case is the status also
            // published to otaStatusObservableField.
            if (otaStatus == null) {
                Logger.d(TAG, "state == null ");
                otaStatus = OtaStatus.IDLE;
                otaStatusObservableField.set(otaStatus);
            }
            if (otaStatus == OtaStatus.IDLE || otaStatus == OtaStatus.CHECKING) {
                // deviceInfo stays null when injection failed; the version line is then left
                // unset, but the tips title is still shown.
                if (deviceInfo != null) {
                    versionName.set(String.format(getApplication().getResources().getString(R.string.current_version), deviceInfo.version));
                }
                leftTipsTitle.set(getApplication().getResources().getString(R.string.tips));
            } else {
                if (versionInfo != null) {
                    versionName.set(String.format(getApplication().getResources().getString(R.string.new_version), versionInfo.versionName));
                    // The release note goes on its own line after the fixed tips string; for
                    // example, status DOWNLOAD_FINISHED with versionName "2.0" gives the
                    // new_version string formatted with "2.0" plus that note.
                    leftTipsContent.set(getApplication().getResources().getString(R.string.new_version_tips) + "\n" + versionInfo.getReleaseNoteByCurrentLanguage());
                } else {
                    Logger.d(TAG, "versionInfo is null ");
                }
                leftTipsTitle.set(getApplication().getResources().getString(R.string.release_note_text));
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fotaInject.unInject();
        }
}
