// Stand-in for the lock device that the DMI SDK (com.welviro.dmi) and the BLE eKey SDK (com.prirevel)
// talk to over Bluetooth. Each instance is one lock that keeps its state; the host brings it into range
// and out of range, reads its state and takes its advertisement bytes. The SDK stand-ins act on the one
// lock that the BLE eKey service is connected to.
package com.welviro.dmi;

import com.welviro.dmi.Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING;
import com.welviro.dmi.models.TimeZoneTransition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A lock in the hands of the host. Key JSON form (the key strings the backend hands out):
 * {"serial_number":"...","advertisement_key":"&lt;hex&gt;","login_token":"&lt;hex&gt;","permissions":{"lock_configure":true}}
 */
public final class DmiLockStandIn {

    /** AFI error codes: Dmi_AfiClient.lastAfiError(), and the non-zero status of a failed AFI call. */
    public static final int ERR_NONE = 0;
    public static final int ERR_NOT_INITIALIZED = 1;
    public static final int ERR_NOT_CONNECTED = 2;
    public static final int ERR_NO_SESSION = 3;
    public static final int ERR_NOT_LOGGED_IN = 4;
    public static final int ERR_BUSY = 5;
    public static final int ERR_LOGIN_REJECTED = 6;
    public static final int ERR_NOTHING_CHANGED = 7;
    public static final int ERR_NOT_ENROLLED = 8;
    public static final int ERR_INVALID_TOKEN = 9;
    public static final int ERR_NOT_PERMITTED = 10;
    public static final int ERR_BATTERY_TOO_LOW = 11;

    /** Advertisement: flags AD, then a manufacturer-specific AD with this company id (little endian). */
    public static final int ADV_COMPANY_ID = 0x0AD1;
    public static final int ADV_FRAME_FORMAT_V3 = 0x03;
    /** Plain state part: magic, product type, flags (bit 0 locked), battery, counter low, counter high, check. */
    public static final int ADV_STATE_LENGTH = 7;
    public static final int ADV_STATE_MAGIC = 0xD1;
    public static final int ADV_STATE_CHECK = 0xA5;
    public static final int PRODUCT_TYPE_LOCK_V3 = 0x03;

    static final int LINK = 0;
    static final int SESSION = 1;
    static final int LOGIN = 2;
    static final int CONFIGURE = 3;

    static final Object LOCK = new Object();
    private static final Map<String, DmiLockStandIn> IN_RANGE = new LinkedHashMap<>();
    /** The lock the BLE eKey service is connected to, or null. */
    static DmiLockStandIn linked;
    /** Told when the link drops because its lock left range. */
    private static Runnable linkLostListener;

    final String serialNumber;
    final String bleAddress;
    private byte[] advertisementKey;
    /** Login token (hex, lower case) to whether that key may configure the lock. */
    private final Map<String, Boolean> loginTokens = new LinkedHashMap<>();

    boolean enrolled;
    String pendingEnrollmentNonce;
    boolean locked;
    int batteryLevel;
    int updateCounter;

    int position;
    int lockedPosition = 0;
    int unlockedPosition = 90;

    final Map<AFI_LOCK_MECHANISM_SETTING, Integer> settings = new EnumMap<>(AFI_LOCK_MECHANISM_SETTING.class);

    int timezoneOffset = 0;
    List<TimeZoneTransition> timeZoneTransitions = new ArrayList<>();
    int utcTime = 0;
    long utcTimeSetAtMillis = System.currentTimeMillis();

    boolean dfuMode;
    int boardType = 3;
    int hardwareMajorVersion = 1;
    int hardwareMinorVersion = 0;
    int bootloaderVersion = 1;
    int firmwareMajorVersion = 1;
    int firmwareMinorVersion = 0;
    int firmwarePatchVersion = 0;
    String firmwareIdentifier = "v3-lock-1.0.0";
    int identifyCount;

    boolean sessionOpen;
    boolean loggedIn;
    boolean loggedInMayConfigure;

    private DmiLockStandIn(String serialNumber, String bleAddress) {
        this.serialNumber = serialNumber;
        this.bleAddress = bleAddress;
        for (AFI_LOCK_MECHANISM_SETTING setting : AFI_LOCK_MECHANISM_SETTING.values()) {
            settings.put(setting, 0);
        }
    }

    /**
     * A new lock, not yet in range. Its advertisement key is the one of the last key JSON given (a random
     * one, that no key reads, without keys); it accepts logins with the login tokens of these keys once
     * enrolled.
     */
    public static DmiLockStandIn create(String serialNumber, String bleAddress, boolean enrolled,
                                        boolean locked, int batteryLevel, String... keyJsons) {
        DmiLockStandIn lock = new DmiLockStandIn(serialNumber, bleAddress);
        lock.advertisementKey = new byte[16];
        new SecureRandom().nextBytes(lock.advertisementKey);
        lock.enrolled = enrolled;
        lock.locked = locked;
        lock.position = locked ? lock.lockedPosition : lock.unlockedPosition;
        lock.batteryLevel = batteryLevel;
        for (String keyJson : keyJsons) {
            lock.addKey(keyJson);
        }
        return lock;
    }

    /** Lets the lock accept the login token of this key (and take its advertisement key). */
    public DmiLockStandIn addKey(String keyJson) {
        try {
            JSONObject json = new JSONObject(keyJson);
            JSONObject permissions = json.optJSONObject("permissions");
            synchronized (LOCK) {
                if (json.optString("advertisement_key").length() >= 2) {
                    advertisementKey = hexToBytes(json.getString("advertisement_key"));
                }
                loginTokens.put(json.optString("login_token", "").toLowerCase(),
                        permissions != null && permissions.optBoolean("lock_configure", false));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a key JSON: " + keyJson, e);
        }
        return this;
    }

    public void bringIntoRange() {
        synchronized (LOCK) {
            IN_RANGE.put(bleAddress.toUpperCase(), this);
        }
    }

    /** Leaving range drops the BLE link to this lock. */
    public void takeOutOfRange() {
        synchronized (LOCK) {
            IN_RANGE.remove(bleAddress.toUpperCase());
            if (linked == this) {
                unlink();
                if (linkLostListener != null) {
                    linkLostListener.run();
                }
            }
        }
    }

    public static void setLinkLostListener(Runnable listener) {
        synchronized (LOCK) {
            linkLostListener = listener;
        }
    }

    public static DmiLockStandIn findInRange(String bleAddress) {
        synchronized (LOCK) {
            return bleAddress == null ? null : IN_RANGE.get(bleAddress.toUpperCase());
        }
    }

    public static List<DmiLockStandIn> locksInRange() {
        synchronized (LOCK) {
            return new ArrayList<>(IN_RANGE.values());
        }
    }

    /** The scan record this lock advertises now. */
    public byte[] getAdvertisement() {
        synchronized (LOCK) {
            byte[] id = serialNumber.getBytes(StandardCharsets.US_ASCII);
            byte[] state = new byte[ADV_STATE_LENGTH];
            state[0] = (byte) ADV_STATE_MAGIC;
            state[1] = (byte) PRODUCT_TYPE_LOCK_V3;
            state[2] = (byte) (locked ? 1 : 0);
            state[3] = (byte) batteryLevel;
            state[4] = (byte) updateCounter;
            state[5] = (byte) (updateCounter >> 8);
            int check = ADV_STATE_CHECK;
            for (int i = 0; i < ADV_STATE_LENGTH - 1; i++) {
                check ^= state[i] & 0xFF;
            }
            state[6] = (byte) check;
            for (int i = 0; i < state.length; i++) {
                state[i] ^= advertisementKey[i % advertisementKey.length];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x02);
            out.write(0x01);
            out.write(0x06);
            out.write(1 + 2 + 1 + 1 + id.length + state.length);
            out.write(0xFF);
            out.write(ADV_COMPANY_ID & 0xFF);
            out.write(ADV_COMPANY_ID >> 8);
            out.write(ADV_FRAME_FORMAT_V3);
            out.write(id.length);
            out.write(id, 0, id.length);
            out.write(state, 0, state.length);
            return out.toByteArray();
        }
    }

    // --- the host turns the knob ---

    /** Turns the knob to a position (degrees) without moving the bolt state; calibration records it. */
    public void setPosition(int position) {
        synchronized (LOCK) {
            this.position = position;
        }
    }

    // --- state, as the host reads it ---

    public String getSerialNumber() { return serialNumber; }
    public String getBleAddress() { return bleAddress; }
    public boolean isConnected() { synchronized (LOCK) { return linked == this; } }
    public boolean isEnrolled() { synchronized (LOCK) { return enrolled; } }
    public boolean isLocked() { synchronized (LOCK) { return locked; } }
    public int getLockedPosition() { synchronized (LOCK) { return lockedPosition; } }
    public int getUnlockedPosition() { synchronized (LOCK) { return unlockedPosition; } }
    public Map<AFI_LOCK_MECHANISM_SETTING, Integer> getSettings() { synchronized (LOCK) { return new EnumMap<>(settings); } }
    public int getTimezoneOffset() { synchronized (LOCK) { return timezoneOffset; } }
    public List<TimeZoneTransition> getTimeZoneTransitions() { synchronized (LOCK) { return Collections.unmodifiableList(new ArrayList<>(timeZoneTransitions)); } }
    public boolean isDfuMode() { synchronized (LOCK) { return dfuMode; } }
    public int getIdentifyCount() { synchronized (LOCK) { return identifyCount; } }

    // --- the BLE link (the eKey service and the eKey device models) ---

    /** Connects the BLE link to the lock in range with this address; null when none is in range. */
    public static DmiLockStandIn link(String bleAddress) {
        synchronized (LOCK) {
            DmiLockStandIn lock = findInRange(bleAddress);
            if (lock != linked) {
                unlink();
                linked = lock;
            }
            return lock;
        }
    }

    public static void unlink() {
        synchronized (LOCK) {
            if (linked != null) {
                linked.sessionOpen = false;
                linked.loggedIn = false;
                linked.loggedInMayConfigure = false;
                linked = null;
            }
        }
    }

    /** Logs in on the BLE link with a key's login token; answers an AFI error code. */
    public static int authenticate(byte[] loginToken) {
        synchronized (LOCK) {
            int err = check(LINK);
            if (err == ERR_NONE) {
                DmiLockStandIn lock = linked;
                Boolean mayConfigure = loginToken == null || loginToken.length == 0 ? null : lock.loginTokens.get(bytesToHex(loginToken));
                lock.loggedIn = lock.enrolled && mayConfigure != null;
                lock.loggedInMayConfigure = lock.loggedIn && mayConfigure;
                err = !lock.enrolled ? ERR_NOT_ENROLLED : mayConfigure == null ? ERR_LOGIN_REJECTED : ERR_NONE;
            }
            return fail(err);
        }
    }

    /**
     * Locks or unlocks the linked lock, which must be the lock of the given serial, after a login with the
     * key's token. ERR_NOTHING_CHANGED when the bolt already is there.
     */
    public static int operateBolt(String serialNumber, byte[] loginToken, boolean lock) {
        synchronized (LOCK) {
            if (linked == null || !linked.serialNumber.equalsIgnoreCase(serialNumber)) {
                return fail(ERR_NOT_CONNECTED);
            }
            int err = authenticate(loginToken);
            if (err != ERR_NONE) {
                return err;
            }
            if (linked.dfuMode) {
                return fail(ERR_BUSY);
            }
            if (linked.batteryLevel <= 0) {
                return fail(ERR_BATTERY_TOO_LOW);
            }
            if (linked.locked == lock) {
                return fail(ERR_NOTHING_CHANGED);
            }
            linked.moveBolt(lock);
            return fail(ERR_NONE);
        }
    }

    private void moveBolt(boolean lock) {
        locked = lock;
        position = lock ? lockedPosition : unlockedPosition;
        updateCounter = (updateCounter + 1) & 0xFFFF;
    }

    // --- the DMI session (the Dmi_AfiClient* classes) ---

    /** Checks what a call needs (LINK, SESSION, LOGIN, CONFIGURE) and records the outcome as the last AFI error. */
    static int check(int level) {
        int err = ERR_NONE;
        if (level >= SESSION && !Dmi.isInitialized()) {
            err = ERR_NOT_INITIALIZED;
        } else if (linked == null) {
            err = ERR_NOT_CONNECTED;
        } else if (level >= SESSION && !linked.sessionOpen) {
            err = ERR_NO_SESSION;
        } else if (level >= LOGIN && !linked.loggedIn) {
            err = ERR_NOT_LOGGED_IN;
        } else if (level >= CONFIGURE && !linked.loggedInMayConfigure) {
            err = ERR_NOT_PERMITTED;
        }
        return fail(err);
    }

    static int fail(int err) {
        Dmi_AfiClient.lastAfiError = err;
        return err;
    }

    static int openSession(String serialNumber) {
        synchronized (LOCK) {
            if (!Dmi.isInitialized()) {
                return fail(ERR_NOT_INITIALIZED);
            }
            if (linked == null || !linked.serialNumber.equalsIgnoreCase(serialNumber)) {
                return fail(ERR_NOT_CONNECTED);
            }
            linked.sessionOpen = true;
            return fail(ERR_NONE);
        }
    }

    static int closeSession() {
        synchronized (LOCK) {
            int err = check(SESSION);
            if (err == ERR_NONE) {
                linked.sessionOpen = false;
                linked.loggedIn = false;
                linked.loggedInMayConfigure = false;
            }
            return err;
        }
    }

    /** Enrolment token "enroll:&lt;serial&gt;:&lt;nonce&gt;"; answers "result:&lt;serial&gt;:&lt;nonce&gt;", or null (last AFI error set). */
    static byte[] enroll(byte[] enrollmentToken) {
        synchronized (LOCK) {
            if (check(SESSION) != ERR_NONE) {
                return null;
            }
            String[] parts = tokenParts(enrollmentToken, "enroll");
            if (parts == null || !parts[1].equalsIgnoreCase(linked.serialNumber)) {
                fail(ERR_INVALID_TOKEN);
                return null;
            }
            linked.pendingEnrollmentNonce = parts[2];
            return ("result:" + parts[1] + ":" + parts[2]).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Confirmation token "confirm:&lt;serial&gt;:&lt;nonce of the pending enrolment&gt;" makes the lock enrolled. */
    static int enrollConfirm(byte[] confirmationToken) {
        synchronized (LOCK) {
            int err = check(SESSION);
            if (err != ERR_NONE) {
                return err;
            }
            String[] parts = tokenParts(confirmationToken, "confirm");
            if (parts == null || !parts[1].equalsIgnoreCase(linked.serialNumber)
                    || !parts[2].equals(linked.pendingEnrollmentNonce)) {
                return fail(ERR_INVALID_TOKEN);
            }
            linked.pendingEnrollmentNonce = null;
            linked.enrolled = true;
            return ERR_NONE;
        }
    }

    static int setCalibrationPoint(boolean lockedPoint) {
        synchronized (LOCK) {
            int err = check(CONFIGURE);
            if (err == ERR_NONE) {
                if (lockedPoint) {
                    linked.lockedPosition = linked.position;
                } else {
                    linked.unlockedPosition = linked.position;
                }
            }
            return err;
        }
    }

    static int setTimeZone(int offset, List<TimeZoneTransition> transitions) {
        synchronized (LOCK) {
            int err = check(CONFIGURE);
            if (err == ERR_NONE) {
                linked.timezoneOffset = offset;
                linked.timeZoneTransitions = new ArrayList<>(transitions);
            }
            return err;
        }
    }

    static int enableDfu() {
        synchronized (LOCK) {
            int err = check(CONFIGURE);
            if (err == ERR_NONE) {
                linked.dfuMode = true;
            }
            return err;
        }
    }

    private static String[] tokenParts(byte[] token, String kind) {
        if (token == null) {
            return null;
        }
        String text = new String(token, StandardCharsets.UTF_8);
        int last = text.lastIndexOf(':');
        if (!text.startsWith(kind + ":") || last <= kind.length() + 1 || last == text.length() - 1) {
            return null;
        }
        return new String[] {kind, text.substring(kind.length() + 1, last), text.substring(last + 1)};
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return "DmiLockStandIn(" + serialNumber + ", " + bleAddress + ")";
    }
}
