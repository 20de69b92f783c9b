/*
 * Verifies a local update package on an AsyncTask: the check runs on a background thread and the
 * result is handled on the UI thread. verifyFile calls PackageVerifier.verify on the first file
 * given, and handleResult either reports failure with a toast and releases the controller's wake
 * lock, or, when verified and the battery check passes, hands the result to
 * controller.confirmInstall. The wake lock is released on every path that does not reach
 * confirmInstall.
 */
package com.selmero.fota.localupdate;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.util.Preconditions;
import com.rp.fota.R;

import java.io.File;
import java.io.IOException;

public class PackageVerifyTask extends AsyncTask<File, Integer, PackageVerifier.VerifyResult> {

    private Context context;
    private LocalUpdateController controller;
    private String tag;

    protected PackageVerifyTask(Context context, LocalUpdateController controller, String tag) {
        this.context = context;
        this.controller = controller;
        this.tag = tag + "." + this.getClass().getSimpleName();
    }

    @Override
    protected PackageVerifier.VerifyResult doInBackground(File... params) {
        return verifyFile(params);
    }

    @Override
    protected void onPostExecute(PackageVerifier.VerifyResult result) {
        handleResult(result);
    }

    protected PackageVerifier.VerifyResult verifyFile(File... params) {
        // Only params[0] is verified; a call with no files throws IllegalArgumentException.
        Preconditions.checkArgument(params.length > 0, "No file specified");

        File file = params[0];
        PackageVerifier.VerifyResult result = null;
        try {
            result = PackageVerifier.verify(file);
        } catch (IOException e) {
            // An IOException leaves the result null, which handleResult then treats as a failed
            // verification.
            Log.e(tag, String.format("For file %s", file), e);
            controller.setWakeLockHeld(false);
        }

        return result;
    }

    protected void handleResult(PackageVerifier.VerifyResult result) {

        if (result == null) {
            Toast.makeText(context, R.string.recovery_update_package_verify_failed,
                    Toast.LENGTH_SHORT).show();
            Log.e(tag, String.format("Failed verification %s", result));
            controller.setWakeLockHeld(false);
            return;
        }

        if (!result.isVerified()) {
            Toast.makeText(context, R.string.recovery_update_package_verify_failed,
                    Toast.LENGTH_SHORT).show();
            Log.e(tag, String.format("Failed verification %s", result));
            controller.setWakeLockHeld(false);
            return;
        }
        Log.d(tag, "package verifier success");
        // StorageUtils.isBatteryBelow with threshold 35 refuses the install even for a verified
        // package.
        if (StorageUtils.isBatteryBelow(context, 35)) {
            Toast.makeText(context, R.string.recovery_update_level, Toast.LENGTH_LONG).show();
            controller.setWakeLockHeld(false);
        }else {
            controller.confirmInstall(result);
        }
    }
}
