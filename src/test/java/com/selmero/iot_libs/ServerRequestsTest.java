/*
 * Tests the SDK's version check, device registration, result reporting and IndirectOtaAgentPolicy
 * helpers against a local UpdateServer. Each test starts the server over a fresh copy of the
 * sample folder. A test first calls commit to initialise the SDK again for the demo product, then
 * calls check, which enqueues a version check and pumps the main looper until a callback lands.
 * check returns either the version list or the integer failure code, so each assertion compares
 * against one or the other. commit reads deviceVersion when it builds the update engine, so a test
 * must change that field before committing.
 */
package com.selmero.iot_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selmero.fota.utils.FileUtils;
import com.selmero.http_libs.response.Response;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.EventTrackParamInfo;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.local.RemoteOtaConfig;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.report.CheckVersionRequest;
import com.selmero.iot_libs.engine.report.LogManager;
import com.selmero.iot_libs.engine.report.ReportBehaviorRequest;
import com.selmero.iot_libs.engine.report.ReportManager;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.response.CommonResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.UpdateServer;

/**
 * Check, registration, reports and IndirectOtaAgentPolicy against the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerRequestsTest {

    /**
     * Product id the server hands out for demo_oem; the tests compare the main entity's product id
     * and the prefix of the reported deltaID with it.
     */
    private static final String PRODUCT = "1600000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private File folder;
    /**
     * Version the update engine built in commit reports. The sample server offers 1.0.1, so 1.0.0
     * gets an update and 1.0.1 gets none.
     */
    private String deviceVersion = "1.0.0";

    @Before
    public void startServer() throws Exception {
        // A fresh copy for each test keeps the packages and reports of one test away from the
        // next; startServer also sets the SDK's server URL system property.
        folder = tmp.newFolder("server");
        SdkTestSupport.copySample(folder);
        server = SdkTestSupport.startServer(folder);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void checkObtainsProductRegistersAndFindsNewerVersion() throws Exception {
        commit("demo_oem", null, null);
        // The config carries a null product id and secret, so the check must obtain the product
        // from the server and register before it can return any versions.
        List<VersionInfo> versions = (List<VersionInfo>) check();

        VersionInfo v = versions.get(0);
        assertEquals("1.0.1", v.versionName);
        File pkg = new File(folder, "products/demo/packages/1.0.1.zip");
        // The advertised size and MD5 must match the package in the copied sample folder, so both
        // are computed from that file.
        assertEquals(pkg.length(), v.fileSize);
        assertEquals(FileUtils.computeMd5Hex(pkg), v.md5sum);
        // check_cycle arrives as a policy entry looked up by its key name.
        assertEquals("1440", v.policyHashMap.get("check_cycle").key_value);
        OtaEntity main = DataManager.getInstance().getMainEntity();
        assertEquals(PRODUCT, main.getProductInfo().productId);
        assertTrue(main.getRegisterInfo().isRegistered());
    }

    @Test
    public void checkOnCurrentVersionGivesNoNewVersion() throws Exception {
        deviceVersion = "1.0.1";
        commit("demo_oem", null, null);
        // When the device reports the version the server holds, the check fails with 8003 instead
        // of returning an empty list.
        assertEquals(8003, check());
    }

    @Test
    public void checkErrors() throws Exception {
        // no product for this device: no credentials
        commit("other_oem", null, null);
        assertEquals(1001, check());
        // a wrong product secret: registration refused
        commit("demo_oem", PRODUCT, "not-the-secret");
        // Here a product id is given, so the wrong secret goes straight to registration.
        assertEquals(3002, check());
        // server down: network error
        commit("demo_oem", null, null);
        // The server stops after commit, so the check's request finds nothing listening on the
        // port.
        server.stop();
        assertEquals(3003, check());
        // the product gone when the answer is read: its error code, no crash
        CommonResponse<VersionInfo> gone = new CommonResponse<>();
        // parseResponse is called directly with a success status and an empty data object for the
        // product id gone, which no entity has.
        new CheckVersionRequest("gone", RuntimeEnvironment.getApplication(), gone)
                .parseResponse(new Response(200, "{\"status\":1000,\"data\":{}}"));
        assertEquals(201, gone.errorCode);
    }

    @Test
    public void reportsKeptWhileServerDownAndSentLater() throws Exception {
        commit("demo_oem", null, null);
        // The first check registers the device and stores the version. Committing again stands for
        // an app restart before the second check.
        check();
        // a restart with nothing left mid-operation
        commit("demo_oem", null, null);
        check();
        String url = SDKConfig.HTTP_BASE_URL;
        // Port 1 on loopback refuses the connection, so reportAll cannot send and the queued
        // reports stay pending.
        SDKConfig.HTTP_BASE_URL = "http://127.0.0.1:1";
        IndirectOtaAgentPolicy.reportUpdate(RuntimeEnvironment.getApplication(), true);
        ReportManager.getInstance().reportAll();
        assertTrue(ReportManager.getInstance().getPendingCount() > 0);

        // With the base URL restored, the same reportAll sends everything queued and leaves
        // nothing pending.
        SDKConfig.HTTP_BASE_URL = url;
        ReportManager.getInstance().reportAll();
        assertEquals(0, ReportManager.getInstance().getPendingCount());
        JSONObject upgrade = server.reports("ota/reportUpgradeResult").get(0);
        assertEquals("1", upgrade.getString("updateStatus"));
        // deltaID joins the product id and the target version with a hyphen.
        assertEquals(PRODUCT + "-1.0.1", upgrade.getString("deltaID"));
        assertTrue(server.reports("ota/reportBehavior").get(0).getJSONArray("context").length() > 0);
        // the restart kept no event 0
        assertFalse(server.reports("ota/reportBehavior").toString().matches("(?s).*\"status\":0[,}].*"));

        File log = tmp.newFile("last_log");
        Files.write(log.toPath(), "recovery failed".getBytes());
        // LogManager reads the recovery log from this static path. Pointing it at a temp file lets
        // the test compare the uploaded copy byte for byte.
        LogManager.recoveryLogPath = log.getAbsolutePath();
        LogManager.getInstance().saveRecoveryLog("d1");
        // The server records, under uploadFile, the path where it stored the uploaded log.
        String uploaded = server.reports("ota/reportErrorLog").get(0).getString("uploadFile");
        assertEquals("recovery failed", new String(Files.readAllBytes(new File(uploaded).toPath())));

        // events at 100, 200, 200: the last is raised above the one before it
        ReportBehaviorRequest events = new ReportBehaviorRequest(PRODUCT, RuntimeEnvironment.getApplication(), new CommonResponse());
        events.setEventTrackParamInfos(Arrays.asList(new EventTrackParamInfo("d", 1, 0, 100),
                new EventTrackParamInfo("d", 1, 0, 200), new EventTrackParamInfo("d", 1, 0, 200)));
        RequestExecutor.execute(events);
        List<JSONObject> sent = server.reports("ota/reportBehavior");
        // Index 2 is the third event. Its recordTime of 200 equals the second event's, so 201 is
        // expected on the wire.
        assertEquals(201, sent.get(sent.size() - 1).getJSONArray("context").getJSONObject(2).getLong("recordTime"));
    }

    @Test
    public void indirectPolicyDeviceAndVersionInfo() throws Exception {
        commit("demo_oem", null, null);
        check();
        // getCurrentDeviceInfo serialises the main entity and parseRemountDeviceInfo reads it
        // back; the round trip must keep the product id, the model and the engine's version.
        RemoteOtaConfig remote = IndirectOtaAgentPolicy.parseRemountDeviceInfo(
                IndirectOtaAgentPolicy.getCurrentDeviceInfo());
        assertEquals(PRODUCT, remote.productId);
        assertEquals("demo_model", remote.models);
        assertEquals("1.0.0", remote.versionCode);

        String raw = IndirectOtaAgentPolicy.getVersionInfo();
        // The entity's version info is emptied before saveVersionInfo, so a versionName of 1.0.1
        // afterwards can only come from the saved string.
        DataManager.getInstance().getMainEntity().setVersionInfo(new VersionInfo());
        IndirectOtaAgentPolicy.saveVersionInfo(raw);
        assertEquals("1.0.1", DataManager.getInstance().getMainEntity().getVersionInfo().versionName);
    }

    /**
     * Sets up the SDK again from a cleared state, with deviceVersion as the engine's version and
     * the demo config marked as main. A null productId and secret leave the product for the server
     * to supply.
     */
    private void commit(String oem, String productId, String secret) throws Exception {
        SdkTestSupport.freshInit(RuntimeEnvironment.getApplication())
                .setMid("net-test-device")
                .setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig(oem, productId, secret,
                        new File(tmp.getRoot(), "ota/update.zip"), SdkTestSupport.engine(deviceVersion))
                        .setMainConfig(true))
                .commit();
    }

    /** Checks through the SDK: the new versions, or the error code. */
    private static Object check() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        OtaAgentPolicy.checkVersion().enqueue(new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> versionInfos) {
                result.set(versionInfos);
            }

            @Override
            public void onCheckFail(int statusCode) {
                result.set(statusCode);
            }
        });
        // Callbacks are delivered on the main looper, so waitFor pumps it. After 20 seconds with
        // no callback this returns null, and the caller's assertions fail.
        SdkTestSupport.waitFor(() -> result.get() != null, 20000);
        return result.get();
    }
}
