package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.device.AppRunner;
import stubs.device.DeviceStandIn;

/**
 * Job 7: the menu's local update.
 */
public class LocalUpdateScreenTest extends MainScreenTest {

    @Test
    public void localUpdateInstallsZipFromUsbAndRefusesOtherFiles() throws Exception {
        File zip = new File(DeviceStandIn.usbRoot(), "update.zip");
        AppRunner.writeZip(zip);
        File notes = new File(DeviceStandIn.usbRoot(), "notes.txt");
        Files.write(notes.toPath(), new byte[]{1});
        Robolectric.setupContentProvider(AppRunner.FilePicker.class, AppRunner.FilePicker.AUTHORITY);
        start();
        menu("Local update");
        dialogButton(R.string.dialog_select_update_package);
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppRunner.FilePicker.uriOf(notes)));
        assertEquals("Please choose a .zip file", ShadowToast.getTextOfLatestToast());

        menu("Local update");
        dialogButton(android.R.string.ok);
        dialogButton(R.string.update_choice_dialog_ok);
        await(() -> DeviceStandIn.rebootReasons().contains("recovery-update"));
        assertTrue(DeviceStandIn.recovery().getBcb().startsWith("--update_package=" + zip.getCanonicalPath()));
    }
}
