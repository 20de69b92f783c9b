/*
 * Keeps one static MQTT client for the push channel and reports each state change as a CONNECTING,
 * CONNECT or DISCONNECT action through ConnectionManager. initMqtt only sets the broker address;
 * connect makes the client once the device is registered and no other client is pending or live,
 * and subscribes to the device topic when the broker accepts it. setDelayMqttPolicy defers connect
 * to a daily time window with a daemon timer, and disConnect ends the session and hands its
 * outcome to the logout callback. The client, the timer and the connecting flag are shared: the
 * static synchronized methods guard them with the class lock, and MQTT callbacks that run outside
 * that lock only clear the flag.
 */
package com.selmero.iot_libs;

import android.content.Intent;
import android.text.TextUtils;

import com.selmero.iot_libs.data.local.OtaEntity;
import com.selmero.iot_libs.data.remote.PushMessageInfo;
import com.selmero.iot_libs.engine.DataManager;
import com.selmero.iot_libs.engine.connection.ConnectionManager;
import com.selmero.iot_libs.engine.report.NotifyResponseRequest;
import com.selmero.iot_libs.engine.request.RequestExecutor;
import com.selmero.iot_libs.engine.security.FotaException;
import com.selmero.iot_libs.engine.thread.Dispatcher;
import com.selmero.iot_libs.engine.thread.DownloadTaskBuilder;
import com.selmero.iot_libs.engine.thread.NamedRunnable;
import com.selmero.iot_libs.interact.callback.ILogoutCallback;
import com.selmero.iot_libs.interact.callback.OtaListener;
import com.selmero.iot_libs.interact.response.CommonResponse;
import com.selmero.iot_libs.service.ClientTrigger;
import com.selmero.iot_libs.utils.SPFTool;
import com.selmero.log.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The push channel: an MQTT connection to the broker (system property "ota.mqtt.url", the broker on
 * this machine when unset), subscribed to the device's topic "product/{productId}/{deviceId}/notify".
 * A push is a JSON object {"msgId": "...", "msgType": n}: it is acknowledged to the server with
 * NotifyResponseRequest and starts a check through ClientTrigger.
 */
public final class MqttAgentPolicy {

    private static final String TAG = "MqttAgentPolicy";
    public static final String KEY_MQTT_URL = "ota.mqtt.url";
    private static final String DEFAULT_MQTT_URL = "tcp://127.0.0.1:1883";
    /**
     * How long disConnect waits, in milliseconds, for the broker to confirm the disconnect before
     * it reports a logout timeout.
     */
    private static final long LOGOUT_TIMEOUT = 5000L;

    /**
     * Starts at the default, so connect still has a broker when initMqtt was never called.
     */
    private static String brokerUrl = DEFAULT_MQTT_URL;
    /**
     * Replaced by each connect call that passes its checks, and set to null by disConnect;
     * isConnected reads it.
     */
    private static MqttAsyncClient client;
    private static Timer delayTimer;
    /**
     * Set under the class lock in connect but cleared in the MQTT client's callbacks, which run
     * without that lock, so it is volatile to make the clear visible to the next connect.
     */
    private static volatile boolean connecting;

    private MqttAgentPolicy() {
    }

    /**
     * Reads the broker address; the connection itself waits for connect().
     */
    public static void initMqtt() {
        brokerUrl = System.getProperty(KEY_MQTT_URL, DEFAULT_MQTT_URL);
        Logger.info(TAG, "initMqtt() broker: " + brokerUrl);
    }

    public static synchronized void connect() {
        // Without a main entity there is no device id for the client id or the topic, so the call
        // only logs and returns.
        OtaEntity entity;
        try {
            entity = DataManager.getInstance().getMainEntity();
        } catch (FotaException e) {
            Logger.error(TAG, "connect() no main entity", e);
            return;
        }
        if (!entity.getRegisterInfo().isValid()) {
            Logger.warn(TAG, "connect() device not registered");
            return;
        }
        if (connecting || isConnected()) {
            return; // one client at a time: the broker would drop one of two with the same id
        }
        // For example, productId "p1" and deviceId "d9" give the topic "product/p1/d9/notify".
        final String topic = String.format("product/%s/%s/notify",
                entity.getProductInfo().productId, entity.getRegisterInfo().deviceId);
        ConnectionManager.getInstance().notifyListener(
                OtaListener.getInstance().setAction(OtaListener.Action.CONNECTING));
        try {
            // The device id is also the MQTT client id; MemoryPersistence keeps in-flight message
            // state in memory only.
            client = new MqttAsyncClient(brokerUrl, entity.getRegisterInfo().deviceId, new MemoryPersistence());
            client.setCallback(new PushCallback());
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscription between connections, so the
            // topic is subscribed again after every successful connect.
            options.setCleanSession(true);
            // The callbacks use this local copy so they work on the client they were made for,
            // even after the static field is replaced.
            final MqttAsyncClient c = client;
            // connect is asynchronous and returns at once, so the flag covers the time until
            // onSuccess or onFailure runs and blocks a second client in the meantime.
            connecting = true;
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    connecting = false;
                    try {
                        // Subscribes at QoS 1 and waits on the callback thread, so CONNECT is
                        // reported only once pushes can actually arrive.
                        c.subscribe(topic, 1).waitForCompletion();
                        Logger.info(TAG, "connect() subscribed " + topic);
                        ConnectionManager.getInstance().notifyListener(
                                OtaListener.getInstance().setAction(OtaListener.Action.CONNECT));
                    } catch (MqttException e) {
                        // A failed subscribe is handled like a failed connect: the flag is cleared
                        // and DISCONNECT is reported.
                        onFailure(token, e);
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    connecting = false;
                    Logger.error(TAG, "connect() failed: " + brokerUrl, e);
                    ConnectionManager.getInstance().notifyListener(
                            OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
                }
            });
        } catch (MqttException e) {
            // Client creation or the connect call can throw before any callback runs, so the flag
            // is cleared here too; otherwise every later connect would return early.
            connecting = false;
            Logger.error(TAG, "connect() failed: " + brokerUrl, e);
            ConnectionManager.getInstance().notifyListener(
                    OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
        }
    }

    /**
     * Does nothing without a client; otherwise the outcome goes to the callback of a new logout
     * builder from DownloadTaskBuilder.
     */
    public static synchronized void disConnect() {
        if (client == null) {
            return;
        }
        ILogoutCallback callback = DownloadTaskBuilder.getInstance().newLogoutBuilder().getCallback();
        try {
            // waitForCompletion gives up after LOGOUT_TIMEOUT and throws an MqttException with
            // REASON_CODE_CLIENT_TIMEOUT, which becomes onLogoutTimeout; any other reason code
            // goes to onLogoutFail.
            client.disconnect().waitForCompletion(LOGOUT_TIMEOUT);
            callback.onLogoutSuccess();
        } catch (MqttException e) {
            if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
                callback.onLogoutTimeout();
            } else {
                callback.onLogoutFail(e.getReasonCode());
            }
        }
        // The client is closed and dropped whatever the disconnect outcome, so isConnected turns
        // false and a later connect can make a new client.
        try {
            client.close();
        } catch (MqttException e) {
            Logger.error(TAG, "disConnect() close", e);
        }
        client = null;
    }

    public static synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Whether a delayed connection set by setDelayMqttPolicy is waiting for its time.
     */
    public static synchronized boolean isMqttTime() {
        // True from a successful schedule until the timer fires or a new policy replaces it.
        return delayTimer != null;
    }

    /**
     * The policy is a daily window "HH:mm-HH:mm": it is kept as "sp_mqtt_policy" and the connection
     * is made at the window's next start (at once inside the window).
     */
    public static synchronized void setDelayMqttPolicy(String policy) {
        // The policy is stored before it is parsed, so an unparsable policy is still saved; the
        // earlier timer is cancelled so that only the latest policy can trigger a connect.
        SPFTool.putString("sp_mqtt_policy", policy);
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        long delay = millisToWindow(policy);
        // An empty or malformed policy schedules nothing and leaves delayTimer null.
        if (delay < 0) {
            return;
        }
        // A daemon timer does not keep the process alive; each policy gets its own Timer so
        // cancelling one never touches another.
        final Timer timer = new Timer("mqtt delay", true);
        delayTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (MqttAgentPolicy.class) {
                    // A run that started before its timer was replaced belongs to a stale policy
                    // and does nothing; clearing the field makes isMqttTime false.
                    if (delayTimer != timer) {
                        return;
                    }
                    delayTimer = null;
                }
                // connect takes the class lock itself, so it is called after the synchronized
                // block has been left.
                if (DataManager.getInstance().mqttSwitchIsOpen() && !isConnected()) {
                    connect();
                }
            }
        }, delay);
        Logger.info(TAG, "setDelayMqttPolicy() " + policy + " connect in " + delay + " ms");
    }

    /**
     * Returns -1 for an empty or malformed policy, 0 when the current minute lies inside the
     * window, and otherwise the milliseconds until the window's next start.
     */
    private static long millisToWindow(String policy) {
        if (TextUtils.isEmpty(policy)) {
            return -1;
        }
        String[] times = policy.split("-");
        if (times.length != 2) {
            return -1;
        }
        int start = minutesOfDay(times[0]);
        int end = minutesOfDay(times[1]);
        if (start < 0 || end < 0) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // With start <= end the window lies within one day: 08:00-20:00 covers minutes 480 to
        // 1199. With start > end it wraps past midnight: 22:00-06:00 matches current >= 1320 or
        // current < 360. Equal start and end is never inside.
        boolean inWindow = start <= end ? current >= start && current < end : current >= start || current < end;
        if (inWindow) {
            return 0;
        }
        // Adding a full day keeps the modulo non-negative. At 21:30 (1290) with start 22:00
        // (1320): 30 minutes, so 1,800,000 ms, minus 15,000 ms when the clock shows 15 seconds. At
        // 23:00 (1380) with start 06:00 (360): (360 - 1380 + 1440) % 1440 = 420 minutes.
        int minutes = (start - current + 24 * 60) % (24 * 60);
        return minutes * 60000L - now.get(Calendar.SECOND) * 1000L;
    }

    /**
     * Returns minutes since midnight, or -1: "7" gives 420, "07:05" gives 425, "24:00" and "7:60"
     * give -1, and a non-number, the empty string included, throws NumberFormatException and gives
     * -1. Parts after the second one are ignored.
     */
    private static int minutesOfDay(String time) {
        String[] hm = time.trim().split(":");
        try {
            int h = Integer.parseInt(hm[0]);
            int m = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            return h >= 0 && h < 24 && m >= 0 && m < 60 ? h * 60 + m : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Set on each client that connect makes.
     */
    private static final class PushCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            // A lost connection is only reported; nothing here reconnects.
            Logger.warn(TAG, "connectionLost()", cause);
            ConnectionManager.getInstance().notifyListener(
                    OtaListener.getInstance().setAction(OtaListener.Action.DISCONNECT));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            final PushMessageInfo info = new PushMessageInfo();
            try {
                // The payload is read as UTF-8 JSON; a missing msgId becomes "" and a missing
                // msgType 0, and a payload that is not a JSON object is logged and dropped.
                JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                info.msgId = json.optString("msgId");
                info.msgType = json.optInt("msgType");
            } catch (JSONException e) {
                Logger.error(TAG, "messageArrived() not a push message: " + topic, e);
                return;
            }
            Logger.info(TAG, "messageArrived() " + info);
            // The acknowledgement and the check run on the Dispatcher, off the MQTT callback
            // thread, using the context held in OtaAgentPolicy.sCx; the acknowledgement is
            // executed before ClientTrigger is started.
            Dispatcher.getDispatcher().enqueue(new NamedRunnable("push message %s", info.msgId) {
                @Override
                protected void execute() {
                    RequestExecutor.execute(new NotifyResponseRequest(OtaAgentPolicy.sCx, new CommonResponse())
                            .setMsgId(info.msgId));
                    OtaAgentPolicy.sCx.startService(new Intent(OtaAgentPolicy.sCx, ClientTrigger.class));
                }
            });
        }

        /**
         * Nothing is published here, so there is no delivery to track.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
