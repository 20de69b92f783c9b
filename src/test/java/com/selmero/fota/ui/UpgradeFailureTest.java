package com.selmero.fota.ui;

import com.selmero.fota.mvvm.viewModel.MainViewModel;
import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * From the screen: a failed install is told, and not once the screen is gone.
 */
public class UpgradeFailureTest extends MainScreenTest {

    @Test
    public void upgradeFailuresAreToldUntilTheScreenIsGone() throws Exception {
        start();
        // viewModel is private to the activity, so it is read by reflection.
        MainViewModel viewModel = ReflectionHelpers.getField(main.get(), "viewModel");
        viewModel.localUpgrade(folder.getPath()); // a folder: the copy fails
        // The expected toast is update_failed with the validate-file message put into it.
        String failed = app().getString(R.string.update_failed, app().getString(R.string.tips_upgrade_validate_file_fail));
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // These failing calls and onDestroy must all return normally. idle then runs whatever they
        // posted after the screen is gone.
        viewModel.upgrade(); // nothing downloaded
        viewModel.localUpgrade(new File(folder, "none.zip").getPath());
        viewModel.onDestroy();
        idle();
    }
}
