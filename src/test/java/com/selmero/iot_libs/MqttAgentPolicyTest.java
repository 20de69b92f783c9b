/*
 * Tests the push channel of an SDK committed with keepConnect, using a mosquitto broker started
 * per test on a local port. A system property points the SDK at the broker. Each check reads the
 * product setting from the server, connecting push when it is on and disconnecting when it is off.
 * A message published to the device topic is acknowledged to the server and starts ClientTrigger.
 * One test covers a broker that is not running. Another covers delay windows, counting the threads
 * named "mqtt delay".
 */
package com.selmero.iot_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.selmero.fota.engine.UpdatePackageWriter;
import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.VersionInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.connection.ConnectionManager;
import com.selmero.iot_libs.interact.callback.ICheckVersionCallback;
import com.selmero.iot_libs.service.ClientTrigger;
import com.selmero.iot_libs.utils.SPFTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.device.AppRunner;
import stubs.device.DeviceStandIn;
import stubs.server.UpdateServer;

/**
 * The push channel of an SDK committed with keepConnect, against the broker (Debian's mosquitto)
 * and the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttAgentPolicyTest {

    /**
     * The product id that both the server setting and the notify topic use.
     */
    private static final String PRODUCT = "1600000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static UpdateServer server;
    private Process broker;

    @BeforeClass
    public static void startServer() throws Exception {
        File folder = Files.createTempDirectory("mqtt-server").toFile();
        SdkTestSupport.copySample(folder);
        server = SdkTestSupport.startServer(folder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopBroker() throws Exception {
        // Disconnects before killing the broker, and only if connected.
        if (MqttAgentPolicy.isConnected()) {
            MqttAgentPolicy.disConnect();
        }
        if (broker != null) {
            broker.destroy();
            // Waits for the broker to exit so the next test can start its own.
            broker.waitFor();
        }
    }

    @Test
    public void pushOnConnectsAcknowledgesAndStartsCheckPushOffDisconnects() throws Exception {
        int port = startBroker();
        // The SDK reads the broker URL from this system property.
        System.setProperty(MqttAgentPolicy.KEY_MQTT_URL, "tcp://127.0.0.1:" + port);
        commitSdkPushOff();

        // the check reads the product setting: push on
        server.setProductSetting(PRODUCT, 0, 1);
        check();
        // The connection is made in the background after the check, so its status is awaited.
        await(() -> ConnectionManager.getInstance().getStatus() == ConnectionManager.ConnectionStatus.CONNECTED);
        assertTrue(MqttAgentPolicy.isConnected());

        OtaEntity entity = DataManager.getInstance().getMainEntity();
        // The topic is product/<product>/<deviceId>/notify, with the device id the SDK got when it
        // registered.
        String topic = "product/" + PRODUCT + "/" + entity.getRegisterInfo().deviceId + "/notify";
        // Publishes at QoS 1 with msgId "msg-42" and msgType 1, the id the acknowledgement must
        // echo.
        Process pub = new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", String.valueOf(port),
                "-q", "1", "-t", topic, "-m", "{\"msgId\":\"msg-42\",\"msgType\":1}").inheritIO().start();
        // Exit code 0 means the broker took the message.
        assertEquals(0, pub.waitFor());

        // The server records each acknowledgement under notify/response.
        await(() -> !server.reports("notify/response").isEmpty());
        List<JSONObject> acks = server.reports("notify/response");
        assertEquals("msg-42", acks.get(0).getString("msgId"));
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes one intent per call, so the loop walks the started
        // services until it reaches ClientTrigger.
        await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && ClientTrigger.class.getName().equals(started.getComponent().getClassName());
        });

        // push turned off in the product setting: the next check disconnects
        server.setProductSetting(PRODUCT, 0, 0);
        check();
        // Once check() returns, the disconnect has already happened, so no wait is needed.
        assertFalse(MqttAgentPolicy.isConnected());
        assertEquals(ConnectionManager.ConnectionStatus.DISCONNECTED, ConnectionManager.getInstance().getStatus());
    }

    @Test
    public void unreachableBrokerLeavesPushDisconnected() throws Exception {
        // No broker is started on this port, so the connect attempt cannot succeed.
        int port = AppRunner.closedPort();
        System.setProperty(MqttAgentPolicy.KEY_MQTT_URL, "tcp://127.0.0.1:" + port);
        commitSdkPushOff();

        server.setProductSetting(PRODUCT, 0, 1);
        check();
        // The status settles to DISCONNECTED after the failed connect.
        await(() -> ConnectionManager.getInstance().getStatus() == ConnectionManager.ConnectionStatus.DISCONNECTED);
        assertFalse(MqttAgentPolicy.isConnected());
    }

    @Test
    public void aNewWindowReplacesTheWaitingConnect() throws Exception {
        SPFTool.init(RuntimeEnvironment.getApplication());
        // Two windows, 2 and 3 hours ahead; the second replaces the first's waiting connect,
        // leaving one delay thread.
        MqttAgentPolicy.setDelayMqttPolicy(windowInHours(2));
        MqttAgentPolicy.setDelayMqttPolicy(windowInHours(3));
        await(() -> delayTimers() == 1);
        // a refused window still ends the waiting connect
        MqttAgentPolicy.setDelayMqttPolicy("no window");
        assertFalse(MqttAgentPolicy.isMqttTime());
        await(() -> delayTimers() == 0);
    }

    /**
     * Formats "HH:MM-HH:59" from now plus the hours; at 10:15 with 2 hours this gives
     * "12:15-12:59".
     */
    private static String windowInHours(int hours) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, hours);
        return String.format(Locale.ROOT, "%tH:%<tM-%<tH:59", start);
    }

    private static long delayTimers() {
        // Counts the live threads by name, since the waiting connect runs on a thread named "mqtt
        // delay".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("mqtt delay")).count();
    }

    /** Commits the SDK and checks once with push off (the device registers). */
    private void commitSdkPushOff() throws Exception {
        // a connected Wi-Fi network (Robolectric's default network has no type name)
        DeviceStandIn.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        // keepConnect enables the push channel; canceling the default client trigger keeps boot
        // checks out of the test.
        OtaAgentPolicy.init(RuntimeEnvironment.getApplication())
                .setMid("mqtt-test-device")
                .setKeepConnect(true)
                .setCancelDefaultClientTrigger()
                .setMainProjectConfig(SdkTestSupport.demoConfig("demo_oem", null, null,
                        new File(tmp.getRoot(), "ota/update.zip"), new UpdatePackageWriter()))
                .commit();
        // Push is off for the first check, so the device registers without connecting.
        server.setProductSetting(PRODUCT, 0, 0);
        check();
    }

    private static void check() throws Exception {
        // Set by both callbacks, so check() returns whether the check succeeds or fails.
        AtomicBoolean done = new AtomicBoolean();
        OtaAgentPolicy.checkVersion().enqueue(new ICheckVersionCallback() {
            @Override
            public void onCheckSuccess(List<VersionInfo> list) {
                done.set(true);
            }

            @Override
            public void onCheckFail(int errorCode) {
                done.set(true);
            }
        });
        await(done::get);
    }

    private int startBroker() throws Exception {
        int port = AppRunner.closedPort();
        File conf = tmp.newFile("mosquitto.conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        broker = new ProcessBuilder("mosquitto", "-c", conf.getAbsolutePath()).inheritIO().start();
        final int p = port;
        // The broker is ready once a plain socket connects to the port.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", p)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return port;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test if the condition does not hold within 20 seconds.
        assertTrue(SdkTestSupport.waitFor(condition, 20000));
    }
}
