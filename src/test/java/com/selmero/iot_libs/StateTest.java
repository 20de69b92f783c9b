/*
 * Checks what the SDK restores from its database and preferences when OtaAgentPolicy is
 * initialised again. start stands for an app launch: it clears the in-memory entities and commits
 * the demo config. Each test first runs freshInit so saved parameters from earlier tests are gone.
 * It then writes state through the same managers the SDK's jobs use, restarts, and reads the
 * entity, status manager and policy back. REPLY is a fixed version-check answer whose policy list
 * drives the answers for wifi, forced download, the forced install window and the check cycle.
 */
package com.selmero.iot_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selmero.iot_libs.data.constant.OtaConstants;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.policy.PolicyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's state across a restart (database and preferences), the stale-status rule and the
 * policy answers, through OtaAgentPolicy.init(...).commit() as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StateTest {

    private static final String PID = "1600000001";
    /**
     * A success reply with version 1.0.1 and four policy entries. check_cycle 90 is read as
     * minutes, giving 90 minutes in place of the 24-hour default.
     */
    private static final String REPLY = "{\"status\":1000,\"data\":{\"versionName\":\"1.0.1\","
            + "\"deltaID\":\"d-7\",\"deltaUrl\":\"http://127.0.0.1/p.zip\",\"fileSize\":10,"
            + "\"md5sum\":\"abc\",\"policy\":["
            + "{\"key_name\":\"download_wifi\",\"key_value\":\"required\",\"key_message\":\"\"},"
            + "{\"key_name\":\"download_forceDownload\",\"key_value\":\"true\",\"key_message\":\"\"},"
            + "{\"key_name\":\"install_force\",\"key_value\":\"02:00-04:30\",\"key_message\":\"\"},"
            + "{\"key_name\":\"check_cycle\",\"key_value\":\"90\",\"key_message\":\"\"}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One app start: the SDK is configured and committed with a fresh set of entities. */
    private OtaEntity start(String productId, String secret) throws Exception {
        // Only the in-memory list is cleared, not the database, so commit rebuilds the entity from
        // what was saved.
        DataManager.getInstance().getOtaEntities().clear();
        OtaAgentPolicy.init(RuntimeEnvironment.getApplication())
                .setMid("state-test-device")
                .setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", productId, secret,
                        new File(tmp.getRoot(), "ota/update.zip"), SdkTestSupport.engine("1.0.0")))
                .commit();
        // One main project config yields exactly one entity.
        assertEquals(1, DataManager.getInstance().getOtaEntities().size());
        return DataManager.getInstance().getMainEntity();
    }

    @Test
    public void savedStateIsRestoredAfterRestart() throws Exception {
        SdkTestSupport.freshInit(RuntimeEnvironment.getApplication());
        // A null product id and secret, so everything about the product must come from what is
        // saved next.
        OtaEntity entity = start(null, null);
        // what the jobs save: the product obtained from the server, registration, a checked
        // version, push on, a download under way
        DataManager.getInstance().setProductIdAndSecret(PID, "secret");
        entity.getProductInfo().init(PID, "secret");
        DataManager.getInstance().relevantMainProductId(PID);
        ParamsDBManager.getInstance().saveDeviceIdentity(PID, "dev-1", "dev-secret");
        DataManager.getInstance().setVersionInfo(entity, REPLY);
        ParamsDBManager.getInstance().saveMqttStatus(PID, 1);
        // Download status 1 and DOWNLOADING, stamped with the current time, describe a download
        // cut off by the restart.
        DataManager.getInstance().setDownloadStatus(PID, 1);
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOADING);
        OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis());

        OtaEntity restored = start(null, null);

        assertTrue(restored.isMainProduct());
        assertEquals(PID, restored.getProductInfo().productId);
        assertEquals("dev-1", restored.getRegisterInfo().deviceId);
        assertTrue(restored.getRegisterInfo().isRegistered());
        assertEquals("d-7", restored.getVersionInfo().deltaID);
        // REPLY carries no oldVersionName, so 1.0.0 is the engine's version recorded alongside it.
        assertEquals("1.0.0", restored.getVersionInfo().oldVersionName);
        assertEquals(1, DataManager.getInstance().getNeedDownloadEntity().size());
        // an interrupted download counts as failed
        assertEquals(3, restored.getDownloadStatus());
        assertEquals(OtaStatus.DOWNLOAD_FAILED, OtaStatusMgr.getInstance().getCurStatus());
        // The saved MQTT status of 1 makes shouldUsePush true after the restart.
        assertTrue(DataManager.getInstance().shouldUsePush());
        assertEquals("state-test-device", ParamsDBManager.getInstance().getFotaParams().mid);
    }

    @Test
    public void statusOlderThan72HoursIsReset() throws Exception {
        SdkTestSupport.freshInit(RuntimeEnvironment.getApplication());
        // Committing with the id and secret gives an entity that REPLY can be attached to before
        // the status is saved.
        DataManager.getInstance().setVersionInfo(start(PID, "secret"), REPLY);

        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
        // 71 hours is under the 72-hour limit, so the status is kept. The save at 73 hours below
        // is over it and resets to IDLE.
        OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(71));
        start(PID, "secret");
        assertEquals(OtaStatus.DOWNLOAD_FINISHED, OtaStatusMgr.getInstance().getCurStatus());

        OtaStatusMgr.getInstance().saveOtaStatusSaveTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(73));
        start(PID, "secret");
        assertEquals(OtaStatus.IDLE, OtaStatusMgr.getInstance().getCurStatus());

        // a config without an update engine restores the saved version record as well
        DataManager.getInstance().getOtaEntities().clear();
        // No setMid here and a null engine, yet the version record saved earlier must still load.
        OtaAgentPolicy.init(RuntimeEnvironment.getApplication()).setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", PID, "secret",
                        new File(tmp.getRoot(), "ota/update.zip"), null))
                .commit();
        assertEquals("d-7", DataManager.getInstance().getMainEntity().getVersionInfo().deltaID);
    }

    @Test
    public void policyAnswersFromServerPolicyMap() throws Exception {
        SdkTestSupport.freshInit(RuntimeEnvironment.getApplication());
        OtaEntity entity = start(PID, "secret");
        PolicyManager policy = OtaAgentPolicy.getPolicy(PID);
        // Before any version info exists, the policy falls back to its defaults: no wifi
        // requirement, no forced download and a 24-hour check cycle.
        assertFalse(policy.isRequestWifi());
        assertFalse(policy.isDownloadForce());
        assertEquals(TimeUnit.HOURS.toMillis(24), policy.getCheckCycle());

        // The policy object fetched earlier reflects the new version info without being fetched
        // again, so it reads the entity's current policy map.
        DataManager.getInstance().setVersionInfo(entity, REPLY);
        assertTrue(policy.isRequestWifi());
        assertTrue(policy.isDownloadForce());
        assertTrue(policy.isForceInstall());
        assertFalse(policy.isRebootUpdateForce());
        assertEquals(TimeUnit.MINUTES.toMillis(90), policy.getCheckCycle());
        // install_force 02:00-04:30 yields a start and an end time, and the start must come first.
        assertTrue(policy.getForceInstallTime().first.before(policy.getForceInstallTime().second));

        // a parser registered by the app decides its type instead of the server
        policy.getPolicyConfig().parsePolicyYourself(OtaConstants.PolicyType.TYPE_DOWNLOAD_FORCE, () -> false);
        // The registered supplier returns false, and that overrides the server's true.
        assertFalse(policy.isDownloadForce());
    }
}
