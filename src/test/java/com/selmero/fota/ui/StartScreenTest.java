/*
 * Checks the opening screen's version text, title and ring tag. Then checks PickFileViewModel's
 * version name in two cases: a model whose state is null, and an SDK with no entities.
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmero.fota.mvvm.model.MainModel;
import com.selmero.fota.mvvm.viewModel.PickFileViewModel;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.rp.fota.R;

import org.junit.Test;

/**
 * The main screen opens with the current version and the product title.
 */
public class StartScreenTest extends MainScreenTest {

    @Test
    public void opensWithCurrentVersionAndTitle() throws Exception {
        start();
        assertEquals("Current version: 1.0.0", text(R.id.tv_version_name));
        assertEquals("robolectric system update", text(R.id.tv_title));
        // The ring starts with the check tag, before any tap.
        assertEquals(R.id.tag_check_id, view(R.id.view_circle).getTag());

        // A model whose getState() returns null; the version name is still built from the current
        // version.
        MainModel noState = new MainModel(app()) {
            @Override
            public OtaStatus getState() {
                return null;
            }
        };
        assertEquals("Current version: 1.0.0", new PickFileViewModel(app(), noState).versionName.get());
        DataManager.getInstance().getOtaEntities().clear(); // as before the SDK has its main product
        // With no entities, the view model leaves versionName null.
        assertNull(new PickFileViewModel(app(), new MainModel(app())).versionName.get());
    }
}
