package com.selmero.iot_libs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selmero.iot_libs.data.constant.SDKConfig;
import com.selmero.iot_libs.data.database.ParamsDBManager;
import com.selmero.iot_libs.data.local.CustomOtaConfig;
import com.selmero.iot_libs.data.local.OtaConfig;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.interact.callback.UpdateInter;

import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.device.AppRunner;
import stubs.server.UpdateServer;

/**
 * Setup the SDK tests share: the update-server stand-in over a copy of its sample folder, the
 * SDK configured for the demo product, and waiting while the main looper runs.
 */
public final class SdkTestSupport {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    public static final Path SAMPLE = new File("stubs/server/sample").toPath();

    private SdkTestSupport() {
    }

    /** Copies the stand-in's sample folder into {@code folder}. */
    public static void copySample(File folder) throws Exception {
        // Each test works on its own copy, so tests that append to package files leave the sample
        // unchanged.
        AppRunner.copyTree(SAMPLE, folder.toPath());
    }

    /** Starts the stand-in over {@code folder} on a free loopback port and points the SDK at it. */
    public static UpdateServer startServer(File folder) throws Exception {
        UpdateServer server = new UpdateServer(folder);
        // Port 0 lets the system choose a free port; url() carries the port that was chosen.
        server.start(0);
        System.setProperty(SDKConfig.KEY_SERVER_URL, server.url());
        return server;
    }

    /** A fresh start: no entities, and the SDK's saved parameters cleared. */
    public static OtaAgentPolicy.Builder freshInit(Context context) {
        DataManager.getInstance().getOtaEntities().clear();
        OtaAgentPolicy.Builder builder = OtaAgentPolicy.init(context);
        ParamsDBManager.getInstance().clearAll();
        return builder;
    }

    /** The demo device's project config (main flag not set). */
    public static OtaConfig demoConfig(String oem, String productId, String secret, File downloadFile,
                                      UpdateInter engine) {
        return new OtaConfig()
                .setOtaConfig(new CustomOtaConfig()
                        .setOem(oem).setModels("demo_model")
                        .setPlatform("demo_platform").setDeviceType("box")
                        .setProductId(productId).setProductSecret(secret)
                        .setDownloadFilePath(downloadFile.getAbsolutePath()))
                .setUpdateEngine(engine);
    }

    /** An update engine that writes nothing and reports {@code version}. */
    public static UpdateInter engine(String version) {
        // writePackage never calls its callback.
        return new UpdateInter() {
            @Override
            public void writePackage(String path, Callback callback) {
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
    }

    /** Runs the main looper until {@code done} holds or {@code millis} pass; whether it holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return met;
    }
}
