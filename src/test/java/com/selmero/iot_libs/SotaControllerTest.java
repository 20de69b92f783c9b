/*
 * Drives SotaController's app-update path end to end. It checks the server for newer APKs of
 * installed packages and for the host app's own update, downloads with verification, installs
 * silently or through the system installer, and reports the results. setUp gives every test the
 * same starting state: the server's products copied from the sample, com.example.demo at version 2
 * on the server, the same package at version 1 in Robolectric's package manager, and the SDK
 * committed with an APK folder under the temp directory. The helpers at the end turn each
 * asynchronous call into a return value by storing the callback outcome and pumping the main
 * looper until it arrives.
 */
package com.selmero.iot_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selmero.iot_download_libs.DownloadInfo;
import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.local.SotaConfig;
import com.selmero.iot_libs.data.remote.NewAppInfo;
import com.selmero.iot_libs.engine.sota.task.SotaReportTask;
import com.selmero.iot_libs.interact.callback.sota.CheckNewVersionListener;
import com.selmero.iot_libs.interact.callback.sota.CheckSelfListener;
import com.selmero.iot_libs.interact.callback.sota.DownloadListener;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.device.AppRunner;
import stubs.server.UpdateServer;

/**
 * SOTA (SotaController) against the update-server stand-in: check, download, install, reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SotaControllerTest {

    /**
     * Bytes served as the APK; the tests compare their length with the reported download size.
     */
    private static final byte[] APK = "PK\003\004 demo apk v2".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private Application app;
    private File apkDir;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        // Only the products folder is copied, so the server holds no apps until addApp adds them.
        AppRunner.copyTree(SdkTestSupport.SAMPLE.resolve("products"), folder.toPath().resolve("products"));
        server = SdkTestSupport.startServer(folder);
        // Version code 2 is above the installed 1, which is why checkNewVersion returns this app.
        server.addApp("Demo", "com.example.demo", 2, "2.0", APK);

        app = RuntimeEnvironment.getApplication();
        // Registers com.example.demo at version code 1 in the shadow package manager, so the SDK
        // sees an installed app with an older version.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.demo";
        installed.versionCode = 1;
        installed.versionName = "1.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.demo";
        shadowOf(app.getPackageManager()).installPackage(installed);

        // Downloaded APKs must land in this folder; the download test checks the APK file's parent
        // against it.
        apkDir = tmp.newFolder("sota");
        SotaConfig sotaConfig = new SotaConfig();
        sotaConfig.setDownloadApkDir(apkDir.getAbsolutePath());
        // The SOTA config goes in alongside the demo main project, so SotaController writes its
        // APKs to apkDir.
        SdkTestSupport.freshInit(app)
                .setMid("sota-test-device")
                .setCancelDefaultClientTrigger()
                .setSotaConfig(sotaConfig)
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", "1600000001",
                        "0bc86dcf69592e67a5bedef2aadabef5", new File(tmp.getRoot(), "ota/update.zip"),
                        SdkTestSupport.engine("1.0.0")).setMainConfig(true))
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkNewVersionReturnsNewerApkOfInstalledApp() throws Exception {
        List<NewAppInfo> list = (List<NewAppInfo>) checkNewVersion();
        // Only the demo app is both installed and offered with a higher code, so exactly one entry
        // is expected, sized by the APK bytes.
        assertEquals(1, list.size());
        assertEquals("com.example.demo", list.get(0).getPackageName());
        assertEquals(2, list.get(0).getVersionCode());
        assertEquals(APK.length, list.get(0).getDownSize());

        // With the server stopped, onNetError fires instead of onFailed.
        server.stop();
        assertEquals("net error", checkNewVersion());
    }

    @Test
    public void checkSelfReturnsOwnUpdateOnlyWhenServerHoldsOne() throws Exception {
        // Synchronous call: while the server holds no entry for the host app's package, the result
        // is not OK.
        assertFalse(SotaController.checkSelf().executed().isOK);

        // Adds the host application's own package at version 5, under Robolectric's package name,
        // so checkSelf finds it.
        server.addApp("Fota", app.getPackageName(), 5, "5.0", APK);
        AtomicReference<Object> result = new AtomicReference<>();
        SotaController.checkSelf().enqueue(new CheckSelfListener() {
            @Override
            public void onSuccess(NewAppInfo info) {
                result.set(info);
            }

            @Override
            public void onNetError() {
                result.set("net error");
            }

            @Override
            public void onFailed(int errorCode) {
                result.set(errorCode);
            }
        });
        // await fails the test if no callback came in time; the cast fails if onNetError or
        // onFailed answered instead.
        NewAppInfo self = (NewAppInfo) await(result);
        assertEquals(app.getPackageName(), self.getPackageName());
        assertEquals(5, self.getVersionCode());
    }

    @Test
    public void downloadFetchesVerifiedApkAndReportsIt() throws Exception {
        // The synchronous check returns the same list the listener would get, and its first entry
        // is the demo app.
        NewAppInfo info = SotaController.checkNewVersion().executed().getResult().get(0);
        assertEquals("finished", download(info));

        // genApkFileName and genTempFileName derive paths from the app info. After a verified
        // download the final file sits in apkDir and the temporary one is gone.
        File apk = new File(SotaController.download().genApkFileName(info));
        assertEquals(apkDir, apk.getParentFile());
        assertTrue(apk.exists());
        assertFalse(new File(SotaController.download().genTempFileName(info)).exists());
        // The success report reaches the server with status 1000, and sending it leaves the local
        // SOTA report queue empty.
        JSONObject record = server.reports("app/reportResult").get(0).getJSONArray("context").getJSONObject(0);
        assertEquals(1000, record.getInt("status"));
        assertEquals("com.example.demo", record.getString("packageName"));
        assertEquals(0, SotaReportTask.getInstance().querySize());
    }

    @Test
    public void failedDownloadIsReportedAsDownloadFailureKeptUntilSent() throws Exception {
        NewAppInfo info = SotaController.checkNewVersion().executed().getResult().get(0);
        // The expected MD5 is overwritten before downloading. The test then expects no APK file
        // and one queued failure report.
        info.setDownMd5("00000000000000000000000000000000");
        String url = SDKConfig.HTTP_BASE_URL;
        // While the base URL points at the refusing port, the failure report cannot be sent and
        // stays queued. The finally block restores the URL for the later send even if the
        // assertion throws.
        SDKConfig.HTTP_BASE_URL = "http://127.0.0.1:1";
        try {
            // on_finished also fires when the file failed, so the helper returns finished either
            // way.
            assertEquals("finished", download(info));
        } finally {
            SDKConfig.HTTP_BASE_URL = url;
        }
        assertFalse(new File(SotaController.download().genApkFileName(info)).exists());
        assertEquals(1, SotaReportTask.getInstance().querySize());

        // queryAndReport sends the queued record once the server is reachable again. Status 1001
        // with type sota:download marks the download failure.
        SotaReportTask.getInstance().queryAndReport();
        assertEquals(0, SotaReportTask.getInstance().querySize());
        JSONObject record = server.reports("app/reportResult").get(0).getJSONArray("context").getJSONObject(0);
        assertEquals(1001, record.getInt("status"));
        assertEquals("sota:download", record.getString("type"));
    }

    @Test
    public void installSilentRunsPmElseStartsInstaller() throws Exception {
        NewAppInfo info = SotaController.checkNewVersion().executed().getResult().get(0);
        download(info);
        String apk = SotaController.download().genApkFileName(info);

        // A silent install runs pm. The file named by the PM_STUB_LOG environment variable logs
        // each run, and the test looks in it for the installer package and the APK path.
        SotaController.install().setNewApkInfo(info).setInstallSilent(true).executed();
        String installs = new String(Files.readAllBytes(new File(System.getenv("PM_STUB_LOG")).toPath()));
        assertTrue(installs.contains("installer=com.example.demo apk=" + apk + " "));

        // Without silent install, an ACTION_VIEW activity is started for the APK with the
        // package-archive MIME type, and the shadow application captures it.
        SotaController.install().setNewApkInfo(info).setInstallSilent(false).executed();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(apk, intent.getData().getPath());
    }

    @Test
    public void selfUpdateReportComparesStoredTargetWithInstalledVersion() throws Exception {
        // The host app's own update is checked, downloaded and silently installed, which stores
        // the target version that selfUpdateReport compares later.
        server.addApp("Fota", app.getPackageName(), 5, "5.0", APK);
        NewAppInfo self = SotaController.checkSelf().executed().getResult();
        download(self);
        SotaController.install().setNewApkInfo(self).setInstallSilent(true).executed();

        // the package manager still has the old version: the update failed
        SotaReportTask.getInstance().selfUpdateReport();
        // installed again, and this time the new version runs
        SotaController.install().setNewApkInfo(self).setInstallSilent(true).executed();
        // Raises the installed version code to the target 5 directly in the shadow package
        // manager, as a successful install would have done.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        SotaReportTask.getInstance().selfUpdateReport();

        // Each selfUpdateReport sends one report, so the last two are the failure and then the
        // success: 2001 while the old version is still installed, 2000 once version 5 is.
        List<JSONObject> reports = server.reports("app/reportResult");
        JSONObject failed = reports.get(reports.size() - 2).getJSONArray("context").getJSONObject(0);
        JSONObject success = reports.get(reports.size() - 1).getJSONArray("context").getJSONObject(0);
        assertEquals(2001, failed.getInt("status"));
        assertEquals("sota:update", failed.getString("type"));
        assertEquals(2000, success.getInt("status"));
        assertEquals(5, success.getInt("versionCode"));
    }

    /** Checks through SotaController: the new versions, "net error" or the error code. */
    private static Object checkNewVersion() throws Exception {
        // Each listener outcome becomes one value: the list, the string net error, or the integer
        // code.
        AtomicReference<Object> result = new AtomicReference<>();
        SotaController.checkNewVersion().enqueue(new CheckNewVersionListener() {
            @Override
            public void onSuccess(List<NewAppInfo> list) {
                result.set(list);
            }

            @Override
            public void onNetError() {
                result.set("net error");
            }

            @Override
            public void onFailed(int errorCode) {
                result.set(errorCode);
            }
        });
        return await(result);
    }

    /** Downloads one APK through SotaController and waits for the end of the run. */
    private static String download(NewAppInfo info) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Only the cancel and finished callbacks end the wait. Progress and per-file failures are
        // ignored, so a failed file still yields finished.
        SotaController.download().addDLTask(info).enqueue(new DownloadListener() {
            @Override
            public void on_start() {
            }

            @Override
            public void on_progress(DownloadInfo i, int progress, long cur, long total) {
            }

            @Override
            public void on_all_progress(int progress, long cur, long total) {
            }

            @Override
            public void on_failed(DownloadInfo i) {
            }

            @Override
            public void on_manual_cancel() {
                result.set("cancelled");
            }

            @Override
            public void on_finished(List<DownloadInfo> success, List<DownloadInfo> failed) {
                result.set("finished");
            }
        });
        return (String) await(result);
    }

    /**
     * Pumps the main looper for up to 20 seconds and then asserts that a value arrived, so a
     * missing callback fails here rather than as a cast error.
     */
    private static Object await(AtomicReference<Object> result) throws Exception {
        SdkTestSupport.waitFor(() -> result.get() != null, 20000);
        assertNotNull(result.get());
        return result.get();
    }
}
