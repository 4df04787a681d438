// Stand-in for the DMI SDK's device calls (com.welviro.dmi.Dmi_AfiClient_Device): identify (the lock
// blinks), device information and DFU mode of the connected lock.
package com.welviro.dmi;

public final class Dmi_AfiClient_Device {

    public interface DeviceInformationCallback {
        void onDeviceInformation(int status, int boardType, int hardwareMajorVersion, int hardwareMinorVersion,
                                 int bootloaderVersion, int firmwareMajorVersion, int firmwareMinorVersion,
                                 int firmwarePatchVersion, String firmwareIdentifier);
    }

    private Dmi_AfiClient_Device() {
    }

    /** The outcome is left in Dmi_AfiClient.lastAfiError(). */
    public static void enableDfuMode() {
        DmiLockStandIn.enableDfu();
    }

    public static void identify(Dmi_StatusCallback callback) {
        int status;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.SESSION);
            if (status == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn.linked.identifyCount++;
            }
        }
        callback.onStatus(status);
    }

    /** Answers zeros and no identifier when the call fails. */
    public static void getDeviceInformation(DeviceInformationCallback callback) {
        int status;
        int[] values = new int[7];
        String firmwareIdentifier = null;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.SESSION);
            if (status == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn lock = DmiLockStandIn.linked;
                values = new int[] {lock.boardType, lock.hardwareMajorVersion, lock.hardwareMinorVersion,
                        lock.bootloaderVersion, lock.firmwareMajorVersion, lock.firmwareMinorVersion,
                        lock.firmwarePatchVersion};
                firmwareIdentifier = lock.firmwareIdentifier;
            }
        }
        callback.onDeviceInformation(status, values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], firmwareIdentifier);
    }
}
