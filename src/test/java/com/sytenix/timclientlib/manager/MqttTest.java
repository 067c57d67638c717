/*
 * Tests TIMMqttManager's heartbeat, and its reconnect after another client with the same clientId
 * takes over the broker connection, moving time forward with Robolectric's main looper. Each test
 * logs in through Host. tearDown disconnects and waits only while still connected, so tests that
 * already end disconnected skip that.
 */
package com.sytenix.timclientlib.manager;

import android.content.Context;
import android.os.Looper;

import com.sytenix.oslib.Host;
import com.sytenix.oslib.OnlineServiceClient;
import com.sytenix.timclientlib.utils.TGetDeviceId;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TIMMqttManager's own loops: the heartbeat and the reconnect after the broker drops the client.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * A CopyOnWriteArrayList, because MQTT callbacks add to it from other threads while the test
     * reads it.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    final Context context = Host.start();

    @After
    public void tearDown() {
        if (OnlineServiceClient.isConnected()) {
            OnlineServiceClient.disConnect(false, null);
            Host.await("disconnected", () -> TIMMqttManager.getInstance().isNeedToReconnect());
        }
    }

    @Test
    public void heartbeatGoesOutEveryMinute() throws Exception {
        String visitorId = Host.login(null);
        MqttClient watcher = Host.mqttClient(visitorId, "watcher");
        watcher.subscribe("server/visitor-" + visitorId, (topic, message) -> heard.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        // Advancing the main looper by 60 seconds lets the scheduled heartbeat run; the watcher
        // receives it on the visitor's server topic.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.await("heartbeat", () -> !heard.isEmpty());
        // Expected payload: [PING], the app id, the user id ("visitor-" plus the visitor id) and
        // the device id, joined by "|".
        assertEquals("[[PING]|stub-app|visitor-" + visitorId + "|" + TGetDeviceId.getDeviceId(context) + "]", heard.toString());
        watcher.disconnect();
    }

    @Test
    public void droppedConnectionIsMadeAgainAndLogged() throws Exception {
        MqttClient intruder = takeOverTheConnection();
        intruder.disconnect();
        // One second of looper time after the drop is enough for the reconnect to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.await("reconnected", OnlineServiceClient::isConnected);
        // All four statuses in this order; reconnecting comes between the drop and the new
        // connect.
        assertEquals("[disconnected, reconnecting, connecting, connected]", heard.toString());
        try (java.io.InputStream in = new URL(Host.SERVER + "/im/log").openStream()) {
            // The reconnect must also post a log entry containing this text, which is read back
            // from /im/log.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务重接"));
        }
    }

    @Test
    public void disconnectWhileTheConnectionIsLostStopsTheReconnect() throws Exception {
        MqttClient intruder = takeOverTheConnection();
        // Disconnecting while the connection is lost must cancel the pending reconnect: two
        // seconds of looper time bring no new status, and isNeedToReconnect stays false.
        TIMMqttManager.getInstance().disconnectMqtt();
        intruder.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[disconnected]", heard.toString());
        assertFalse(TIMMqttManager.getInstance().isNeedToReconnect());
    }

    /**
     * Logs in, then lets another client with the SDK's clientId take the connection over.
     */
    MqttClient takeOverTheConnection() throws Exception {
        String visitorId = Host.login(null);
        // Added after login, so heard starts with the drop rather than the login statuses.
        OnlineServiceClient.addOnlineConntectStatusListener(Host.statusListener(heard::add));
        // Under MQTT, a second client with the same clientId makes the broker drop the first, so
        // the SDK's connection is lost and heard records "disconnected".
        MqttClient intruder = Host.mqttClient(visitorId, TIMMqttManager.getInstance().mqttAndroidClient.getClientId());
        Host.await("dropped", () -> heard.contains("disconnected"));
        return intruder;
    }
}
