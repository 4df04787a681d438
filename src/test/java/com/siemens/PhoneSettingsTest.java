package com.siemens;

import static org.junit.Assert.*;

import android.Manifest;
import androidx.webkit.WebSettingsCompat;
import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.host.Widgets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the phone's settings do to the app: the permission dialog, night mode, and the clock against door schedules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class PhoneSettingsTest {
    private static final String PERMISSIONS = "{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"checkAndRequestNecessaryPermissions\",\"options\":{}}";
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private String askPermissions(Boolean answer) throws Exception {
        String call = host.post(PERMISSIONS);
        host.settle(100);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT}, Widgets.answerPermissions(answer));
        String r = host.awaitReply(call, 5000);
        if (r == null) System.out.println("SCRIPTS " + RecordingShadowWebView.SCRIPTS);
        return r;
    }

    @Test
    public void grantedPermissionsAnswerTrue() throws Exception {
        host = AppHost.start();
        assertTrue(askPermissions(true).contains("\"result\":true"));
    }

    @Test
    public void deniedOrDismissedPermissionsAnswerFalse() throws Exception {
        host = AppHost.start();
        assertTrue(askPermissions(false).contains("\"result\":false"));
        assertTrue(askPermissions(null).contains("\"result\":false"));
    }

    @Test
    public void webViewDarknessFollowsNightMode() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        host = AppHost.start();
        System.out.println("UIMODE " + RuntimeEnvironment.getApplication().getResources().getConfiguration().uiMode + " " + androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.FORCE_DARK) + " " + host.controller.get().getBridge().getWebView().getSettings().getClass());
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, host.controller.get().getBridge().getWebView().getSettings().getForceDark());
        Widgets.nightMode(host, false);
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, host.controller.get().getBridge().getWebView().getSettings().getForceDark());
        Widgets.nightMode(host, true);
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, host.controller.get().getBridge().getWebView().getSettings().getForceDark());
    }

    @Test
    public void doorWhoseScheduleEndedIsNotAccessible() throws Exception {
        String always = "\"startTime\":\"00:00:00\",\"endTime\":\"23:59:59\",\"daysOfWeek\":[0,1,2,3,4,5,6],"
                + "\"validFromUtc\":\"2020-01-01T00:00:00.000+0000\",\"endTimeOnNextDay\":false,\"validToUtc\":";
        host = AppHost.startWithBackend("{\"tenants\":[{\"tenantId\":\"t\",\"tenantName\":\"Offices\"}],\"doors\":["
                + "{\"lockId\":\"ended\",\"doorName\":\"Old lab\",\"tenantId\":\"t\",\"lockVendor\":1,\"schedules\":[{" + always + "\"2021-01-01T00:00:00.000+0000\"}]},"
                + "{\"lockId\":\"open\",\"doorName\":\"Lobby\",\"tenantId\":\"t\",\"lockVendor\":1,\"schedules\":[{" + always + "\"2099-01-01T00:00:00.000+0000\"}]}],"
                + "\"users\":[{\"username\":\"alice@example.com\",\"doors\":[\"ended\",\"open\"],\"identities\":[{\"identityId\":1,\"tenantId\":\"t\","
                + "\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false}],\"keys\":{}}],\"appVersions\":[],"
                + "\"oauth\":{\"accessTokenLifetimeSeconds\":3600,\"clients\":[],\"accessTokens\":[{\"token\":\"alice-token\","
                + "\"username\":\"alice@example.com\",\"expiresAt\":\"2030-01-01T00:00:00Z\"}],\"refreshTokens\":[]}}");
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\",\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        JSONObject synced = host.sam("synchronizeData", "{}");
        System.out.println("SYNCED " + synced);
        JSONArray doors = synced.getJSONObject("data").getJSONObject("result").getJSONArray("doors");
        JSONObject accessible = new JSONObject();
        for (int i = 0; i < doors.length(); i++) accessible.put(doors.getJSONObject(i).getString("lockId"), doors.getJSONObject(i).optBoolean("accessible", true));
        assertEquals("{\"ended\":false,\"open\":true}", accessible.toString());
    }
}
