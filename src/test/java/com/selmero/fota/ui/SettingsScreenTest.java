/*
 * Appends a Wi-Fi download policy to the sample 1.0.1 package, checks for it, and then opens
 * Settings. The Wi-Fi-only row is shown while the SDK has entities. It is hidden once the entity
 * list is emptied.
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.rp.fota.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen shows the policy rows.
 */
public class SettingsScreenTest extends MainScreenTest {

    @Test
    public void settingsShowThePolicyRows() throws Exception {
        File props = new File(folder, "products/demo/packages/1.0.1.properties");
        // Appends to the existing properties file, so the server serves 1.0.1 with this policy
        // line added.
        Files.write(props.toPath(), "policy.download_wifi=required\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        start();
        tap(R.id.view_circle);
        await(() -> Integer.valueOf(R.id.tag_download_id).equals(view(R.id.view_circle).getTag()));
        menu("Settings");
        View settings = topDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.set_only_wifi_switch_button).getVisibility());
        // isShown also requires every ancestor to be visible, which is stricter than the
        // visibility check above.
        assertTrue(settings.findViewById(R.id.set_only_wifi_switch_button).isShown());

        List<OtaEntity> entities = DataManager.getInstance().getOtaEntities();
        List<OtaEntity> kept = new ArrayList<>(entities);
        entities.clear(); // as before the SDK has its main product
        // The settings dialog is opened again so that it reads the emptied list.
        menu("Settings");
        assertFalse(topDialog().getWindow().getDecorView().findViewById(R.id.set_only_wifi_switch_button).isShown());
        // Refills the same list object, so the SDK's singleton keeps its entities.
        entities.addAll(kept);
    }
}
