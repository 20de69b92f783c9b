package stubs.device;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IRecoverySystem;
import android.os.IUpdateEngine;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.storage.IStorageManager;
import android.util.Base64;

import com.selmero.iot_libs.engine.report.LogManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device under Robolectric: what the OTA client needs of the embedded device that Robolectric
 * does not give. install() (inside the Robolectric sandbox, before the code first uses them)
 * registers the stand-in system services update_engine, recovery and mount, empties the system
 * properties file the `getprop` stand-in script (stubs/device/bin) reads, gives the storage 16 GB
 * free (StatFs), connects it to Wi-Fi and puts the battery at 100 %. RecoverySystem's files
 * (/cache/recovery on a device) go to recoveryDir(). The reboot that RecoverySystem and the app ask
 * for is recorded (rebootReasons()) and does not return (StandInPowerManager).
 */
public final class DeviceStandIn {

    private static StandInRecoverySystem recovery;
    private static final Map<String, String> props = new LinkedHashMap<>();

    private DeviceStandIn() {
    }

    public static void install() {
        StandInUpdateEngine updateEngine = new StandInUpdateEngine();
        File recoveryDir = recoveryDir();
        recoveryDir.mkdirs();
        for (File f : recoveryDir.listFiles()) {
            f.delete();
        }
        recovery = new StandInRecoverySystem(recoveryDir);
        ReflectionHelpers.setStaticField(RecoverySystem.class, "RECOVERY_DIR", recoveryDir);
        ReflectionHelpers.setStaticField(RecoverySystem.class, "LOG_FILE", new File(recoveryDir, "log"));
        ReflectionHelpers.setStaticField(RecoverySystem.class, "BLOCK_MAP_FILE", new File(recoveryDir, "block.map"));
        ReflectionHelpers.setStaticField(RecoverySystem.class, "UNCRYPT_PACKAGE_FILE", new File(recoveryDir, "uncrypt_file"));
        ReflectionHelpers.setStaticField(RecoverySystem.class, "UNCRYPT_STATUS_FILE", new File(recoveryDir, "uncrypt_status"));
        LogManager.recoveryLogPath = new File(recoveryDir, "last_log").getPath();
        // a thread that asked for the reboot ends there, quietly
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof StandInPowerManager.Rebooted)) {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                e.printStackTrace();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        File internal = new File(app.getFilesDir().getParentFile(), "sdcard");
        internal.mkdirs();
        usbRoot().mkdirs();
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, updateEngine);
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, recovery);
        ShadowServiceManager.addBinderService("mount", IStorageManager.class,
                new StandInStorageManager(internal, usbRoot()));
        // Robolectric's StatFs reports no space unless told
        setFreeSpace(16_000_000_000L);
        props.clear();
        writeProps();
        setBattery(100);
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    /**
     * The connected network, e.g. (ConnectivityManager.TYPE_WIFI, "WIFI") or (TYPE_MOBILE,
     * "MOBILE"); a null name means no network.
     */
    public static void setNetwork(int type, String name) {
        NetworkInfo info = null;
        if (name != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Sets a system property for SystemProperties (through Robolectric) and for `getprop`.
     */
    public static void setProp(String key, String value) {
        ShadowSystemProperties.override(key, value);
        props.put(key, value);
        writeProps();
    }

    /**
     * The A/B switch: true for a device updated by update_engine, false for one updated in
     * recovery.
     */
    public static void setAbUpdate(boolean ab) {
        setProp("ro.build.ab_update", String.valueOf(ab));
    }

    /**
     * Battery level in percent, as the sticky ACTION_BATTERY_CHANGED and BatteryManager report it.
     */
    public static void setBattery(int percent) {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Always discharging, at a scale of 100, whatever the level; a device reports its real
        // charge status.
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /**
     * Free storage in bytes, as StatFs reports it for every path.
     */
    public static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(new File("/"), Math.max(blocks, 4_000_000), blocks, blocks);
    }

    public static StandInRecoverySystem recovery() {
        return recovery;
    }

    /**
     * The device's /cache/recovery: RecoverySystem's files, the recovery command (BCB) and
     * recovery's last_log.
     */
    public static File recoveryDir() {
        return new File(System.getProperty("user.dir"), "target/device-standin/cache/recovery");
    }

    /**
     * What recovery does between a "recovery-update" reboot and the next boot: it takes the command kept
     * in the BCB, leaves its log in last_log (where LogManager reads it) and clears the command.
     * The version that boots is the device's own (ro.fota.version).
     */
    public static void runRecovery() throws IOException {
        String command = recovery.getBcb();
        if (command == null) {
            return;
        }
        StringBuilder log = new StringBuilder("Starting recovery (device stand-in)\n");
        for (String arg : command.split("\n")) {
            log.append("Command: ").append(arg).append('\n');
            if (arg.startsWith("--update_package=")) {
                String path = arg.substring("--update_package=".length());
                if (path.startsWith("@")) {
                    // a package on /data: uncrypt named it
                    path = new String(Files.readAllBytes(new File(recoveryDir(), "uncrypt_file").toPath()),
                            StandardCharsets.UTF_8).trim();
                }
                File pkg = new File(path);
                // Only log lines are written; recovery on a device checks and installs the
                // package, while here nothing is installed.
                log.append(pkg.isFile() ? "Installing update " + path + " (" + pkg.length() + " bytes)\n"
                        : "E:update package not found: " + path + "\n");
            }
        }
        Files.write(new File(recoveryDir(), "last_log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        recovery.clearBcb();
    }

    /**
     * The folder of the mounted SD card/USB disk volume.
     */
    public static File usbRoot() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "usb");
    }

    /**
     * Reboots asked for so far, e.g. "recovery-update" from RecoverySystem.installPackage; each
     * ended its caller with StandInPowerManager.Rebooted.
     */
    public static List<String> rebootReasons() {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        return shadowOf(pm).getRebootReasons();
    }

    /**
     * Does what the system does with startService: creates each service started so far (Robolectric
     * only records the intents) and hands it its intent; intents for the services left out are
     * dropped. Returns how many ran.
     */
    public static int runStartedServices(Class<?>... leftOut) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getComponent().getClassName().endsWith(".OtaService")) {
                continue; // Robolectric lists bindService intents among the started ones; OtaService is only started with an action
            }
            Class<? extends Service> service;
            try {
                service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (Arrays.asList(leftOut).contains(service)) {
                continue;
            }
            // Each service is only created and started, never destroyed, and start ids count
            // across all services; a device destroys a stopped service and numbers starts per
            // service.
            Robolectric.buildService(service, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    /**
     * Writes an A/B update package as the device's build makes them: payload.bin (the "CrAU" magic,
     * then the given body) stored uncompressed, and payload_properties.txt with its FILE_HASH
     * (SHA-256, base64), FILE_SIZE, METADATA_HASH and METADATA_SIZE.
     */
    public static File writeAbPackage(File zip, byte[] body) throws IOException {
        byte[] payload = new byte[4 + body.length];
        System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        System.arraycopy(body, 0, payload, 4, body.length);
        // At most the first 24 bytes count as metadata here; a real payload's METADATA_SIZE covers
        // its header and manifest.
        int metadataSize = Math.min(payload.length, 24);
        String properties = "FILE_HASH=" + sha256(payload, payload.length) + "\n"
                + "FILE_SIZE=" + payload.length + "\n"
                + "METADATA_HASH=" + sha256(payload, metadataSize) + "\n"
                + "METADATA_SIZE=" + metadataSize + "\n";
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry meta = new ZipEntry("META-INF/com/android/metadata");
            out.putNextEntry(meta);
            out.write(("ota-type=AB\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            ZipEntry entry = new ZipEntry("payload.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(payload);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("payload_properties.txt"));
            out.write(properties.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    private static String sha256(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeProps() {
        File file = new File(System.getProperty("user.dir"), "target/device-standin/build.prop");
        file.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : props.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
