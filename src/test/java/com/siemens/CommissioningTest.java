/*
 * Runs lock commissioning through SAMCapacitor plugin calls against a backend loaded from the
 * commissioning data. Each test first calls login, which starts the host, logs in with a token,
 * syncs and starts scanning, then lets 1.5 seconds pass so adverts of locks in range are seen.
 * Lock objects are brought into range, moved and read back to check that each step really changed
 * the lock, and the backend is read to check what the app reported. Stopping the backend mid-test
 * checks which steps work from data the app already cached.
 */
package com.siemens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import com.siemens.host.AppHost;
import com.siemens.host.Locks;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.host.Widgets;
import com.siemens.samframework.helpers.RequestBluetoothPermissionsActivity;
import com.welviro.dmi.DmiLockStandIn;
import com.welviro.dmi.Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Danalock commissioning through SAMCapacitor, after Alice's login and sync: discovery, enrolment, the lock's setup, finish. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class CommissioningTest {
    /**
     * Backend data for these tests; login loads it, and the tests need a host only after login.
     */
    private static final String DATA = "src/test/resources/commissioning-data.json";
    private static final String LOCK1 = "DA:00:00:00:00:01";
    private static final String LOCK2 = "DA:00:00:00:00:02";
    /**
     * A key for LOCK1 with configure permission, handed to locks built in tests that need a lock
     * the user already holds a key for.
     */
    private static final String ALICE_KEY = "{\"serial_number\":\"DA:00:00:00:00:01\",\"advertisement_key\":\"00112233445566778899aabbccddeeff\","
            + "\"login_token\":\"a11ce001\",\"permissions\":{\"lock_configure\":true}}";
    /**
     * The key LOCK2 is built with, matching the enrolment key the backend serves for it.
     */
    private static final String ENROLLMENT_KEY = "{\"serial_number\":\"DA:00:00:00:00:02\",\"advertisement_key\":\"ffeeddccbbaa99887766554433221100\","
            + "\"login_token\":\"e00001\",\"permissions\":{\"lock_configure\":true}}";
    private AppHost host;

    @After
    public void stop() {
        // Host is null when a test fails before login started it.
        if (host != null) host.stop();
    }

    /**
     * firmwarePort is passed to the backend; tests pass -1 unless they check it, and one test
     * reads back 443.
     */
    private void login(int firmwarePort) throws Exception {
        host = AppHost.startWithBackend(DATA, firmwarePort);
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\","
                + "\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        assertTrue(host.sam("synchronizeData", "{}").getBoolean("success"));
        host.sam("startDanalockScanning", "{}");
        // Gives the scan time to pick up locks already in range.
        host.settle(1500);
    }

    private JSONObject step(String method, String lockId) throws Exception {
        return host.sam(method, "{\"lockId\":\"" + lockId + "\"}");
    }

    /** Starts the enrolment, grants the permissions when asked (the permission screen runs), and gives its reply. */
    private JSONObject enrol(String lockId) throws Exception {
        // Whether the permission was already granted decides how the permission step below is
        // answered.
        Application app = RuntimeEnvironment.getApplication();
        boolean granted = app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // Cleared so the polling below only sees an activity started by this enrolment.
        shadowOf(app).clearNextStartedActivities();
        String id = host.post("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"startDanalockEnrollment\",\"options\":{\"lockId\":\"" + lockId + "\"}}");
        // Polls up to 500 times 10 ms, about 5 seconds, for the permission activity; the reply is
        // not awaited yet because the enrolment waits on that activity.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) host.settle(10);
        // With the permission granted the activity itself is run; without it the permission dialog
        // is answered with a grant.
        if (granted) Robolectric.buildActivity(RequestBluetoothPermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        else Widgets.answerPermissions(true);
        String reply = host.awaitReply(id, 30000);
        // Null when no reply arrived within 30 seconds.
        return reply == null ? null : AppHost.payload(reply);
    }

    @Test
    public void discoveryAndEnrollmentKeyCheckAnswerWhatTheServerKnows() throws Exception {
        login(-1);
        JSONObject reply = host.sam("startDanalockDiscovery", "{\"lockIds\":[\"" + LOCK1 + "\",\"" + LOCK2 + "\",\"DA:FF:FF:FF:FF:FF\"]}");
        JSONArray devices = reply.getJSONObject("data").getJSONObject("result").getJSONArray("devices");
        assertEquals(3, devices.length());
        // Devices come back in the order the ids were asked for; the third id gives only its
        // serial number and enrolled false.
        assertEquals("Main entrance", devices.getJSONObject(0).getString("display_name"));
        assertTrue(devices.getJSONObject(0).getBoolean("enrolled"));
        assertEquals("1.2.0", devices.getJSONObject(0).getJSONObject("product").getJSONObject("firmware").getString("firmware_version"));
        assertEquals("Storage", devices.getJSONObject(1).getString("display_name"));
        assertFalse(devices.getJSONObject(1).getBoolean("enrolled"));
        assertEquals("{\"serial_number\":\"DA:FF:FF:FF:FF:FF\",\"enrolled\":false}", devices.getJSONObject(2).toString());
        // Discovery without a list of lock ids must fail.
        assertFalse(host.sam("startDanalockDiscovery", "{}").getBoolean("success"));

        assertEquals(Boolean.TRUE, step("isEnrollmentKeyAvailableForLock", LOCK2).getJSONObject("data").get("result"));
        // LOCK2 is offered an enrolment key and LOCK1 is not, per the backend data.
        assertEquals(Boolean.FALSE, step("isEnrollmentKeyAvailableForLock", LOCK1).getJSONObject("data").get("result"));
        host.backend.stop();
        // With the backend stopped the check for LOCK1 fails, as nothing for it was cached.
        assertFalse(step("isEnrollmentKeyAvailableForLock", LOCK1).getBoolean("success"));
    }

    @Test
    public void aNewLockIsEnrolledAndItsCommissioningFinishedAtTheServer() throws Exception {
        login(-1);
        DmiLockStandIn lock = DmiLockStandIn.create(LOCK2, LOCK2, false, false, 80, ENROLLMENT_KEY);
        lock.bringIntoRange();
        DmiLockStandIn unknown = DmiLockStandIn.create("DA:00:00:00:00:03", "DA:00:00:00:00:03", false, false, 80);
        unknown.bringIntoRange();
        host.settle(1500);

        // A lock in range that the backend has no enrolment key for must neither enrol nor be
        // changed.
        assertFalse(enrol("DA:00:00:00:00:03").getBoolean("success"));
        assertFalse(unknown.isEnrolled());
        assertTrue(enrol(LOCK2).getBoolean("success"));
        assertTrue(lock.isEnrolled());
        // Its enrolment key, the door's only key, reads its adverts and locks it once the key check cached it.
        assertEquals(Boolean.TRUE, step("isEnrollmentKeyAvailableForLock", LOCK2).getJSONObject("data").get("result"));
        host.settle(1500);
        JSONArray doors = host.sam("synchronizeData", "{}").getJSONObject("data").getJSONObject("result").getJSONArray("doors");
        // Takes the first or second door, whichever carries LOCK2.
        JSONObject door = doors.getJSONObject(doors.getJSONObject(0).getString("lockId").equals(LOCK2) ? 0 : 1);
        // Lock vendor 2 with the door from the sync.
        JSONObject locked = host.sam("performLockOperation", "{\"lockOperation\":\"lock\",\"lockVendor\":2,\"door\":" + door + ",\"options\":{}}");
        assertTrue(locked.toString(), locked.getBoolean("success"));
        assertTrue(lock.isLocked());
        assertTrue(step("blinkDanalock", LOCK2).getBoolean("success"));
        // Identify must run once and the app must drop the connection within 5 seconds.
        host.await(() -> lock.getIdentifyCount() == 1 && !lock.isConnected(), 5000);

        assertEquals("finished", step("finishCommissioning", LOCK2).getJSONObject("data").getString("result"));
        // The backend receives exactly one completion, for LOCK2's serial number.
        host.await(() -> host.backend.getEnrollmentCompletions().size() == 1, 5000);
        assertEquals(LOCK2, host.backend.getEnrollmentCompletions().get(0).getString("serial_number"));

        // The enrollment key that the key check cached serves a later step while the server is out of reach.
        assertEquals(Boolean.TRUE, step("isEnrollmentKeyAvailableForLock", LOCK2).getJSONObject("data").get("result"));
        host.backend.stop();
        lock.setPosition(5);
        // Succeeds with the backend stopped, so the step runs on the cached enrolment key.
        assertTrue(step("setCalibrationPointLockedPosition", LOCK2).getBoolean("success"));
        assertEquals(5, lock.getLockedPosition());
    }

    @Test
    public void aLockAdvertisingBeforeItsKeyWasCachedIsLocked() throws Exception {
        login(-1);
        DmiLockStandIn lock = DmiLockStandIn.create(LOCK2, LOCK2, true, false, 80, ENROLLMENT_KEY);
        lock.bringIntoRange();
        JSONArray doors = host.sam("synchronizeData", "{}").getJSONObject("data").getJSONObject("result").getJSONArray("doors");
        JSONObject door = doors.getJSONObject(doors.getJSONObject(0).getString("lockId").equals(LOCK2) ? 0 : 1);
        // Read without its key, and operated as soon as the key check cached the key, before it advertises again.
        Locks.advertise();
        assertEquals(Boolean.TRUE, step("isEnrollmentKeyAvailableForLock", LOCK2).getJSONObject("data").get("result"));
        JSONObject locked = host.sam("performLockOperation", "{\"lockOperation\":\"lock\",\"lockVendor\":2,\"door\":" + door + ",\"options\":{}}");
        assertTrue(locked.toString(), locked.getBoolean("success"));
        assertTrue(lock.isLocked());
    }

    @Test
    public void eachSetupStepOnTheLockTakesEffect() throws Exception {
        login(443);
        // The backend must have been given the firmware port from login.
        assertEquals(443, host.backend.getFirmwarePort());
        DmiLockStandIn lock = Locks.danalock(LOCK1, LOCK1, -50, false, ALICE_KEY);
        host.settle(1500);

        lock.setPosition(10);
        assertTrue(step("setCalibrationPointLockedPosition", LOCK1).getBoolean("success"));
        lock.setPosition(100);
        assertTrue(step("setCalibrationPointUnlockedPosition", LOCK1).getBoolean("success"));
        // Each calibration step stores the position the lock had at the time of the call.
        assertEquals(10, lock.getLockedPosition());
        assertEquals(100, lock.getUnlockedPosition());

        String settings = "{\"speed\":3,\"autoLockTime\":30,\"brakeAndGoBackTime\":2,\"twistAssist\":1,\"blockedToBlockedEnabled\":1}";
        assertTrue(host.sam("saveDanalockSettings", "{\"lockId\":\"" + LOCK1 + "\",\"settings\":" + settings + "}").getBoolean("success"));
        // The settings auto lock time of 30 reaches the lock as its auto latch value.
        assertEquals(Integer.valueOf(30), lock.getSettings().get(AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH));
        // Saving without a settings object must fail.
        assertFalse(step("saveDanalockSettings", LOCK1).getBoolean("success"));
        // Compared as text, so the loaded settings must come back with the same keys in the same
        // order.
        assertEquals(settings, step("loadDanalockSettings", LOCK1).getJSONObject("data").getJSONObject("result").toString());

        assertTrue(host.sam("changeDanalockTimezone", "{\"lockId\":\"" + LOCK1 + "\",\"timezone\":\"America/New_York\"}").getBoolean("success"));
        // Polled for up to 5 seconds; -5 * 3600 seconds is a five hour offset behind UTC.
        host.await(() -> lock.getTimezoneOffset() == -5 * 3600, 5000);
        assertEquals(10, lock.getTimeZoneTransitions().size());
        ZoneOffsetTransition next = ZoneId.of("America/New_York").getRules().nextTransition(Instant.now());
        // The first of the ten transitions sent to the lock must be the zone's next one from now,
        // with its time and its offset after the change.
        assertEquals(next.getInstant().getEpochSecond(), lock.getTimeZoneTransitions().get(0).getUnixTimestamp());
        assertEquals(next.getOffsetAfter().getTotalSeconds(), lock.getTimeZoneTransitions().get(0).getOffset());

        JSONObject firmware = step("loadDanalockFirmwareInfo", LOCK1).getJSONObject("data").getJSONObject("result");
        assertEquals("1.3.0", firmware.getString("serverFirmwareVersion"));
        assertEquals("v3-1.3.0", firmware.getString("serverFirmwareIdentifier"));
        assertEquals("1.0.0", firmware.getString("localDeviceFirmwareVersion"));
        assertTrue(step("upgradeFirmwareEnableDFU", LOCK1).getBoolean("success"));
        // Enabling the upgrade must put the lock into DFU mode.
        assertTrue(lock.isDfuMode());
        assertTrue(step("disconnectBluetoothFromLock", LOCK1).getBoolean("success"));
        host.await(() -> !lock.isConnected(), 5000);
    }

    @Test
    public void stepsOnALockOutOfRangeAnswerAnError() throws Exception {
        login(-1);
        DmiLockStandIn lock = Locks.danalock(LOCK1, LOCK1, -50, false, ALICE_KEY);
        host.settle(1500);
        // Works while in range, proving the steps below fail only because the lock left.
        assertTrue(step("setCalibrationPointLockedPosition", LOCK1).getBoolean("success"));
        lock.takeOutOfRange();
        host.settle(500);
        for (String method : new String[] {"loadDanalockSettings", "setCalibrationPointUnlockedPosition", "upgradeFirmwareEnableDFU"}) {
            assertFalse(method, step(method, LOCK1).getBoolean("success"));
        }
        // LOCK2 was never brought into range here, so enrolment must fail, and LOCK1 must not have
        // entered DFU mode.
        assertFalse(enrol(LOCK2).getBoolean("success"));
        assertFalse(lock.isDfuMode());
    }
}
