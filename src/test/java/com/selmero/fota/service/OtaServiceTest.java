/*
 * Runs OtaService's check, download and install tasks while the SDK's main entity is not marked as
 * the main product, and checks that each one still finishes. A reflection proxy serves as all
 * three static client callbacks: it records each call by method name and clears the mark again on
 * every success callback. Each task gets a freshly created service, and the mark is set back only
 * after create and before onHandleIntent.
 */
package com.selmero.fota.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selmero.fota.b.callback.DownloadCallback;
import com.selmero.fota.engine.InitTask;
import com.selmero.fota.engine.policyParse.PolicyDLWifi;
import com.selmero.fota.engine.policyParse.PolicyInstallForce;
import com.selmero.iot_libs.SdkTestSupport;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.interact.callback.IRebootUpgradeCallBack;
import com.selmero.iot_libs.utils.SPFTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.device.DeviceStandIn;
import stubs.server.UpdateServer;

/**
 * OtaService's tasks when the SDK's main product cannot be found as the service and its policy
 * parsers ask for it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaServiceTest {

    @Test
    public void checkDownloadAndInstallGoOnWithoutTheMainProduct() throws Exception {
        File folder = Files.createTempDirectory("service-server").toFile();
        SdkTestSupport.copySample(folder);
        UpdateServer server = SdkTestSupport.startServer(folder);
        DeviceStandIn.install();
        DeviceStandIn.setAbUpdate(true);
        DeviceStandIn.writeAbPackage(new File(folder, "products/demo/packages/1.0.1.zip"), new byte[4096]);
        OtaAidlServiceTest.await(InitTask::isInitCompleted);
        OtaEntity main = DataManager.getInstance().getMainEntity();
        main.setMainProduct(false);
        SPFTool.putBoolean("sp_only_wifi_download", true);
        // The policy parsers must still answer: with sp_only_wifi_download stored, the Wi-Fi rule
        // holds and the forced-install rule does not.
        assertTrue(new PolicyDLWifi().doParse());
        assertFalse(new PolicyInstallForce().doParse());

        // each client callback loses the main product just before OtaService fetches the policy
        List<String> events = new CopyOnWriteArrayList<>();
        Object client = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICheckVersionCallback.class, DownloadCallback.class, IRebootUpgradeCallBack.class}, (p, m, a) -> {
                    events.add(m.getName());
                    // Matches onSuccess and any other method name ending in Success.
                    if (m.getName().endsWith("Success")) {
                        main.setMainProduct(false);
                    }
                    // A boolean method must get a boolean, because a null returned for a primitive
                    // return type makes the proxy throw; all other methods get null.
                    return m.getReturnType() == boolean.class ? false : null;
                });
        OtaService.checkVersionCallback = (ICheckVersionCallback) client;
        OtaService.downloadCallback = (DownloadCallback) client;
        OtaService.rebootUpgradeCallback = (IRebootUpgradeCallBack) client;

        // the check starts the automatic download, which the device runs without the main product
        run(main, new Intent("action_com_selmero_check_version_task").putExtra("extra_com_selmero_param", "CHECK_CLIENT"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 showing the downloaded text marks the end of the automatic download
        // started by the check.
        OtaAidlServiceTest.await(() -> shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(1).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("The new version is downloaded"));
        run(main, new Intent("action_com_selmero_install_task").putExtra("extra_com_selmero_param", "UPGRADE_FORCE"));
        // One proxy serves all three interfaces, so this counts onSuccess calls from any of them.
        OtaAidlServiceTest.await(() -> Collections.frequency(events, "onSuccess") >= 2);
        server.stop();
    }

    /** A service created while the main product is missing, which is back for the task. */
    private static void run(OtaEntity main, Intent intent) {
        ServiceController<OtaService> service = Robolectric.buildService(OtaService.class).create();
        // Set after create, so creating the service ran without the main product and only the task
        // itself sees it.
        main.setMainProduct(true);
        service.get().onHandleIntent(intent);
        // onHandleIntent is called directly rather than through the service's own worker, so it
        // runs on the test thread before destroy.
        service.destroy();
    }
}
