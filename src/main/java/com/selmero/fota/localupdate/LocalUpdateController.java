/*
 * Runs a local system update from a zip package that the user chooses. A prompt dialog leads
 * either to a scan of fixed locations for update.zip or to the system file picker. On devices that
 * report ro.build.ab_update, the file goes to PackageVerifyTask, and confirmInstall hands the
 * payload to UpdateEngine. An EngineCallback then shows the status in a progress dialog and ends
 * with a reboot prompt or a result toast. On other devices the file goes to
 * RecoverySystem.installPackage after a battery check. Scanning and the choice dialog share
 * candidateFiles, the has* flags and userChoice. installInProgress is mirrored in the global
 * setting install_in_progress, so a new instance can rebind to an install already running.
 */
package com.selmero.fota.localupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.selmero.log.Logger;
import com.rp.fota.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalUpdateController {
    private static final String LOCAL_SYSTEM_UPDATE_TAG    = "LocalSystemUpdate";
    /**
     * Request code that onActivityResult uses to recognise the result of the file picker.
     */
    private static final int    UPDATE_USB_STORAGE_REQUEST = 0x200;
    /**
     * Key in Settings.Global. The value is 1 from confirmInstall until the payload finishes, fails
     * to start, or reaches the need-reboot status.
     */
    private static final String INSTALL_IN_PROGRESS        = "install_in_progress";
    private final            UpdateEngine updateEngine      = new UpdateEngine();
    /**
     * Read once, when the object is built. It decides between the UpdateEngine path and the
     * RecoverySystem path everywhere in this class.
     */
    private final            boolean      abSupported       = SystemProperties.getBoolean("ro.build.ab_update", false);
    /**
     * Each of these three flags is reset and then set by its check method during a scan.
     * showUpdateChoices reads them to label the entries of the choice list.
     */
    private                  boolean      hasInternalUpdate = false;
    private                  boolean      hasSdUpdate       = false;
    private                  boolean      hasOtaPackage     = false;
    /**
     * Index into candidateFiles of the chosen entry. showChoiceDialog sets it back to 0 each time,
     * to match the item that is checked by default.
     */
    private                  int          userChoice        = 0;                         // 用户选择的那个
    /**
     * Holds the files found by the last scan, in the order internal storage, data/ota_package, SD
     * card. A list position matches the position of its label in the choice dialog.
     */
    private List<File> candidateFiles  = new ArrayList<>();
    private Context               context;
    private ProgressDialog        progressDialog;
    private PowerManager          powerManager;
    private PowerManager.WakeLock wakeLock            = null;
    /**
     * Kept in step with the install_in_progress setting. When true, the A/B entry point rebinds to
     * UpdateEngine instead of verifying the package again.
     */
    private boolean               installInProgress   = false;
    /**
     * Needed for startActivityForResult in launchFilePicker. It stays null until setActivity is
     * called, so it must be set before the picker is used.
     */
    private Activity              activity;
    /**
     * 提示dialog确定按钮的点击监听，扫描升级包
     */
    private DialogInterface.OnClickListener checkListener    = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            scanUpdatePackages();
        }
    };
    /**
     * 手动选择升级包的监听
     */
    private DialogInterface.OnClickListener pickFileListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            restartFilePicker();
        }
    };

    /**
     * The constructor builds the wake lock without acquiring it. It loads the persisted install
     * flag, so a controller created during a running install takes the rebind path.
     */
    public LocalUpdateController(Context context) {
        this.context = context;
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the display on while the install runs. ON_AFTER_RELEASE resets the
        // user activity timer on release, so the screen does not switch off at once.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "OTA:LocalSystemUpdate");
        installInProgress = Settings.Global.getInt(this.context.getContentResolver(), INSTALL_IN_PROGRESS, 0) == 1;
    }

    /**
     * 本地升级的提示dialog
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.recovery_update_message));
        builder.setNeutralButton(R.string.dialog_select_update_package, pickFileListener);
        builder.setPositiveButton(android.R.string.ok, checkListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Checks isHeld before each change, so repeated calls with the same value are harmless. A
     * reference-counted wake lock is never acquired twice, and an unheld lock is never released.
     */
    public void setWakeLockHeld(boolean acquire) {
        if (wakeLock == null) {
            return;
        }
        if (acquire && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!acquire && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 用于获取用户选择的zip文件的绝对路径
     *
     * @param requestCode 请求code
     * @param resultCode  结果Code
     * @param data        数据
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "onActivityResult: requestCode = " + requestCode + ",,resultCode = " + resultCode);
        if (requestCode == UPDATE_USB_STORAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String fileName = UriPathUtils.getFileName(context, uri);
            // UriPathUtils returns null when the URI cannot be mapped to a file path, and that
            // case lands in the error toast below.
            String path = UriPathUtils.getPath(context, uri);
            // Only files whose display name ends in .zip, and that have a file path, are accepted.
            if (fileName == null || !fileName.endsWith(".zip") || path == null) {
                Toast.makeText(context, R.string.toast_file_error, Toast.LENGTH_LONG).show();
                return;
            }
            File file = new File(path);
            Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "onActivityResult: file = " + file.getPath());
            if (abSupported) {
                startVirtualSelmeRo(file);
            }
        }
    }

    /**
     * pick update package file
     */
    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        activity.startActivityForResult(intent, UPDATE_USB_STORAGE_REQUEST);
    }

    /**
     * scan update packages and show them for the user to choose
     * <p>
     * 扫描升级包，找到的升级包展示为选择列表
     */
    public void scanUpdatePackages() {
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "mIsVirtualAbSupported:" + abSupported);
        // Cleared first, so scanning again does not add files found by an earlier scan.
        candidateFiles.clear();
        checkInternalStorage();
        if (abSupported) {
            // data/ota_package is searched only on A/B devices, so hasOtaPackage stays false on
            // other devices.
            checkDataOtaPackage();
        }
        checkSdCard();
        showUpdateChoices();
    }

    /**
     * 展示候选升级包的列表，有ui
     */
    public void showUpdateChoices() {
        // Example: internal storage and the SD card hold packages, but data/ota_package does not.
        // The list size is then 2. At i=0 the internal label updateChoices[0] is used. At i=1
        // hasOtaPackage is false, so the SD label updateChoices[2] is used. The labels line up
        // with candidateFiles, which holds the internal file and then the SD file.
        String[] items;
        final String[] updateChoices = context.getResources().getStringArray(R.array.update_choice);
        // All three locations hold a package, so the whole update_choice array serves as the
        // labels without change.
        if (candidateFiles.size() == 3) {
            showChoiceDialog(updateChoices);
        } else if (candidateFiles.size() > 0) {
            items = new String[candidateFiles.size()];
            boolean internal = false;
            boolean external = false;
            // The internal and external flags let the first two labels appear once each, in scan
            // order. Every slot left after them gets the SD label.
            for (int i = 0; i < items.length; i++) {
                if (hasInternalUpdate && !internal) {
                    items[i] = updateChoices[0];
                    internal = true;
                } else if (hasOtaPackage && !external) {
                    items[i] = updateChoices[1];
                    external = true;
                } else if (hasSdUpdate) {
                    items[i] = updateChoices[2];
                }
            }
            showChoiceDialog(items);
        } else {
            // No location holds a package, so a toast replaces the dialog.
            Toast.makeText(context, R.string.recovery_no_update_package, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses a single-choice list. Tapping an item only records its index. The positive button then
     * takes the file at that index from candidateFiles.
     */
    public void showChoiceDialog(final String[] choices) {
        //USB 升级和从data/ota_package下升级
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //单选，默认选第0个，点击确定时通过位置找到文件
        userChoice = 0;
        builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userChoice = which;
            }
        });
        builder.setTitle(R.string.choice_dialog_title)
                .setPositiveButton(R.string.update_choice_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index points to the right file only because showUpdateChoices built
                        // the labels in the same order that the scan added the files.
                        File file = candidateFiles.get(userChoice);
                        if (abSupported) {
                            startVirtualSelmeRo(file);
                        } else {
                            // On devices without A/B support, the package goes to recovery, and
                            // the chosen label is shown as a toast first.
                            applyChosenPackage(choices[userChoice], file);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * @param choice 选项
     * @param file   升级文件
     */
    public void applyChosenPackage(String choice, File file) {
        if (userChoice >= 0) {
            Toast.makeText(context, choice, Toast.LENGTH_SHORT).show();
            installPackage(file);
        }
    }

    /**
     * AB分区更新
     */
    public void startVirtualSelmeRo(final File file) {
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "startVirtualSelmeRoProgress: mInstallationInProgress = " + installInProgress + ",,mUserChoice = " + userChoice);
        if (installInProgress) {
            beginVirtualAbInstall();
        } else {
            if (userChoice >= 0) {
                try {
                    setWakeLockHeld(true);
                    new PackageVerifyTask(context, this, LOCAL_SYSTEM_UPDATE_TAG).execute(file);
                } catch (Exception e) {
                    Logger.error(LOCAL_SYSTEM_UPDATE_TAG, e.getMessage());
                    Toast.makeText(context, R.string.recovery_update_package_verify_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Clears the results of any earlier scan before opening the picker. A picked file arrives
     * through onActivityResult and does not use candidateFiles.
     */
    public void restartFilePicker() {
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "mIsVirtualAbSupported:" + abSupported);
        candidateFiles.clear();
        launchFilePicker();
    }

    /**
     * 检查data/ota_package/update.zip 文件
     */
    public void checkDataOtaPackage() {
        hasOtaPackage = false;
        File otaFile = new File("data/ota_package/update.zip");
        if (otaFile.exists()) {
            hasOtaPackage = true;
            candidateFiles.add(otaFile);
        }
    }

    /**
     * Tests whether the file exists at the emulated-storage path. On A/B devices that path is
     * added; on other devices the data/media/0 path is added instead, and RecoverySystem receives
     * it.
     */
    public void checkInternalStorage() {
        hasInternalUpdate = false;
        File file = new File("storage/emulated/0/update.zip");
        File dataMediaFile = new File("data/media/0/update.zip");
        if (file.exists()) {
            hasInternalUpdate = true;
            if (abSupported) {
                candidateFiles.add(file);
            } else {
                candidateFiles.add(dataMediaFile);
            }
        }
    }

    /**
     * Looks only at the first public volume that StorageUtils reports. If there is none, the SD
     * card adds no entry and hasSdUpdate stays false.
     */
    public void checkSdCard() {
        hasSdUpdate = false;
        File storageDirectory = StorageUtils.getExternalStorageRoot(context);
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "checkExternalStorage: storageDirectory = " + storageDirectory);
        if (storageDirectory != null) {
            // File(parent, child) resolves a child with a leading slash under the parent, so this
            // points to update.zip at the root of the volume.
            File file = new File(storageDirectory, "/update.zip");
            Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "checkExternalStorage:   sd update.zip = " + file.getPath());
            if (file.exists()) {
                hasSdUpdate = true;
                candidateFiles.add(file);
            }
        }
    }

    /**
     * If a progress dialog is already visible, only its title and message change. Otherwise a new
     * dialog is built and shown. This stops dialogs from piling up when calls repeat.
     */
    private void showProgress(int titleId, int messageId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(titleId);
            progressDialog.setMessage(context.getResources().getString(messageId));
        } else {
            progressDialog = createProgressDialog();
            progressDialog.setTitle(titleId);
            progressDialog.setMessage(context.getResources().getString(messageId));

            progressDialog.show();
        }
    }

    /**
     * The dialog is indeterminate because progress is shown as a percentage in the message text.
     * Touching outside the dialog does not close it.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Binding with a Handler on the main looper delivers the EngineCallback methods on the UI
     * thread, which lets them update the dialogs directly.
     */
    private void beginVirtualAbInstall() {
        setWakeLockHeld(true);
        installInProgress = true;
        showProgress(R.string.recovery_update_package_install_title, R.string.recovery_update_package_download_in_progress);
        updateEngine.bind(new EngineCallback(), new Handler(context.getMainLooper()));
    }

    /**
     * An inner class, not a static one, so it can read and write the controller's progressDialog,
     * installInProgress and context.
     */
    public class EngineCallback extends UpdateEngineCallback {
        /**
         * Statuses other than the four listed are only logged.
         */
        public void onStatusUpdate(final int status, final float progress) {
            // The progress value is capped at 1.0 and then truncated. For example, 0.456 gives
            // "45%" and 1.3 gives "100%".
            final String percentTxt = (int) ((progress > 1.0f ? 1.0f : progress) * 100.0f) + "%";
            Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "onStatusUpdate: status = " + statusName(status) + ", progress = " + progress + ",,percentTxt = " + percentTxt);
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    updateProgressText(R.string.recovery_update_package_download_title, R.string.recovery_update_package_download_in_progress, percentTxt);
                    return;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    updateProgressText(R.string.recovery_update_package_verify_title, R.string.recovery_update_package_verify_in_progress, percentTxt);
                    return;
                case UpdateEngine.UpdateStatusConstants.FINALIZING: {
                    updateProgressText(R.string.recovery_update_package_install_title, R.string.recovery_update_package_verify_in_progress, percentTxt);
                    return;
                }
                // The update is staged. This clears the in-memory flag and the persisted flag,
                // then swaps the progress dialog for the reboot prompt.
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    installInProgress = false;
                    Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "Before show reboot dialog  status = " + status + ", percent = " + progress);
                    Settings.Global.putInt(context.getContentResolver(), INSTALL_IN_PROGRESS, 0);
                    dismissProgress();
                    showRebootDialog();
                    return;
            }
        }

        /**
         * Used only for logging. It returns the localized title for downloading, verifying and
         * finalizing, and the raw status number for anything else.
         */
        private String statusName(int status) {
            int titleId = -1;
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    titleId = R.string.recovery_update_package_download_title;
                    break;
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    titleId = R.string.recovery_update_package_install_title;
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    titleId = R.string.recovery_update_package_verify_title;
                    break;
            }
            if (titleId == -1) {
                return String.valueOf(status);
            }
            return context.getString(titleId);
        }

        /**
         * Does nothing when no progress dialog is showing. The message is the resource text with
         * the percentage added directly after it.
         */
        private void updateProgressText(int titleId, int messageId, String percentTxt) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (titleId != -1) {
                    progressDialog.setTitle(titleId);
                }
                if (messageId != -1) {
                    String messageText = context.getResources().getString(messageId);
                    messageText += percentTxt;
                    progressDialog.setMessage(messageText);
                }
            }
        }

        /**
         * Clears both install flags and the progress dialog whatever errorCode holds. A code of 0
         * gives the success toast; any other code gives the failure toast.
         */
        public void onPayloadApplicationComplete(int errorCode) {
            installInProgress = false;
            Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, String.format("onPayloadApplicationComplete %d", errorCode));
            Settings.Global.putInt(context.getContentResolver(), INSTALL_IN_PROGRESS, 0);
            dismissProgress();
            String tipText = context.getResources().getString(errorCode == 0 ? R.string.recovery_update_package_install_success : R.string.recovery_update_package_install_failed);
            if (errorCode != 0) {
                // For example, errorCode 7 adds ", errorCode = 7" to the failure text.
                tipText += String.format(", errorCode = %1d", errorCode);
            }
            Toast.makeText(context, tipText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On OK, this binds and shows progress first, then sets the persisted flag to 1, then submits
     * the payload. Status callbacks are therefore registered before UpdateEngine starts work.
     */
    public void confirmInstall(final PayloadParser.PayloadInfo payloadInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.recovery_update_package_install_title));
        builder.setMessage(context.getResources().getString(R.string.recovery_update_install_ready));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                beginVirtualAbInstall();
                Settings.Global.putInt(context.getContentResolver(), INSTALL_IN_PROGRESS, 1);
                applyPayload(payloadInfo);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Passes the url, offset, size and props of the parsed payload to UpdateEngine.applyPayload.
     * If the call throws, the flags and the progress dialog set up by confirmInstall are rolled
     * back.
     */
    private void applyPayload(PayloadParser.PayloadInfo payloadInfo) {
        Logger.debug(LOCAL_SYSTEM_UPDATE_TAG, "mUrl:" + payloadInfo.url + ",mOffset:" + payloadInfo.offset + ",mSize:" + payloadInfo.size + ",mProps:" + payloadInfo.props);
        try {
            updateEngine.applyPayload(payloadInfo.url, payloadInfo.offset, payloadInfo.size, payloadInfo.props);
        } catch (Exception e) {
            installInProgress = false;
            Settings.Global.putInt(context.getContentResolver(), INSTALL_IN_PROGRESS, 0);
            dismissProgress();
            String message = e.getMessage();
            Logger.error(LOCAL_SYSTEM_UPDATE_TAG, message);
            // For this exact message, the failure toast is not shown; the exception is only
            // logged.
            if (!"An update already applied, waiting for reboot".equals(message)) {
                Toast.makeText(context, R.string.recovery_update_package_install_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设备部分升级成功之后的提示的dialog
     */
    public void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.recovery_update_package_install_title));
        builder.setMessage(context.getResources().getString(R.string.recovery_update_rebooting));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RebootHelper.clearPackageAndReboot(context);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * At a battery level under 35 percent, only a toast is shown. Otherwise
     * RecoverySystem.installPackage reboots into recovery to install the package, and an
     * IOException is shown as a toast.
     */
    public void installPackage(File packageFile) {
        if (StorageUtils.isBatteryBelow(context, 35)) {
            Toast.makeText(context, R.string.recovery_update_level, Toast.LENGTH_LONG).show();
        } else {
            try {
                RecoverySystem.installPackage(context, packageFile);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.enter_recovery_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 取消展示当前进度的dialog
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Logger.error(LOCAL_SYSTEM_UPDATE_TAG, e.getMessage());
            } finally {
                progressDialog = null;
            }
        }
    }
}
