/*
 * Drives the SDK's install, post-reboot settling and background triggers against the device and
 * update-server classes under Robolectric. Each test starts from setUp, which installs the device,
 * starts a server over a copied sample folder, commits the SDK config and runs one version check,
 * so the main entity already targets 1.0.1 on a 1.0.0 device. The helpers write a package file,
 * mark the download finished and inject policy entries before each test calls install or fires a
 * trigger. Outcomes are read from the shared event list, the device's reboot reasons, the server's
 * received reports and OtaStatusMgr's current status.
 */
package com.selmero.iot_libs.engine.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.support.v4.content.LocalBroadcastManager;

import com.selmero.fota.engine.InitTask;
import com.selmero.fota.engine.UpdatePackageWriter;
import com.selmero.fota.gloable.App;
import com.selmero.fota.receiver.OtaReceiver;
import com.selmero.iot_libs.OtaAgentPolicy;
import com.selmero.iot_libs.SdkTestSupport;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.PolicyMapInfo;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;
import com.selmero.iot_libs.engine.state.RebootUpdateStore;
import com.selmero.iot_libs.engine.trigger.CheckPeriod;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.InstallListener;
import com.selmero.iot_libs.service.JobSchedulerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.device.DeviceStandIn;
import stubs.server.UpdateServer;

/**
 * Install (recovery and update_engine), settling after the reboot, and the background triggers, on
 * the device and update-server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallAndTriggersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private Application app;
    private File pkg;
    /**
     * Listeners append here while the test thread polls it in waitFor, so the list has to tolerate
     * concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        App.appContext = app;
        DeviceStandIn.install();
        File folder = tmp.newFolder("server");
        SdkTestSupport.copySample(folder);
        server = SdkTestSupport.startServer(folder);
        pkg = new File(tmp.getRoot(), "ota/update.zip");
        SdkTestSupport.freshInit(app);
        // The SDK must be configured before checkVersion, because the check needs the main project
        // config and the product it registers.
        commit();
        // the check registers the device and gives the main entity version 1.0.1 (device: 1.0.0)
        OtaAgentPolicy.checkVersion().enqueue(new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> versionInfos) {
                events.add("checked");
            }

            @Override
            public void onCheckFail(int statusCode) {
                events.add("check failed " + statusCode);
            }
        });
        waitFor(() -> !events.isEmpty());
        // Removing the check event leaves the list empty, so each test sees only the events its
        // own install produces.
        assertEquals("checked", events.remove(0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The SDK as the app configures it, with the app's install engine; also what runs at each start. */
    private void commit() throws Exception {
        OtaAgentPolicy.init(app).setMid("install-test-device").setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", null, null, pkg,
                        new UpdatePackageWriter()).setMainConfig(true))
                .commit();
        // Sets the 30 % battery threshold that installFailuresEndInTheirCodes depends on: a
        // battery of 10 is refused and a battery of 80 passes.
        DataManager.getInstance().getMainEntity().getPolicyManager().getPolicyConfig().request_battery(30);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 20 seconds instead of hanging when the awaited condition never
        // becomes true.
        assertTrue("timed out", SdkTestSupport.waitFor(condition, 20000));
    }

    private InstallListener recorder() {
        return new InstallListener() {
            @Override
            public void onUpgradeProgress(int status, int progress) {
                events.add(status + ":" + progress);
            }

            @Override
            public void onUpgradeSuccess() {
                events.add("success");
            }

            @Override
            public void onUpgradeFail(int code) {
                events.add("fail " + code);
            }
        };
    }

    private String productId() throws Exception {
        return DataManager.getInstance().getMainEntity().getProductInfo().productId;
    }

    /**
     * A null payload gives a plain file for the recovery path, and any other payload is wrapped by
     * DeviceStandIn.writeAbPackage. In both cases the status is then set to DOWNLOAD_FINISHED,
     * which is what the install call expects.
     */
    private void downloaded(byte[] abPayload) throws Exception {
        if (abPayload == null) {
            pkg.getParentFile().mkdirs();
            Files.write(pkg.toPath(), "recovery package".getBytes());
        } else {
            DeviceStandIn.writeAbPackage(pkg, abPayload);
        }
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
    }

    /**
     * Replaces any earlier entry with the same key in the main entity's policy map, so a later
     * call for that key overrides an earlier one.
     */
    private void policy(String key, String value) throws Exception {
        PolicyMapInfo info = new PolicyMapInfo();
        info.key_name = key;
        info.key_value = value;
        DataManager.getInstance().getMainEntity().getVersionInfo().policyHashMap.put(key, info);
    }

    @Test
    public void nonAbInstallGoesToRecoveryAndReboots() throws Exception {
        downloaded(null);
        OtaAgentPolicy.update().install(productId(), recorder());
        waitFor(() -> !DeviceStandIn.rebootReasons().isEmpty());
        // Gives any late failure callback time to arrive after the reboot request, so the
        // noneMatch check below can actually catch it.
        Thread.sleep(500);

        assertEquals("recovery-update", DeviceStandIn.rebootReasons().get(0));
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("fail")));
        // The boot command carries the canonical package path, while RebootUpdateStore keeps the
        // absolute path, as the last assertion checks.
        assertTrue(DeviceStandIn.recovery().getBcb().startsWith("--update_package=" + pkg.getCanonicalPath()));
        assertEquals("1.0.1", RebootUpdateStore.getVersionName(productId()));
        assertEquals(pkg.getAbsolutePath(), RebootUpdateStore.getUpdateFilePath(productId()));
    }

    @Test
    public void abInstallRunsUpdateEngineToNeedReboot() throws Exception {
        DeviceStandIn.setAbUpdate(true);
        downloaded(new byte[100000]);
        OtaAgentPolicy.update().install(productId(), recorder());
        // The A/B install only continues once the test runs the services that were started.
        waitFor(() -> DeviceStandIn.runStartedServices() > 0);
        waitFor(() -> events.contains("success"));

        // Success must be the last event, and the event just before it must be status 6 at
        // progress 100.
        assertEquals("6:100", events.get(events.size() - 2));
        assertEquals(OtaStatus.NEED_REBOOT, OtaStatusMgr.getInstance().getCurStatus());
    }

    @Test
    public void installFailuresEndInTheirCodes() throws Exception {
        // no package file
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FINISHED);
        // Only the status says a download finished; no package file exists, and the test expects
        // fail 7002.
        OtaAgentPolicy.update().install(productId(), recorder());
        waitFor(() -> events.contains("fail 7002"));
        // battery below the policy's 30 %
        downloaded(null);
        DeviceStandIn.setBattery(10);
        OtaAgentPolicy.update().install(productId(), recorder());
        waitFor(() -> events.contains("fail 7003"));
        // The battery refusal leaves the status at DOWNLOAD_FINISHED, so the package can still be
        // installed later.
        assertEquals(OtaStatus.DOWNLOAD_FINISHED, OtaStatusMgr.getInstance().getCurStatus());
        // an A/B payload that does not match its FILE_HASH: update_engine refuses it
        DeviceStandIn.setBattery(80);
        DeviceStandIn.setAbUpdate(true);
        downloaded(new byte[1000]);
        byte[] zip = Files.readAllBytes(pkg.toPath());
        String text = new String(zip, "ISO-8859-1");
        // Decoding as ISO-8859-1 maps each byte to one char, so the index of "CrAU" is also its
        // byte offset. The byte ten positions past it is set to 1, which makes the payload
        // disagree with its recorded hash.
        zip[text.indexOf("CrAU") + 10] = 1;
        Files.write(pkg.toPath(), zip);
        OtaAgentPolicy.update().install(productId(), recorder());
        waitFor(() -> DeviceStandIn.runStartedServices() > 0);
        waitFor(() -> events.contains("fail 10"));
        assertEquals(OtaStatus.UPGRADE_FAIL, OtaStatusMgr.getInstance().getCurStatus());
        // update_engine then reports idle: the failure stays
        Constructor<?> engineCallback = Class.forName("com.selmero.iot_libs.service.EngineCallback").getDeclaredConstructors()[0];
        engineCallback.setAccessible(true);
        ((UpdateEngineCallback) engineCallback.newInstance((Object) null)).onStatusUpdate(UpdateEngine.UpdateStatusConstants.IDLE, 0f);
        assertEquals(OtaStatus.UPGRADE_FAIL, OtaStatusMgr.getInstance().getCurStatus());
    }

    @Test
    public void restartSettlesTheUpdate() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the boolean result of each update-result broadcast, in the order the
                // broadcasts arrive.
                results.add(intent.getBooleanExtra("key_fota_update_result", false));
            }
        }, new IntentFilter("action_fota_update_result"));
        OtaEntity main = DataManager.getInstance().getMainEntity();
        VersionInfo target = main.getVersionInfo();
        downloaded(null);

        // the device runs the target version after the reboot: success (1)
        target.versionName = "1.0.0";
        RebootUpdateStore.saveUpdateInfo(productId(), pkg, target);
        // Clearing the entities and committing again replays an app start, which reads the saved
        // reboot info and settles it.
        DataManager.getInstance().getOtaEntities().clear();
        commit();
        waitFor(() -> server.reports("ota/reportUpgradeResult").size() == 1);
        assertEquals("1", server.reports("ota/reportUpgradeResult").get(0).getString("updateStatus"));
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));
        String pid = productId();
        // The saved version name is cleared once the result is settled, so the next scenario
        // starts from fresh reboot info.
        waitFor(() -> RebootUpdateStore.getVersionName(pid).isEmpty());

        // it still runs the old one: failure (99) and the recovery log uploaded
        Files.write(new File(DeviceStandIn.recoveryDir(), "last_log").toPath(), "E:footer is wrong".getBytes());
        // The target 1.0.1 no longer matches the device's 1.0.0, so the update counts as failed
        // and status 99 is reported.
        target.versionName = "1.0.1";
        RebootUpdateStore.saveUpdateInfo(productId(), pkg, target);
        DataManager.getInstance().getOtaEntities().clear();
        commit();
        waitFor(() -> server.reports("ota/reportUpgradeResult").size() == 2);
        assertEquals("99", server.reports("ota/reportUpgradeResult").get(1).getString("updateStatus"));
        waitFor(() -> results.size() == 2);
        assertEquals(false, results.get(1));
        waitFor(() -> server.reports("ota/reportErrorLog").size() == 1);
    }

    @Test
    public void alarmWakesClientTriggerWhichHandsNewVersionOn() throws Exception {
        List<VersionInfo> notified = new CopyOnWriteArrayList<>();
        OtaAgentPolicy.setNewVersionListener(notified::addAll);
        // The trigger hands on a new version only from an idle status, so any state left by setUp
        // is reset here.
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.IDLE);
        CheckPeriod.setCheckPeriod(60 * 60 * 1000L);
        // Resetting the period schedules an alarm with AlarmManager. The test takes that alarm's
        // PendingIntent, reads back the service Intent it wraps and starts the service by hand.
        CheckPeriod.resetPeriod();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent wake = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        app.startService(wake);
        // Started services only run when the test asks, so this call is what performs the check.
        DeviceStandIn.runStartedServices();
        waitFor(() -> !notified.isEmpty());
        assertEquals("1.0.1", notified.get(0).versionName);
    }

    @Test
    public void bootAndNetworkBroadcastsStartInstallAndDownload() throws Exception {
        // boot completed, download finished, the policy forces the install on reboot
        policy("install_rebootUpdate", "true");
        downloaded(null);
        // Without the init-completed mark, the receiver would not start any task.
        InitTask.markInitCompleted();
        new OtaReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // getNext removes the intent from the queue, so the network scenario below sees only the
        // service it starts itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("action_com_selmero_install_task", started.getAction());
        assertEquals("UPGRADE_FORCE", started.getStringExtra("extra_com_selmero_param"));

        // network back after an auto-download failed: it resumes
        policy("download_forceDownload", "true");
        // The network broadcast resumes a download only after a failed download and with
        // force-download set in the policy.
        OtaStatusMgr.getInstance().refreshOtaStatus(OtaStatus.DOWNLOAD_FAILED);
        new OtaReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        started = shadowOf(app).getNextStartedService();
        assertEquals("action_com_selmero_download_task", started.getAction());
        assertEquals("DOWNLOAD_AUTO", started.getStringExtra("extra_com_selmero_param"));
    }

    @Test
    public void reportJobRunsAgainOnlyWhileSomethingIsUnsent() throws Exception {
        // all reports sent: done
        JobSchedulerService job = Robolectric.buildService(JobSchedulerService.class).create().get();
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        // With nothing left unsent, the job finishes and asks for no reschedule.
        assertEquals(false, shadowOf(job).getIsRescheduleNeeded());
        // push is on but not connected: finished once, to run again
        DataManager.getInstance().getMainEntity().getProductInfo().setMqttStatus(1);
        JobSchedulerService again = Robolectric.buildService(JobSchedulerService.class).create().get();
        again.onStartJob(null);
        waitFor(() -> shadowOf(again).getIsJobFinished());
        // The reschedule flag is read a second later, after the job has finished, to allow for
        // work that ends after the finish call.
        Thread.sleep(1000);
        assertTrue(shadowOf(again).getIsRescheduleNeeded());
    }
}
