/*
 * Test helpers that play the host app around the SDK under Robolectric. bind prepares SSL trust
 * and the MqttService binding, and option and start init the SDK against SERVER. login and post
 * drive the server through the SDK, and mqttClient opens an extra broker connection. Each blocking
 * helper waits with await, which pumps the main looper; the SDK posts its callbacks there, and
 * they run only when the looper is idled.
 */
package com.sytenix.oslib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sytenix.oslib.config.TOSInitOption;
import com.sytenix.oslib.listener.GetTokenListener;
import com.sytenix.oslib.listener.OnlineConnectStatusListener;
import com.sytenix.oslib.listener.OnlineConnectResultCallback;
import com.sytenix.oslib.model.bean.TokenInfo;
import com.sytenix.timclientlib.utils.TNetWorkUtil;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part under Robolectric: it trusts the stand-in server's certificate, binds
 * MqttService as an app does, inits the SDK against the server and pumps the main looper.
 */
public class Host {
    /**
     * Host and port come from the stub.host and stub.port system properties, defaulting to
     * localhost and 8090; the HTTP API is plain http, while MQTT goes over SSL.
     */
    public static final String SERVER = "http://" + System.getProperty("stub.host", "localhost") + ":" + System.getProperty("stub.port", "8090");

    /**
     * Binds and then inits, for tests that need no step in between.
     */
    public static Application start() {
        Application application = bind();
        OnlineServiceClient.init(application, option());
        return application;
    }

    /**
     * The app's part before init: it trusts the server's certificate and binds MqttService.
     */
    public static Application bind() {
        // Set before the first SSL connection, since the default SSL context reads these
        // properties once, when it is first built; they point at a PKCS12 store in the stub.dir
        // directory.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("stub.dir", "stubs/target/stub") + "/stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services by itself: this creates the service and registers its
        // binder, so a bindService for that component receives it.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MqttService.class), service.onBind(new Intent()));
        return application;
    }

    /**
     * A connect-status listener that hands each status on as a word.
     */
    public static OnlineConnectStatusListener statusListener(final Consumer<String> heard) {
        // Each callback forwards a fixed word, e.g. onReConnecting gives "reconnecting".
        return new OnlineConnectStatusListener() {
            @Override
            public void onConnecting() {
                heard.accept("connecting");
            }

            @Override
            public void onConnected() {
                heard.accept("connected");
            }

            @Override
            public void onReconnected() {
                heard.accept("reconnected");
            }

            @Override
            public void onDisconnected() {
                heard.accept("disconnected");
            }

            @Override
            public void onReConnecting() {
                heard.accept("reconnecting");
            }
        };
    }

    /**
     * Fixed test credentials and enterprise 1, with both the online and API URLs set to SERVER and
     * debug on.
     */
    public static TOSInitOption option() {
        TOSInitOption option = new TOSInitOption();
        option.setAccessId("access-id");
        option.setAccessSecret("access-secret");
        option.setEnterpriseId(1);
        option.setOnlineUrl(SERVER);
        option.setApiUrl(SERVER);
        option.setDebug(true);
        return option;
    }

    /**
     * getToken and connect, as a new visitor with the given mobile.
     */
    public static String login(String mobile) {
        // Set once, to "connected", the connect error text or the token exception.
        final AtomicReference<Object> result = new AtomicReference<>();
        // A fresh random visitor id, so each login is a new visitor.
        String visitorId = UUID.randomUUID().toString();
        OnlineServiceClient.getToken(visitorId, "Visitor", "http://localhost/head.png", mobile, null, new GetTokenListener() {
            @Override
            public void onSuccess(TokenInfo info) {
                OnlineServiceClient.connect(new OnlineConnectResultCallback() {
                    @Override
                    public void onSuccess() {
                        result.set("connected");
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        result.set(errorDesc);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        await("login", () -> result.get() != null);
        // Fails with the stored result as its message, e.g. the connect error text, when the
        // client is not connected.
        assertTrue(String.valueOf(result.get()), OnlineServiceClient.isConnected());
        return visitorId;
    }

    /**
     * A call to the server's HTTP API, as the SDK makes it.
     */
    public static JSONObject post(String path, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key and value: post("/p", "a", 1, "b", "c") sends {"a":1,"b":"c"}.
        // An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        final AtomicReference<Object> result = new AtomicReference<>();
        TNetWorkUtil.post(SERVER + path, params, new TNetWorkUtil.HttpCallback() {
            @Override
            public void onResponse(JSONObject data) {
                result.set(data);
            }

            @Override
            public void onFailure(Exception e) {
                result.set(e);
            }
        });
        await(path, () -> result.get() != null);
        // A failed call stores the exception, so this cast throws ClassCastException and ends the
        // test.
        return (JSONObject) result.get();
    }

    /**
     * Another MQTT client of a visitor's, beside the SDK: with the SDK's clientId it takes the
     * SDK's connection over.
     */
    public static MqttClient mqttClient(String visitorId, String clientId) throws Exception {
        // Gets a token for the visitor, then the MQTT connection details from /im/connect using
        // that token's credentials.
        JSONObject token = post(Api.TOKEN, "visitorId", visitorId);
        JSONObject mqtt = post("/im/connect", "accessToken", token.getString("accessToken"), "appId", token.getString("appId"), "userId", token.getString("userId"));
        // Port 8883 over SSL, with in-memory persistence; the server's clientId is used unless one
        // is given.
        MqttClient client = new MqttClient("ssl://" + mqtt.getString("clientEndPoint") + ":8883", clientId != null ? clientId : mqtt.getString("clientId"), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(mqtt.getString("username"));
        options.setPassword(mqtt.getString("password").toCharArray());
        // MqttClient.connect blocks until it is connected, or throws MqttException.
        client.connect(options);
        return client;
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked first, so a condition that already holds returns without
        // pumping.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the callbacks posted to the main looper, which is where the results get
            // recorded.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the HTTP executor and the MQTT threads make progress
                // between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption ends the wait with an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }
}
