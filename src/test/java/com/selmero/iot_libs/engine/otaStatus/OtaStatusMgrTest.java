/*
 * Checks that OtaStatusMgr persists its status and save time through SPFTool's preferences, using
 * a second SPFTool.init as the restart.
 */
package com.selmero.iot_libs.engine.otaStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.selmero.iot_libs.utils.SPFTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OtaStatusMgrTest {

    @Test
    public void statusAndSaveTimeSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        SPFTool.init(context);
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_PAUSE);
        OtaStatusMgr.getInstance().saveOtaStatusSaveTime(1234L);

        // a restart reads the preferences file afresh
        SPFTool.init(context);
        assertEquals(OtaStatus.DOWNLOAD_PAUSE, OtaStatusMgr.getInstance().getCurStatus());
        // DOWNLOAD_PAUSE counts as a cancelled download, and that still holds after reading the
        // status back from the preferences.
        assertTrue(OtaStatusMgr.getInstance().isDownloadCancelled());
        assertEquals(1234L, OtaStatusMgr.getInstance().getOtaStatusSaveTime());
    }
}
