/*
 * Supplies the OTA engine with a package installer and the current version. writePackage either
 * passes the file to the library's selmero update, relaying progress and results to the engine's
 * callback, or hands it to RecoverySystem.
 */
package com.selmero.fota.engine;

import android.os.RecoverySystem;

import com.selmero.log.Logger;
import com.selmero.fota.data.local.CustomConfig;
import com.selmero.fota.utils.OtaDeviceUtils;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.interact.callback.UpdateInter;

import java.io.File;

/**
 * Installs an update package through A/B update or RecoverySystem.
 */
public class UpdatePackageWriter implements UpdateInter {
    public static final String TAG = UpdatePackageWriter.class.getSimpleName();

    @Override
    public void writePackage(String packageFilePath, final Callback callback) {
        try {
            if (OtaDeviceUtils.isSelmeRoEnabled()) {
                // Each listener event is forwarded unchanged to the caller's callback.
                OtaAgentPolicy.update().selmero(packageFilePath, new InstallListener() {

                    @Override
                    public void onUpgradeProgress(int status, int percent) {
                        callback.onUpgradeProgress(status, percent);
                    }

                    @Override
                    public void onUpgradeSuccess() {
                        callback.onUpgradeSuccess();
                    }

                    @Override
                    public void onUpgradeFail(int errorCode) {
                        callback.onUpgradeFail(errorCode);
                    }

                });
            } else {
                // RecoverySystem.installPackage reboots into recovery to apply the file, so this
                // path reports no progress or success through the callback.
                RecoverySystem.installPackage(OtaAgentPolicy.sCx, new File(packageFilePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "writePackage() Exception: ", e);
            // Any exception from either path is reported as failure code 7004.
            callback.onUpgradeFail(7004);
        }
    }

    @Override
    public String getVersion() {
        // The reported version comes from CustomConfig.
        return CustomConfig.getInstance().version;
    }

}
