package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;

import com.rp.fota.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The check from the screen: no new version, and the network error with the server down.
 */
public class CheckResultTest extends MainScreenTest {

    @Test
    public void checkTellsNoNewVersionOrNetworkError() throws Exception {
        // Without the 1.0.1 package the server has nothing newer than 1.0.0.
        new File(folder, "products/demo/packages/1.0.1.zip").delete();
        start();
        tap(R.id.view_circle);
        await(() -> "No new version".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        // With the server stopped, the same tap ends in the network error toast.
        tap(R.id.view_circle);
        await(() -> main.get().getString(R.string.net_error_tips).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Current version: 1.0.0", text(R.id.tv_version_name));
    }
}
