/*
 * Exercises the SDK behind SAMCapacitor without a logged-in user: configureSDK and the events it
 * fires, the web layer's key-value store across logout and restart, the status returned by
 * requestCurrentState, and the device queries. Each test gets a host backed by the example data,
 * and the host is stopped afterwards.
 */
package com.siemens;

import static org.junit.Assert.*;

import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK behind SAMCapacitor: boot, the web app's key-value storage, state events, device queries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class SdkStateTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        // Every test starts on the same example data.
        host = AppHost.startWithBackend("stubs/server/example-data.json");
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void configureSdkResolvesAndReportsAppStatus() throws Exception {
        assertTrue(host.sam("configureSDK", "{}").getBoolean("success"));
        // Configuring should fire both the app status event and the store state event within 5 s
        // each.
        assertNotNull(host.awaitEvent("SAMNativeAppStatusInfoChanged", 5000));
        assertNotNull(host.awaitEvent("SAMNativeStoreStateChanged", 5000));
    }

    @Test
    public void itemsSurvivingLogoutStayAndTheOthersGo() throws Exception {
        host.sam("configureSDK", "{}");
        host.sam("setItem", "{\"key\":\"k1\",\"value\":\"v1\"}");
        // Only k2 is stored with survivesLogout true.
        host.sam("setItem", "{\"key\":\"k2\",\"value\":\"v2\",\"survivesLogout\":true}");
        assertEquals("v1", host.sam("getItem", "{\"key\":\"k1\"}").getJSONObject("data").getString("result"));
        assertEquals("v2", host.sam("getItem", "{\"key\":\"k2\"}").getJSONObject("data").getString("result"));

        assertTrue(host.sam("logout", "{}").getBoolean("success"));
        // After logout, the k1 item gives an error with the message KEY NOT FOUND, while k2 can
        // still be read.
        assertEquals("KEY NOT FOUND", host.sam("getItem", "{\"key\":\"k1\"}").getJSONObject("error").getString("message"));
        assertEquals("v2", host.sam("getItem", "{\"key\":\"k2\"}").getJSONObject("data").getString("result"));

        host.sam("removeItem", "{\"key\":\"k2\"}");
        assertFalse(host.sam("getItem", "{\"key\":\"k2\"}").getBoolean("success"));
        // Once removed, k2 fails to read, and a read without a key fails too.
        assertFalse(host.sam("getItem", "{}").getBoolean("success"));
    }

    @Test
    public void requestCurrentStateAnswersWithTheAppStatus() throws Exception {
        host.sam("configureSDK", "{}");
        host.sam("setDebugLogging", "{\"value\":true}");
        host.sam("logMessage", "{\"logMessage\":\"hello from the web layer\"}");
        // This call is made for its side effect: it clears the scripts seen so far, so the later
        // call returns only what requestCurrentState fired.
        host.newScripts();
        JSONObject reply = host.sam("requestCurrentState", "{}");
        // The result is a JSON string nested inside the reply, so it is parsed a second time.
        JSONObject status = new JSONObject(reply.getJSONObject("data").getString("result"));
        assertTrue(status.getBoolean("loggingEnabled"));
        assertTrue(status.getString("logMessage").contains("hello from the web layer"));
        assertTrue(String.join("\n", host.newScripts()).contains("SAMNativeStoreStateChanged"));
    }

    @Test
    public void deviceQueries() throws Exception {
        JSONObject info = host.sam("getDeviceInformation", "{}").getJSONObject("data").getJSONObject("result");
        // This is the same device id that the backend's access events carry in LockOperationsTest.
        assertEquals("3f2a9c41d07e5b68", info.getString("deviceId"));
        assertTrue(info.has("model") && info.has("osVersion"));
        assertEquals("1.17.1", info.getString("appVersion"));
        assertTrue(host.sam("isDeviceSecure", "{}").getJSONObject("data").getBoolean("result"));
        assertTrue(host.sam("isBluetoothEnabled", "{}").getJSONObject("data").getBoolean("result"));
    }

    @Test
    public void stateKeptByOneStartIsThereAfterARestart() throws Exception {
        host.sam("configureSDK", "{}");
        host.sam("setItem", "{\"key\":\"kept\",\"value\":\"across starts\"}");
        // restart() returns a new host. It is reassigned so that the @After method stops the
        // running instance.
        host = host.restart();
        // The SDK is configured again after the restart, before the stored item is read.
        host.sam("configureSDK", "{}");
        assertEquals("across starts", host.sam("getItem", "{\"key\":\"kept\"}").getJSONObject("data").getString("result"));
    }
}
