package com.siemens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import com.oblevex.justinmobile.sdk.ble.SaltoLock;
import com.siemens.host.AppHost;
import com.siemens.host.Locks;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.samframework.SAM;
import com.siemens.samframework.store.PersistedStore;
import com.welviro.dmi.DmiLockStandIn;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.util.ReflectionHelpers;

/** Opening doors through SAMCapacitor after Alice's login and sync: Danalock, Salto Space and Nebula, the nearest door, the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class LockOperationsTest {
    /**
     * Each of these is passed to Locks.danalock as both of its first two arguments, and is looked
     * up as a lockId in the synced door list.
     */
    private static final String MAIN = "DA:00:00:00:00:01";
    private static final String BACK = "DA:00:00:00:00:03";
    private static final String MAIN_KEY = "{\"serial_number\":\"DA:00:00:00:00:01\",\"advertisement_key\":\"00112233445566778899aabbccddeeff\",\"login_token\":\"a11ce001\"}";
    private static final String BACK_KEY = "{\"serial_number\":\"DA:00:00:00:00:03\",\"advertisement_key\":\"0123456789abcdef0123456789abcdef\",\"login_token\":\"a11ce003\"}";
    private static final String SPACE_KEY = "U0FMVE8tU1BBQ0UtS0VZLUFMSUNF";
    private static final String NEBULA_KEY = "TkVCVUxBLUtFWS1BTElDRQ==";
    private AppHost host;
    /**
     * Set by login(); door() searches it, so every helper that builds a message needs login to
     * have succeeded.
     */
    private JSONArray doors;

    @Before
    public void login() throws Exception {
        host = AppHost.startWithBackend("src/test/resources/locks-data.json");
        host.sam("configureSDK", "{}");
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\","
                + "\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        // A sync can answer before the doors are there, and optJSONArray then gives null rather
        // than throwing. The loop allows up to 50 tries with 100 ms settles in between, about 5 s,
        // and stops at the first non-null array.
        for (int i = 0; i < 50 && doors == null; i++) {
            doors = host.sam("synchronizeData", "{}").getJSONObject("data").getJSONObject("result").optJSONArray("doors");
            if (doors == null) host.settle(100);
        }
        // If no try produced doors, doors is still null here and the call fails the setup.
        assertEquals(4, doors.length());
    }

    @After
    public void stop() {
        // Stops the host so that the next test starts its own app and backend.
        host.stop();
    }

    @Test
    public void danalockLocksUnlocksAndTogglesAndTheWebLayerAndServerHearOfIt() throws Exception {
        DmiLockStandIn lock = Locks.danalock(MAIN, MAIN, -50, false, MAIN_KEY);
        host.sam("startDanalockScanning", "{}");
        // Matching from the opening brace through the trailing comma pins the id, rssi, battery
        // and lock state of one event object.
        await(() -> events("SAMNativeLockStateChanged").contains("{\"id\":\"" + MAIN + "\",\"rssi\":-50,\"battery\":80,\"locked\":false,"));
        // The baseline is taken after scanning has started. The count at the end must match it, so
        // the three operations may leave no extra btCheckTimer threads behind.
        int watchdogs = watchdogThreads();

        JSONObject locked = operate("lock", 2, MAIN);
        // The full reply is the failure message, so a mismatch shows the whole payload.
        assertEquals(locked.toString(), "{\"resultID\":1,\"resultString\":\"ACCEPTED\",\"resultUserInfo\":null,\"finalLockOperationState\":2}",
                locked.getJSONObject("data").toString());
        assertTrue(lock.isLocked());
        await(() -> events("SAMNativeLockStateChanged").contains("\"id\":\"" + MAIN + "\",\"rssi\":-50,\"battery\":80,\"locked\":true,"));
        // finalLockOperationState is 2 after lock and 0 after unlock.
        assertEquals(0, operate("unlock", 2, MAIN).getJSONObject("data").getInt("finalLockOperationState"));
        assertFalse(lock.isLocked());
        await(() -> events("SAMNativeLockStateChanged").contains("\"locked\":false,"));
        // Toggling from the unlocked state should end at 2, the same value lock gives.
        assertEquals(2, operate("toggle", 2, MAIN).getJSONObject("data").getInt("finalLockOperationState"));
        assertTrue(lock.isLocked());

        String states = events("SAMNativeDanalockStateChanged");
        assertTrue(states, states.contains("{\"danalockState\":\"CONNECTING\"}"));
        // Each recorded script ends with the closing parenthesis of triggerEvent. events() trims
        // the text, so endsWith looks at the last state event only.
        assertTrue(states, states.endsWith("{\"danalockState\":\"NORMAL\"})"));
        // The backend gets one access event per operation, three in all.
        await(() -> host.backend.getDanalockAccessEvents().size() == 3);
        List<Integer> actions = new ArrayList<>();
        for (JSONObject event : host.backend.getDanalockAccessEvents()) {
            // The fields are joined into one string so that a single assert checks the lock, door
            // name, tenant, battery and device id. The device id is the one getDeviceInformation
            // reports in SdkStateTest.
            assertEquals(MAIN + " Main entrance tenant-a 80 3f2a9c41d07e5b68", event.getString("lockId") + " " + event.getString("doorName")
                    + " " + event.getString("tenantId") + " " + event.getInt("batteryStatus") + " " + event.getString("deviceId"));
            actions.add(event.getInt("actionState"));
        }
        // The actionState values follow the order of the operations: lock 2, unlock 0, toggle 2.
        assertEquals(List.of(2, 0, 2), actions);
        // The 200 ms settle gives finished timers time to end before they are counted.
        host.settle(200);
        assertEquals(watchdogs, watchdogThreads());
    }

    @Test
    public void saltoSpaceAndNebulaCardsOpenTheirLocks() throws Exception {
        SaltoLock space = Locks.salto(false, "C4:00:00:00:00:01", -50, SPACE_KEY);
        SaltoLock nebula = Locks.salto(true, "C4:00:00:00:00:02", -60, NEBULA_KEY);

        JSONObject opened = operate("presentVirtualCard", 1, "salto-door-1");
        assertEquals("ACCEPTED 0", opened.getJSONObject("data").getString("resultString") + " "
                + opened.getJSONObject("data").getInt("finalLockOperationState"));
        assertEquals(1, space.getOpenedCount());
        // performLockOperation is called directly here because operate() always sends empty
        // options, and this call needs officeMode true.
        JSONObject office = host.sam("performLockOperation", "{\"lockOperation\":\"presentVirtualCard\",\"lockVendor\":4,"
                + "\"door\":" + door("nebula-door-1") + ",\"options\":{\"officeMode\":true}}");
        assertTrue(office.toString(), office.getBoolean("success"));
        assertTrue(nebula.isOfficeMode());
        assertEquals(1, nebula.getOpenedCount());
        assertEquals(1, space.getOpenedCount());

        await(() -> host.backend.getSaltoAccessEvents().size() == 1);
        JSONObject event = host.backend.getSaltoAccessEvents().get(0);
        assertEquals(space.getAuditTrail().get(0) + " tenant-a", event.getString("payload") + " " + event.getString("tenantId"));
    }

    @Test
    public void toggleNearestDoorOperatesTheNearerOfTwoLocks() throws Exception {
        DmiLockStandIn far = Locks.danalock(MAIN, MAIN, -75, true, MAIN_KEY);
        DmiLockStandIn near = Locks.danalock(BACK, BACK, -55, true, BACK_KEY);
        // At -45 this signal is the strongest of the three, yet it must be skipped.
        SaltoLock nebula = Locks.salto(true, "C4:00:00:00:00:02", -45, NEBULA_KEY); // a vendor the search does not ask for
        // The call has no options, so the plugin has to choose the lock itself. Only BACK should
        // change and report an access event.
        JSONObject reply = host.sam("toggleNearestDoor", "{}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(near.isLocked());
        assertTrue(far.isLocked());
        await(() -> host.backend.getDanalockAccessEvents().size() == 1);
        assertEquals(BACK, host.backend.getDanalockAccessEvents().get(0).getString("lockId"));

        SaltoLock space = Locks.salto(false, "C4:00:00:00:00:01", -50, SPACE_KEY);
        assertTrue(host.sam("toggleNearestDoor", "{}").getBoolean("success"));
        assertEquals(1, space.getOpenedCount());
        assertFalse(near.isLocked());
        assertEquals(0, nebula.getOpenedCount());
    }

    @Test
    public void doorsOutOfRangeAnswerAnErrorAndTheAppKeepsRunning() throws Exception {
        DmiLockStandIn lock = Locks.danalock(MAIN, MAIN, -50, false, MAIN_KEY);
        host.sam("startDanalockScanning", "{}");
        await(() -> events("SAMNativeLockStateChanged").contains(MAIN));
        // The lock goes out of range only after the plugin has seen it once, so the plugin knows
        // it but cannot reach it.
        lock.takeOutOfRange();
        int watchdogs = watchdogThreads();

        // All three refusals together must come back within 10 s, well under the 30 s that
        // operate() allows for each call.
        long start = System.currentTimeMillis();
        assertEquals(8, error(operate("lock", 2, MAIN)).getInt("sdkErrorCode"));
        assertEquals(5, error(operate("unlock", 2, BACK)).getInt("sdkErrorCode"));
        JSONObject salto = error(operate("presentVirtualCard", 1, "salto-door-1"));
        assertEquals("2 2", salto.getInt("type") + " " + salto.getInt("vendorErrorCode"));
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertFalse(lock.isLocked());

        host.settle(200);
        assertEquals(watchdogs, watchdogThreads());
        // A plain echo after the failures shows the plugin still answers. The check uses
        // startsWith, so anything added after the echoed value is accepted.
        JSONObject echo = host.sam("echo", "{\"value\":\"still there\"}");
        assertTrue(echo.getJSONObject("data").getString("value").startsWith("still there"));
    }

    @Test
    public void aBusyHandlerOrNoDoorIsRefused() throws Exception {
        DmiLockStandIn lock = Locks.danalock(MAIN, MAIN, -50, true, MAIN_KEY);
        host.sam("startDanalockScanning", "{}");
        await(() -> events("SAMNativeLockStateChanged").contains(MAIN));
        // post() returns at once with a call id, so the second message arrives while the first is
        // still being handled.
        String first = host.post(message("unlock", 2, MAIN));
        String second = host.post(message("lock", 2, MAIN));
        assertEquals(6, error(AppHost.payload(host.awaitReply(second, 10000))).getInt("sdkErrorCode"));
        assertTrue(AppHost.payload(host.awaitReply(first, 10000)).getBoolean("success"));
        assertFalse(lock.isLocked());

        // This message has no door key at all, and code 4 is expected.
        JSONObject noDoor = host.sam("performLockOperation", "{\"lockOperation\":\"lock\",\"lockVendor\":2,\"options\":{}}");
        assertEquals(4, error(noDoor).getInt("sdkErrorCode"));
    }

    @Test
    public void oldKeysOrAnInsecureDeviceStopEveryHandler() throws Exception {
        Locks.danalock(MAIN, MAIN, -50, true, MAIN_KEY);
        Locks.salto(false, "C4:00:00:00:00:01", -50, SPACE_KEY);
        // Reflection reaches the persistedStore of the SAM singleton, which lets the test move the
        // last sync time back.
        PersistedStore store = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SAM.class, "INSTANCE"), "persistedStore");
        // 49 × 3600 × 1000 = 176,400,000 ms, so the stored sync appears 49 hours old.
        store.getAppStatusInformation().setLastSuccessfulSync(System.currentTimeMillis() - 49L * 3600 * 1000);
        assertAllRefusedAsNotSecure();

        // The test syncs again before the keyguard change, so the second round of refusals follows
        // the keyguard setting.
        host.sam("synchronizeData", "{}");
        // The Robolectric shadow of KeyguardManager reports an insecure device, and isDeviceSecure
        // confirms that the plugin sees it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertFalse(host.sam("isDeviceSecure", "{}").getJSONObject("data").getBoolean("result"));
        assertAllRefusedAsNotSecure();
    }

    private void assertAllRefusedAsNotSecure() throws Exception {
        // Each row holds an operation, a vendor number as text, and a door id. The vendor is
        // parsed back to an int for operate().
        String[][] operations = {{"unlock", "2", MAIN}, {"presentVirtualCard", "1", "salto-door-1"}, {"presentVirtualCard", "4", "nebula-door-1"}};
        for (String[] op : operations) {
            // The door id is the failure message, and every row expects code 9.
            assertEquals(op[2], 9, error(operate(op[0], Integer.parseInt(op[1]), op[2])).getInt("sdkErrorCode"));
        }
    }

    private JSONObject operate(String operation, int vendor, String lockId) throws Exception {
        // The 30 s wait bounds each call; a null reply means none came in that time.
        String reply = host.call(message(operation, vendor, lockId), 30000);
        assertNotNull(operation + " " + lockId + " got no answer", reply);
        return AppHost.payload(reply);
    }

    private String message(String operation, int vendor, String lockId) throws Exception {
        // The outer options are the bridge call's arguments. The inner options are always empty.
        // The door is the whole synced door object, inlined.
        return "{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"performLockOperation\",\"options\":{\"lockOperation\":\"" + operation
                + "\",\"lockVendor\":" + vendor + ",\"door\":" + door(lockId) + ",\"options\":{}}}";
    }

    private JSONObject door(String lockId) throws Exception {
        for (int i = 0; i < doors.length(); i++) {
            // A linear search by lockId. An unknown id throws an AssertionError carrying that id,
            // so a mistyped door fails loudly.
            if (doors.getJSONObject(i).getString("lockId").equals(lockId)) return doors.getJSONObject(i);
        }
        throw new AssertionError(lockId);
    }

    /** The error of a Capacitor error payload. */
    private static JSONObject error(JSONObject reply) throws Exception {
        // A successful reply fails here with the reply text as the message.
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }

    /** The window events of that name so far, one a line. */
    private String events(String name) {
        StringBuilder out = new StringBuilder();
        // Every script recorded so far is scanned, so an event fired before an await started still
        // counts. Requiring the closing quote after the name stops a shorter name from matching
        // longer ones.
        for (String s : RecordingShadowWebView.SCRIPTS) {
            if (s.startsWith("window.Capacitor.triggerEvent(\"" + name + "\"")) out.append(s).append('\n');
        }
        // trim drops the newline after the last match, and an empty string means no event.
        return out.toString().trim();
    }

    /** Live timer threads of the name the Danalock watchdog runs under (each app's Bluetooth check has it too). */
    private static int watchdogThreads() {
        int count = 0;
        // getAllStackTraces gives a snapshot of the live threads at this moment.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals("btCheckTimer")) count++;
        }
        return count;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Every wait in this class shares the 15 s limit.
        host.await(condition, 15000);
    }
}
