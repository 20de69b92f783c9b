/*
 * Runs the main update screen. onCreate inflates the layout and builds the view model, then polls
 * on the main thread until the SDK init reports done; only then is the view model bound and the
 * ring armed. A ring click dispatches on the tag found on the circle view to check, download,
 * install or ask for a reboot. The menu and settings are dialogs built on demand, and the local
 * update controller made from the menu also receives activity results. Failures reported through
 * FailureCallback are shown as toasts.
 */
package com.selmero.fota.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selmero.fota.SettingsBinding;
import com.selmero.fota.b.callback.FailureCallback;
import com.selmero.fota.databinding.DrawerMenuItemBinding;
import com.selmero.fota.databinding.MainBinding;
import com.selmero.fota.localupdate.EngineFactory;
import com.selmero.fota.localupdate.LocalUpdateController;
import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fota.mvvm.viewModel.MainViewModel;
import com.selmero.fota.mvvm.viewModel.SetViewModel;
import com.selmero.fota.utils.NotifyUtils;
import com.selmero.log.Logger;
import com.rp.fota.R;

/**
 * The main screen: the ring (check, download, install, reboot by its tag), the tips button, the
 * version-info button and the menu (local update, settings, cancel download, reset).
 */
public class MainActivity extends BaseActivity implements FailureCallback {
    private static final String TAG = "MainActivity";

    private MainBinding binding;
    private MainViewModel viewModel;
    /**
     * Set only when the local update menu item runs and null until then, which onActivityResult
     * checks.
     */
    private LocalUpdateController localUpdateController;
    /**
     * Kept so that a reboot request made while this dialog is already showing is ignored.
     */
    private AlertDialog rebootDialog;
    /**
     * Bound to the main looper, so the init polling runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The view model is bound once InitTask has configured the SDK; until then the ring is left
     * as inflated.
     */
    private final Runnable bindWhenInitCompleted = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself 200 ms later on each check that fails, so binding waits as long as
            // init takes.
            if (!viewModel.fotaInitCompleted()) {
                handler.postDelayed(this, 200);
                return;
            }
            Logger.info(TAG, "fota init completed");
            viewModel.setOtaLogo(true);
            viewModel.initData();
            binding.setViewModel(viewModel);
            // Applies the bound values at once rather than on the next frame, before the ring
            // becomes clickable.
            binding.executePendingBindings();
            getLifecycle().addObserver(viewModel);
            // The listener is attached only here, so a tap on the ring before init finishes does
            // nothing.
            binding.centerCircle.setOnClickListener(v -> onRingClick());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.main, null);
        setContentView(root);
        binding = new MainBinding(null, root);
        viewModel = new MainViewModel(getApplication(), new MainModel(getApplication()));
        viewModel.setCallback(this);
        // A null value counts as false, so the first tap sets isCloseTips to true.
        binding.tipsButton.setOnClickListener(v -> viewModel.isCloseTips.set(!Boolean.TRUE.equals(viewModel.isCloseTips.get())));
        binding.versionInfoButton.setOnClickListener(v -> NotifyUtils.startNoticeActivity(1, true));
        binding.menuIcon.setOnClickListener(v -> showMenu());
        // Posted rather than run directly, so the first check happens after onCreate returns.
        handler.post(bindWhenInitCompleted);
    }

    private void onRingClick() {
        Object tag = findViewById(R.id.view_circle).getTag();
        Logger.info(TAG, "ring clicked, tag: " + tag);
        // A circle with no tag ignores the click. A non-null tag is cast to Integer below.
        if (tag == null) {
            return;
        }
        int id = (Integer) tag;
        if (id == R.id.tag_check_id) {
            viewModel.checkVersion();
        } else if (id == R.id.tag_download_id) {
            viewModel.download();
        } else if (id == R.id.tag_update_now_id) {
            viewModel.upgrade();
        } else if (id == R.id.tag_reboot_id) {
            createChooseSelmeroDialog();
        }
    }

    private void showMenu() {
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        AlertDialog menu = new AlertDialog.Builder(this).setView(items).create();
        addMenuItem(menu, items, R.string.menu_local_update, () -> {
            // A new controller is made on each choice and replaces the earlier one, so
            // onActivityResult reaches the latest one.
            localUpdateController = new LocalUpdateController(this);
            localUpdateController.setActivity(this);
            localUpdateController.showUpdateDialog();
        });
        addMenuItem(menu, items, R.string.menu_settings, this::showSettings);
        addMenuItem(menu, items, R.string.menu_cancel_download, () -> viewModel.cancelDownload());
        addMenuItem(menu, items, R.string.menu_reset, () -> viewModel.resetStatus());
        menu.show();
    }

    private void addMenuItem(AlertDialog menu, LinearLayout items, int titleRes, Runnable action) {
        // Inflated against items without attaching, so it gets layout params for a LinearLayout;
        // it is added at the end of this method.
        View item = getLayoutInflater().inflate(R.layout.drawer_menu_item, items, false);
        DrawerMenuItemBinding itemBinding = new DrawerMenuItemBinding(null, item);
        itemBinding.titleText.setText(titleRes);
        item.setOnClickListener(v -> {
            // The menu is dismissed before the action runs, so an action that opens its own dialog
            // does so with the menu already gone.
            menu.dismiss();
            action.run();
        });
        items.addView(item);
    }

    /**
     * The settings screen: the policy rows of SetViewModel, in a dialog over the main screen.
     */
    private void showSettings() {
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        SettingsBinding settings = new SettingsBinding(null, view);
        // Each opening gets a fresh SetViewModel, which is released by onDestroy when the dialog
        // is dismissed.
        SetViewModel setViewModel = new SetViewModel(getApplication(), new MainModel(getApplication()));
        settings.setViewModel(setViewModel);
        settings.executePendingBindings();
        settings.settingsToolbar.setTitle(R.string.settings);
        // Both switches start from the view model's current values.
        settings.onlyWifiSwitch.setChecked(setViewModel.onlyWifiDownload.get());
        settings.updateSwitch.setChecked(setViewModel.installForce.get());
        new AlertDialog.Builder(this).setView(view).setOnDismissListener(d -> setViewModel.onDestroy()).show();
    }

    /**
     * The reboot dialog shown when an install has finished.
     */
    public void createChooseSelmeroDialog() {
        // A second call while the dialog is up returns without building another.
        if (rebootDialog != null && rebootDialog.isShowing()) {
            return;
        }
        rebootDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.iot_main_title)
                .setMessage(R.string.reboot_tips)
                .setPositiveButton(R.string.reboot_now, (d, w) -> EngineFactory.getInstance().reboot(this))
                .setNegativeButton(R.string.reboot_later, null)
                .create();
        // Not cancelable, so only the reboot-now or later buttons close it.
        rebootDialog.setCancelable(false);
        rebootDialog.show();
    }

    /**
     * Asked when a Wi-Fi-only download lost Wi-Fi: download again or leave it paused.
     */
    public void createDownloadChooseDialog(String tips) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.iot_main_title)
                .setMessage(tips)
                .setPositiveButton(R.string.download, (d, w) -> viewModel.download())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only once the local update flow has been opened from the menu.
        if (localUpdateController != null) {
            localUpdateController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void checkFailed(String reason) {
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateFailed(String reason) {
        Toast.makeText(this, getString(R.string.update_failed, reason), Toast.LENGTH_LONG).show();
    }

    @Override
    public void downloadFailed(String reason) {
        Toast.makeText(this, getString(R.string.download_failed, reason), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending poll, so bindWhenInitCompleted never runs after the activity is
        // destroyed.
        handler.removeCallbacks(bindWhenInitCompleted);
        super.onDestroy();
    }
}
