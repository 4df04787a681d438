/*
 * Tests the virtual-card files per tenant. The user has one identity in a tenant that leaves the
 * mode to the app (file 101) and one in a tenant that allows explicit requests only (file 202).
 * start() logs in, syncs and waits until both tenants appear in the telmerexActivatedNeonFiles map
 * of the status. Tests then change the accessibility mode, the foreground state or the lock
 * screen, or request a manual window. Each effect is read back through that map and through
 * Neon.bringReaderNear, which reports the files a simulated BLE reader gets.
 */
package com.siemens;

import static org.junit.Assert.*;

import com.siemens.host.AppHost;
import com.siemens.host.Neon;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Telmerex virtual cards: registration, NEON file accessibility, manual activation, a reader over BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingShadowWebView.class, Neon.BluetoothStack.class})
public class TelmerexTest {
    // File 101 belongs to a tenant that leaves the mode to the app, file 202 to one that caps it at explicit request.
    private static final String DATA = "{\"tenants\":[{\"tenantId\":\"t-app\",\"tenantName\":\"Offices on the ground floor\",\"appUsageMode\":\"UseAppSettings\"},"
            + "{\"tenantId\":\"t-explicit\",\"tenantName\":\"Labs\",\"appUsageMode\":\"OnExplicitRequest\"}],"
            + "\"doors\":[],\"users\":[{\"username\":\"alice@example.com\",\"doors\":[],\"identities\":["
            + "{\"identityId\":11,\"tenantId\":\"t-app\",\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false},"
            + "{\"identityId\":12,\"tenantId\":\"t-explicit\",\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false}],"
            + "\"keys\":{\"Telmerex\":{\"HasVFlag\":true,\"Keys\":[{\"TenantId\":\"t-app\",\"Key\":\"vc-1\",\"SubProjectId\":101},"
            + "{\"TenantId\":\"t-explicit\",\"Key\":\"vc-2\",\"SubProjectId\":202}]}}}],"
            + "\"appVersions\":[{\"appId\":\"sisuite-ma-android\",\"version\":\"1.17.1\",\"endOfLife\":\"%s\"}],"
            + "\"telmerex\":{\"techUser\":\"sam-mobile-tech\",\"techPassword\":\"sam-mobile-tech-pw\",\"mobileAppId\":\"4711\"},"
            + "\"oauth\":{\"accessTokenLifetimeSeconds\":3600,\"clients\":[{\"clientId\":\"sam-app\",\"clientSecret\":\"sam-app-secret\"}],"
            + "\"accessTokens\":[{\"token\":\"alice-token\",\"username\":\"alice@example.com\",\"expiresAt\":\"2030-01-01T00:00:00Z\"}],"
            + "\"refreshTokens\":[]}}";
    // Set by start() and stopped after each test if it was set.
    private AppHost host;

    /** Logs Alice in on a phone whose app runs with the default mode, syncs, and waits for her files. */
    private void start(String endOfLife) throws Exception {
        // String.format puts the given end-of-life value in place of the %s in the app version
        // entry.
        host = AppHost.startWithBackend(String.format(DATA, endOfLife));
        host.sam("configureSDK", "{}");
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\","
                + "\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        assertTrue(host.sam("synchronizeData", "{}").getBoolean("success"));
        // Both tenants must be in the map before continuing. The extra 1500 ms lets any later
        // changes settle.
        await(() -> files().length() == 2, 15000);
        host.settle(1500);
    }

    private void start() throws Exception {
        // The default end of life lies in the future. The test also waits until file 101 is
        // active.
        start("2030-12-31T00:00:00.000+0000");
        await(() -> files().getInt("t-app") == 1, 15000);
    }

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private JSONObject status() throws Exception {
        // The result is a JSON string inside the reply and has to be parsed again.
        return new JSONObject(host.sam("requestCurrentState", "{}").getJSONObject("data").getString("result"));
    }

    /** Per tenant: 1 active, 2 inactive until explicitly requested, 0 inactive. */
    private JSONObject files() throws Exception {
        // Before the map exists this returns an empty object. Its length is then 0, and getInt on
        // it throws.
        JSONObject files = status().optJSONObject("telmerexActivatedNeonFiles");
        return files == null ? new JSONObject() : files;
    }

    private void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is checked only after a failed condition. The failure message shows the
        // files at that moment.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out; files " + files(), System.currentTimeMillis() < end);
            host.settle(100);
        }
    }

    private JSONObject setMode(String mode) throws Exception {
        return host.sam("setTelmerexNeonFileAccessibilityMode", "{\"mode\":\"" + mode + "\"}");
    }

    private static List<Long> ids(List<TelmerexNeonFile> files) {
        List<Long> ids = new ArrayList<>();
        // The ids are compared with the SubProjectId values 101 and 202 from the data.
        for (TelmerexNeonFile file : files) ids.add(file.getLcProjectId());
        return ids;
    }

    @Test
    public void syncedTelmerexFlagRegistersAndTheDeployedFilesArrive() throws Exception {
        start();
        await(() -> "neonFileActivated".equals(status().optString("telmerexRegistrationState")), 15000);
        // Exactly one registration must complete, and it must be for the logged-in user.
        assertEquals(1, host.backend.getTelmerexRegistrationCompletions().size());
        assertEquals("alice@example.com", host.backend.getTelmerexRegistrationCompletions().get(0).getString("username"));
        JSONObject files = files();
        assertEquals(1, files.getInt("t-app"));
        // Under the default mode, the app tenant's file is active (1). The other tenant's file
        // waits for an explicit request (2).
        assertEquals(2, files.getInt("t-explicit"));
    }

    @Test
    public void whenAppIsActiveFilesAreActiveWhileResumedOnly() throws Exception {
        start();
        assertTrue(setMode("accessibleWhenAppIsActive").getBoolean("success"));
        assertEquals(1, files().getInt("t-app"));

        // The test both marks the app as not in the foreground and pauses the activity. The file
        // then goes inactive, and a reader gets nothing.
        AppHost.setForeground(false);
        host.controller.pause();
        assertEquals(0, files().getInt("t-app"));
        assertTrue(Neon.bringReaderNear(101).isEmpty());
    }

    @Test
    public void lockedPhoneKeepsFilesOnlyInModeEvenIfLocked() throws Exception {
        start();
        // The screen is locked first. The mode that requires unlock then gives 0, and the mode
        // that works even if locked gives 1.
        AppHost.lockScreen(true);
        setMode("accessibleInBackgroundButRequiresUnlock");
        assertEquals(0, files().getInt("t-app"));
        setMode("accessibleInBackgroundEvenIfLocked");
        assertEquals(1, files().getInt("t-app"));
    }

    @Test
    public void explicitRequestActivatesForTheWindowAndAnswersWhenItEnds() throws Exception {
        start();
        setMode("accessibleOnlyOnExplicitRequest");
        // In this mode the app tenant's file also waits for an explicit request.
        assertEquals(2, files().getInt("t-app"));

        long begin = System.currentTimeMillis();
        // activationTime is in seconds. The reply comes only when the 2.5 s window ends, so at
        // least 2500 ms must pass.
        String call = host.post("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"manuallyActivateAllAccessibleNeonFiles\",\"options\":{\"activationTime\":2.5}}");
        // During the window both files are active.
        await(() -> files().getInt("t-app") == 1 && files().getInt("t-explicit") == 1, 5000);
        assertTrue(host.awaitReply(call, 10000).contains("\"success\":true"));
        assertTrue(System.currentTimeMillis() - begin >= 2500);
        assertTrue(Neon.bringReaderNear(101, 202).isEmpty());
    }

    @Test
    public void unknownModeIsRefused() throws Exception {
        start();
        String reply = host.call("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"setTelmerexNeonFileAccessibilityMode\",\"options\":{\"mode\":\"sometimes\"}}", 5000);
        assertNotNull("no answer", reply);
        // The unknown mode is refused, and the file keeps its earlier state of 1.
        assertFalse(AppHost.payload(reply).getBoolean("success"));
        assertEquals(1, files().getInt("t-app"));
    }

    @Test
    public void readerReadsActiveFilesOverBleAndAReadEndsTheWindow() throws Exception {
        start();
        // Under the default mode only 101 is read, both by a normal reader and by one that stops
        // at the first read.
        assertEquals(Collections.singletonList(101L), ids(Neon.bringReaderNear(101, 202)));
        assertEquals(Collections.singletonList(101L), ids(Neon.bringReaderNearStoppingTheFirstRead(101, 202)));

        setMode("accessibleOnlyOnExplicitRequest");
        assertTrue(Neon.bringReaderNear(101).isEmpty());
        long begin = System.currentTimeMillis();
        // The window is 30 s long, but the reader reads both files. That ends the window early, so
        // the reply must come within 10 s, and a reader after it gets nothing.
        String call = host.post("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"manuallyActivateAllAccessibleNeonFiles\",\"options\":{\"activationTime\":30}}");
        await(() -> files().getInt("t-app") == 1, 5000);
        assertEquals(List.of(101L, 202L), ids(Neon.bringReaderNear(101, 202)));
        assertNotNull(host.awaitReply(call, 10000));
        assertTrue(System.currentTimeMillis() - begin < 10000);
        assertTrue(Neon.bringReaderNear(101, 202).isEmpty());
    }

    @Test
    public void appPastItsEndOfLifeGivesOutNoFile() throws Exception {
        // The end-of-life value is in the past. The overload that takes it does not wait for file
        // 101 to become active, and after a further settle the file must be 0.
        start("2020-01-01T00:00:00.000+0000");
        host.settle(1000);
        assertEquals(0, files().getInt("t-app"));
        assertTrue(Neon.bringReaderNear(101).isEmpty());
    }
}
