package com.sytenix.oslib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sytenix.oslib.config.TOSInitOption;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part under Robolectric: it trusts the stand-in server's certificate, binds
 * MqttService as an app does, inits the SDK against the server and pumps the main looper.
 */
public class Host {
    public static final String SERVER = "http://" + System.getProperty("stub.host", "localhost") + ":" + System.getProperty("stub.port", "8090");

    public static Application start() {
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("stub.dir", "stubs/target/stub") + "/stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Application application = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MqttService.class), service.onBind(new Intent()));
        TOSInitOption option = new TOSInitOption();
        option.setAccessId("access-id");
        option.setAccessSecret("access-secret");
        option.setEnterpriseId(1);
        option.setOnlineUrl(SERVER);
        option.setApiUrl(SERVER);
        option.setDebug(true);
        OnlineServiceClient.init(application, option);
        return application;
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
