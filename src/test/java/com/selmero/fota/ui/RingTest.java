/*
 * Three taps on the ring, each awaited through the ring's tag. The first tap checks and moves the
 * tag to download. The second downloads and moves it to update-now. The third installs and
 * reboots.
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceStandIn;

/**
 * From the screen: the ring checks, downloads and installs (to the reboot, with no
 * failure after it).
 */
public class RingTest extends MainScreenTest {

    @Test
    public void ringChecksDownloadsAndInstalls() throws Exception {
        start();
        tap(R.id.view_circle);
        // The tag changes only once the check has found 1.0.1.
        await(() -> Integer.valueOf(R.id.tag_download_id).equals(view(R.id.view_circle).getTag()));
        assertEquals("New version: Demo 1.0.1", text(R.id.tv_version_name));
        tap(R.id.view_circle);
        await(() -> Integer.valueOf(R.id.tag_update_now_id).equals(view(R.id.view_circle).getTag()));
        // The SDK status confirms the download finished before the install tap.
        assertEquals(OtaStatus.DOWNLOAD_FINISHED, OtaStatusMgr.getInstance().getCurStatus());
        tap(R.id.view_circle);
        await(() -> DeviceStandIn.rebootReasons().contains("recovery-update"));
        // An extra idle gives any failure after the reboot a chance to show; no toast at all means
        // none appeared.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
