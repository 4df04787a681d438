package com.siemens.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;
import com.oblevex.justinmobile.sdk.ble.SaltoLock;
import com.welviro.dmi.DmiLockStandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Locks near the phone: lock stand-ins brought into range advertise about once a second, and the phone's
 * Bluetooth LE stack hands each advertisement to the scans the app is running.
 */
public final class Locks {
    private static final Map<String, Integer> RSSI = new ConcurrentHashMap<>();
    private static long lastAdvertising;

    private Locks() {}

    /** An enrolled Danalock holding these key JSONs, brought into range with that signal strength. */
    public static DmiLockStandIn danalock(String serial, String address, int rssi, boolean locked, String... keyJsons) {
        return danalock(serial, address, rssi, locked, true, keyJsons);
    }

    /** A Danalock, enrolled or not, holding these key JSONs, brought into range with that signal strength. */
    public static DmiLockStandIn danalock(String serial, String address, int rssi, boolean locked, boolean enrolled, String... keyJsons) {
        DmiLockStandIn lock = DmiLockStandIn.create(serial, address, enrolled, locked, 80, keyJsons);
        lock.bringIntoRange();
        RSSI.put(address, rssi);
        advertise();
        return lock;
    }

    /** A Salto Space or Nebula lock accepting these keys, brought into range with that signal strength. */
    public static SaltoLock salto(boolean nebula, String address, int rssi, String... keys) {
        SaltoLock lock = new SaltoLock(nebula ? SaltoLock.Type.NEBULA : SaltoLock.Type.SPACE, address, keys);
        lock.bringIntoRange();
        RSSI.put(address, rssi);
        advertise();
        return lock;
    }

    /** Takes every lock out of range. */
    public static void clear() {
        for (DmiLockStandIn lock : DmiLockStandIn.locksInRange()) lock.takeOutOfRange();
        for (SaltoLock lock : SaltoLock.locksInRange()) lock.takeOutOfRange();
        RSSI.clear();
    }

    /**
     * Each lock in range advertises once; runs on the main thread, as the phone's scan results come, and the
     * main thread runs after each advertisement.
     */
    public static void advertise() {
        lastAdvertising = System.currentTimeMillis();
        for (DmiLockStandIn lock : DmiLockStandIn.locksInRange()) deliver(lock.getBleAddress(), lock.getAdvertisement());
        for (SaltoLock lock : SaltoLock.locksInRange()) deliver(lock.getAddress(), lock.getScanRecord());
    }

    static void advertiseIfDue() {
        if (System.currentTimeMillis() - lastAdvertising >= 1000) advertise();
    }

    private static void deliver(String address, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, scanRecord));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), record,
                RSSI.getOrDefault(address, -60), SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each lock stand-in near the phone with its state. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (DmiLockStandIn lock : DmiLockStandIn.locksInRange()) {
            out.add("danalock " + lock.getSerialNumber() + " at " + lock.getBleAddress() + ": bolt " + (lock.isLocked() ? "locked" : "unlocked")
                    + ", enrolled " + lock.isEnrolled() + ", timezone offset " + lock.getTimezoneOffset() + " s with "
                    + lock.getTimeZoneTransitions().size() + " transitions, calibration locked " + lock.getLockedPosition()
                    + " unlocked " + lock.getUnlockedPosition() + ", settings " + lock.getSettings() + ", DFU " + lock.isDfuMode()
                    + ", blinked " + lock.getIdentifyCount());
        }
        for (SaltoLock lock : SaltoLock.locksInRange()) {
            out.add("salto " + lock.getType() + " at " + lock.getAddress() + ": office mode " + lock.isOfficeMode()
                    + ", opened " + lock.getOpenedCount());
        }
        return out;
    }
}
