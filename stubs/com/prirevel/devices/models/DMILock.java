// Stand-in for the BLE eKey SDK's DMI lock model (com.prirevel.devices.models.DMILock): locks and unlocks,
// over the BLE link the eKey service holds, the lock its key belongs to, logging in with the key first.
package com.prirevel.devices.models;

import com.prirevel.keys.DLV3Key;
import com.welviro.dmi.DmiLockStandIn;

public final class DMILock extends DLDevice {

    /** Outcome of a lock or unlock; the AFI error behind it is in Dmi_AfiClient.lastAfiError(). */
    public enum LockResult {
        /** Done, or the bolt already was there (last AFI error 7). */
        Success,
        NotConnected,
        LoginRejected,
        NotEnrolled,
        /** The lock is in DFU mode. */
        Busy,
        BatteryTooLow
    }

    public interface LockResultCallback {
        void onResult(LockResult result);
    }

    private final DLV3Key key;

    DMILock(DLV3Key key) {
        this.key = key;
    }

    public void lock(LockResultCallback callback) {
        callback.onResult(result(DmiLockStandIn.operateBolt(key.getSerialNumber(), key.getLoginTokenBytes(), true)));
    }

    public void unlock(LockResultCallback callback) {
        callback.onResult(result(DmiLockStandIn.operateBolt(key.getSerialNumber(), key.getLoginTokenBytes(), false)));
    }

    private static LockResult result(int afiError) {
        switch (afiError) {
            case DmiLockStandIn.ERR_NONE:
            case DmiLockStandIn.ERR_NOTHING_CHANGED:
                return LockResult.Success;
            case DmiLockStandIn.ERR_LOGIN_REJECTED:
                return LockResult.LoginRejected;
            case DmiLockStandIn.ERR_NOT_ENROLLED:
                return LockResult.NotEnrolled;
            case DmiLockStandIn.ERR_BUSY:
                return LockResult.Busy;
            case DmiLockStandIn.ERR_BATTERY_TOO_LOW:
                return LockResult.BatteryTooLow;
            default:
                return LockResult.NotConnected;
        }
    }
}
