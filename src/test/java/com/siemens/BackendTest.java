/*
 * Drives the app's SAM plugin calls through AppHost against a backend started from stub data, and
 * checks both the replies and what the backend recorded. Each test gets a new host whose SDK is
 * configured before anything else; most then log in through configure, which hands the app a token
 * set whose refresh URL points at the local backend, and wait until the app marks its device
 * details as posted. The call helper fails the test on any unsuccessful reply, so helpers built on
 * it (sync, status, openSaltoDoor) can be chained without checks. Conditions the app may reach
 * later are polled through await for up to 20 seconds.
 */
package com.siemens;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import com.oblevex.justinmobile.sdk.ble.SaltoLock;
import com.siemens.host.AppHost;
import com.siemens.host.Locks;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.samframework.model.mas.DoorWithIdentities;
import com.siemens.samframework.model.mas.Identity;
import com.siemens.samframework.servercommunication.BackgroundSyncService;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The backend through the app: login, sync, token refresh, forced logout, user change, pictures, access events, background sync, wake-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class BackendTest {
    /**
     * The device id the backend is expected to record for logins, devices, access events and
     * device updates.
     */
    private static final String DEVICE_ID = "3f2a9c41d07e5b68";
    private static final String ALICE = "alice@example.com";
    private AppHost host;

    @Before
    public void start() throws Exception {
        // A new backend and app per test, so state recorded by the backend starts empty in each
        // test.
        host = AppHost.startWithBackend("stubs/server/example-data.json");
        host.sam("configureSDK", "{}");
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void loginThenSyncGivesTheUsersDoorsAndKeysAndTheAppVersionEnd() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        JSONObject data = sync();
        // Compared as sets, so the order of doors and keys in the reply does not matter.
        assertEquals(Set.of("DA:00:00:00:00:01", "salto-door-1", "nebula-door-1"), values(data.getJSONArray("doors"), "lockId"));
        JSONObject keys = data.getJSONObject("keysV2");
        assertEquals(Set.of("dk-1"), values(keys.getJSONObject("Danalock").getJSONArray("Keys"), "Id"));
        assertEquals(Set.of("sk-1"), values(keys.getJSONObject("SaltoSpace").getJSONArray("Keys"), "Id"));
        assertEquals(Set.of("nk-1"), values(keys.getJSONObject("SaltoNebula").getJSONArray("Keys"), "Id"));
        assertEquals(Set.of("vc-key-alice-1"), values(keys.getJSONObject("Telmerex").getJSONArray("Keys"), "Key"));

        List<JSONObject> logins = host.backend.getLogins();
        assertEquals(1, logins.size());
        assertEquals(ALICE, logins.get(0).getString("username"));
        assertEquals(DEVICE_ID, logins.get(0).getString("deviceId"));
        assertEquals(Set.of(DEVICE_ID), host.backend.getDevices(ALICE));
        // The app version expiry is polled, not read once, so the test passes even if the state
        // holds it only some time after the sync returns.
        assertTrue(call("isLoggedIn", "{}").getBoolean("result"));
        await(() -> status().optLong("appVersionExpiry") == Instant.parse("2030-12-31T00:00:00Z").toEpochMilli());
    }

    @Test
    public void tokenTheServerTreatsAsExpiredIsRefreshedAndTheSyncSucceeds() throws Exception {
        login("alice-expired-token", "alice-refresh", ALICE);
        // Three doors can only come back if the sync went through despite the token the backend
        // treats as expired.
        assertEquals(3, sync().getJSONArray("doors").length());
        assertEquals(Set.of(DEVICE_ID), host.backend.getDevices(ALICE));
    }

    @Test
    public void serverAnswering412LogsTheAppOut() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        sync();
        // From here the backend refuses this user's requests with 412; the next sync must still
        // reply successfully and set the logout flag.
        host.backend.setForceLogout(ALICE, true);
        sync();
        assertTrue(status().getBoolean("shouldImmediatelyLogoutAndClearState"));

        // The web layer logs out on that flag.
        host.sam("logout", "{}");
        JSONObject data = sync();
        // An absent or empty door list both count as cleared.
        assertFalse(data.has("doors") && data.getJSONArray("doors").length() > 0);
        assertFalse(data.has("keysV2"));
        assertFalse(call("isLoggedIn", "{}").getBoolean("result"));
    }

    @Test
    public void secondUsersLoginClearsTheFirstUsersData() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        sync();
        // Stored with survivesLogout, so its absence after the next login comes from the user
        // change, not from the logout.
        host.sam("setItem", "{\"key\":\"favourites\",\"value\":\"alice's\",\"survivesLogout\":true}");
        host.sam("logout", "{}");
        login("bob-token", "bob-refresh", "bob@example.com");

        // Null after 10 seconds without the event fails the next assertion.
        String changed = host.awaitEvent("SAMNativeUserChangedAfterLogin", 10000);
        assertNotNull(changed);
        assertEquals("bob@example.com", AppHost.payload(changed).getString("username"));
        assertNull(item("favourites"));
        JSONObject data = sync();
        assertEquals(Set.of("salto-door-1"), values(data.getJSONArray("doors"), "lockId"));
        assertEquals(Set.of("sk-2"), values(data.getJSONObject("keysV2").getJSONObject("SaltoSpace").getJSONArray("Keys"), "Id"));
        assertEquals(0, data.getJSONObject("keysV2").getJSONObject("Danalock").getJSONArray("Keys").length());
    }

    @Test
    public void anotherUsersTokenReplacesTheStoredOne() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        sync();
        // Configured without waiting for the device post, so the sync is repeated until it answers
        // with the second user's single door.
        configure("bob-token", "bob-refresh", "bob@example.com");
        await(() -> values(sync().getJSONArray("doors"), "lockId").equals(Set.of("salto-door-1")));
    }

    @Test
    public void syncedDoorsAndIdentitiesCompareByValue() {
        Identity alice = new Identity("tenant-a", false, "Alice", "Adams", "Example Offices");
        assertNotEquals(alice, "tenant-a");
        // Two doors built from equal parts must be equal even with a null door, and comparing with
        // null must not throw.
        assertEquals(new DoorWithIdentities(null, List.of(alice)), new DoorWithIdentities(null, List.of(alice)));
        assertNotEquals(new DoorWithIdentities(null, null), null);
    }

    @Test
    public void loadProfilePicturesAnswersWithTheIdentitiesPictures() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        JSONArray records = call("loadProfilePictures", "{}").getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals(11, records.getJSONObject(0).getInt("identityId"));
        assertEquals("tenant-a", records.getJSONObject(0).getString("tenantId"));
        // Only the start of the picture content is checked.
        assertTrue(records.getJSONObject(0).getJSONObject("image").getString("content").startsWith("iVBORw0KGgo"));
    }

    @Test
    public void wakeUpOnResumeSendsTheDeviceUpdateAndRetriesAccessEventsTheServerRefused() throws Exception {
        login("alice-token", "alice-refresh", ALICE);
        sync();
        SaltoLock lock = Locks.salto(false, "C4:00:00:00:00:01", -50, "U0FMVE8tU1BBQ0UtS0VZLUFMSUNF");

        openSaltoDoor();
        await(() -> host.backend.getSaltoAccessEvents().size() == 1);
        JSONObject event = host.backend.getSaltoAccessEvents().get(0);
        // The backend must receive the lock's first audit trail entry unchanged, tagged with the
        // tenant and this device.
        assertEquals(lock.getAuditTrail().get(0), event.getString("payload"));
        assertEquals("tenant-a", event.getString("tenantId"));
        assertEquals(DEVICE_ID, event.getString("deviceId"));

        host.backend.setForceLogout(ALICE, true);
        openSaltoDoor();
        // The second door opening is sent while the backend forces logout, so the backend records
        // its 412 refusal.
        await(() -> host.backend.getRefusals().contains("POST /api/salto/encrypted_access_events 412"));
        // The app retries no sooner than 5 s after this refusal on its own; resuming retries at once.
        long ownRetry = System.currentTimeMillis() + 5000;
        host.backend.setForceLogout(ALICE, false);
        host.settle(400); // past the 300 ms in which wake-ups are not repeated
        // Counted before the pause so the assertion below only sees updates sent after the resume.
        int updates = host.backend.getDeviceUpdates().size();
        host.controller.pause();
        host.controller.resume();
        // Polls every 20 ms and gives up 300 ms before the app's own retry could start; with the
        // refusal at time 0 the loop ends at about 4.7 s.
        long end = ownRetry - 300;
        while (host.backend.getSaltoAccessEvents().size() < 2 && System.currentTimeMillis() < end) host.settle(20);
        assertEquals(2, host.backend.getSaltoAccessEvents().size());
        // The retried event carries the second audit trail entry, the one the backend refused.
        assertEquals(lock.getAuditTrail().get(1), host.backend.getSaltoAccessEvents().get(1).getString("payload"));
        await(() -> host.backend.getDeviceUpdates().size() > updates);
        assertEquals(DEVICE_ID, host.backend.getDeviceUpdates().get(updates).getString("deviceId"));
    }

    @Test
    public void backgroundSyncIsScheduledAndSyncsWhenTheJobRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The periodic job id 11 is expected as soon as the app started, before any login.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(11);
        assertEquals(BackgroundSyncService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        login("alice-token", "alice-refresh", ALICE);
        sync();
        // Debug logging is turned on so that the sync steps appear in the state's log message.
        host.sam("setDebugLogging", "{\"value\":true}");

        assertTrue(host.runPendingJob(11, 20000));
        String log = status().getString("logMessage");
        int started = log.indexOf("start background sync");
        int doors = log.indexOf("load doors success 3", started);
        // Requires the door load to come after the start and before the finish; a missing finish
        // gives -1 and fails the assertion, with the log as message.
        assertTrue(log, started >= 0 && doors > started && doors < log.indexOf("background sync finished", started));
    }

    @Test
    public void refusedTokenRefreshLogsTheAppOutAndTellsTheWebLayer() throws Exception {
        // An expired token with a refresh token the backend does not accept must lead to the
        // logout flag without any sync call.
        configure("alice-expired-token", "not-a-refresh-token", ALICE);
        await(() -> status().optBoolean("shouldImmediatelyLogoutAndClearState"));
        assertFalse(call("isLoggedIn", "{}").getBoolean("result"));
    }

    /**
     * Waits for the device post so that later syncs run with the login recorded by the backend.
     */
    private void login(String token, String refreshToken, String username) throws Exception {
        configure(token, refreshToken, username);
        // The app marks the device as posted once the server took the login.
        await(() -> item("SAM_DEVICE_DETAILS_POSTED") != null);
    }

    private void configure(String token, String refreshToken, String username) throws Exception {
        JSONObject options = new JSONObject().put("token", token).put("refreshToken", refreshToken).put("consumerID", "sam-app")
                .put("consumerSecret", "sam-app-secret").put("username", username).put("expiry", "2030-01-01T00:00:00.000+0000")
                .put("refreshURL", "https://localhost:" + host.backend.getPort() + "/oauth/token");
        call("configureWithOAuthTokenInfo", options.toString());
    }

    private String item(String key) throws Exception {
        JSONObject data = host.sam("getItem", "{\"key\":\"" + key + "\"}").optJSONObject("data");
        // Null both when the reply has no data and when the data has no result.
        return data == null ? null : data.optString("result", null);
    }

    private JSONObject sync() throws Exception {
        return call("synchronizeData", "{}").getJSONObject("result");
    }

    /** The data of a successful reply. */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject reply = host.sam(method, options);
        // The message carries the reply and the backend's refusals to show why a call failed.
        assertTrue(method + " " + reply + " " + host.backend.getRefusals(), reply != null && reply.getBoolean("success"));
        // May be null when a successful reply has no data object.
        return reply.optJSONObject("data");
    }

    private void openSaltoDoor() throws Exception {
        // Lock vendor 1 with an empty options object presents the virtual card.
        call("performLockOperation", "{\"lockOperation\":\"presentVirtualCard\",\"lockVendor\":1,\"options\":{}}");
    }

    private JSONObject status() throws Exception {
        // The state arrives as a JSON string inside the result, so it is parsed a second time.
        return new JSONObject(call("requestCurrentState", "{}").getString("result"));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        host.await(condition, 20000);
    }

    /**
     * Duplicate values collapse into one entry.
     */
    private static Set<String> values(JSONArray array, String field) throws Exception {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i).getString(field));
        return out;
    }
}
