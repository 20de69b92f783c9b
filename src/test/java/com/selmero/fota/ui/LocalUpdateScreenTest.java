/*
 * Runs a local update from the menu with two files under the USB root: update.zip and notes.txt. A
 * mount broadcast makes the app store the USB path. Picker results are then fed back to the
 * activity: a non-zip file is refused, and so is a provider that gives only a display name. Each
 * refusal shows a toast. Confirming the dialog installs the USB zip, and the device reboots into
 * recovery with that path in the bootloader command. A second zip under storage/emulated/0 makes
 * the scan offer a choice. After that file is deleted, the next scan installs the remaining one
 * and reboots again.
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;

import com.selmero.fota.localupdate.LocalUpdateController;
import com.selmero.iot_libs.utils.SPFTool;
import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.device.AppRunner;
import stubs.device.DeviceStandIn;

/**
 * The menu's local update.
 */
public class LocalUpdateScreenTest extends MainScreenTest {

    @Test
    public void localUpdateInstallsZipFromUsbAndRefusesOtherFiles() throws Exception {
        // The canonical path of this file is what the recovery command is expected to name at the
        // end.
        File zip = new File(DeviceStandIn.usbRoot(), "update.zip");
        AppRunner.writeZip(zip);
        File notes = new File(DeviceStandIn.usbRoot(), "notes.txt");
        Files.write(notes.toPath(), new byte[]{1});
        // Registers the picker provider, so URIs from FilePicker.uriOf resolve through the content
        // resolver when the result comes back.
        Robolectric.setupContentProvider(AppRunner.FilePicker.class, AppRunner.FilePicker.AUTHORITY);
        start();
        // the USB disk's mount broadcast names the volume with a file: URI
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(DeviceStandIn.usbRoot())));
        idle();
        // The broadcast is handled while idle() runs the main looper, so the stored path is
        // already there.
        assertEquals(DeviceStandIn.usbRoot().getPath(), SPFTool.getString("key_usb_disk_path", ""));
        menu("Local update");
        dialogButton(R.string.dialog_select_update_package);
        // The picker intent the dialog started; each picked file below is returned as the result
        // of this same request.
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // notes.txt has no .zip ending, so it is refused with the toast checked next.
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppRunner.FilePicker.uriOf(notes)));
        assertEquals("Please choose a .zip file", ShadowToast.getTextOfLatestToast());
        // a provider that names a .zip but gives no file path: refused as well
        ShadowContentResolver.registerProviderInternal("picked", new AppRunner.FilePicker() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[]{"update.zip"});
                return cursor;
            }
        });
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        // One toast for each refused pick; the second refusal adds a toast rather than installing.
        assertEquals(2, ShadowToast.shownToastCount());

        menu("Local update");
        // Accepts the default package, and the next button confirms the update.
        dialogButton(android.R.string.ok);
        dialogButton(R.string.update_choice_dialog_ok);
        // idle() catches the reboot that the install asks for; rebootReasons() keeps its reason.
        await(() -> DeviceStandIn.rebootReasons().contains("recovery-update"));
        assertTrue(DeviceStandIn.recovery().getBcb().startsWith("--update_package=" + zip.getCanonicalPath()));

        // the SD card chosen from two candidates, then the dialog left; the next scan finds one
        File internal = new File("storage/emulated/0/update.zip");
        // A relative path, so the file lands under the test's working directory, beside the USB
        // root.
        AppRunner.writeZip(internal);
        LocalUpdateController local = new LocalUpdateController(main.get());
        // With both the USB zip and this file present, the scan opens a list dialog with two
        // candidates.
        local.scanUpdatePackages();
        ((AlertDialog) topDialog()).getListView().performItemClick(null, 1, 1);
        topDialog().cancel();
        // Deletes the file and then each parent up to the relative top, "storage"; File.delete
        // leaves any directory that is not empty.
        for (File f = internal; f != null; f = f.getParentFile()) {
            f.delete();
        }
        // Only the USB zip is left now, so the scan goes straight to the confirm dialog.
        local.scanUpdatePackages();
        dialogButton(R.string.update_choice_dialog_ok);
        // A second recorded reboot shows that the single-candidate path installed as well.
        await(() -> DeviceStandIn.rebootReasons().size() == 2);
    }
}
