// Stand-in for the DMI SDK's AFI client (com.welviro.dmi.Dmi_AfiClient): opens and closes the DMI
// session with the lock the BLE eKey service is connected to, and keeps the last AFI error.
package com.welviro.dmi;

public final class Dmi_AfiClient {

    static volatile int lastAfiError;

    private Dmi_AfiClient() {
    }

    /** Opens the session when the connected lock is the one with this serial number. */
    public static void connect(Dmi_SerialNumber serialNumber, Dmi_StatusCallback callback) {
        callback.onStatus(DmiLockStandIn.openSession(serialNumber.toString()));
    }

    /** Closes the session; the lock forgets the login. */
    public static void disconnect(Dmi_StatusCallback callback) {
        callback.onStatus(DmiLockStandIn.closeSession());
    }

    public static int lastAfiError() {
        return lastAfiError;
    }
}
