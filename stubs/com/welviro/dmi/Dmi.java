// Stand-in for the DMI SDK's entry point (com.welviro.dmi.Dmi): it is initialised with the phone's
// local address before any AFI call.
package com.welviro.dmi;

public final class Dmi {

    private static Dmi_SerialNumber localAddress;

    private Dmi() {
    }

    public static void initialize(Dmi_SerialNumber localAddress) {
        synchronized (DmiLockStandIn.LOCK) {
            Dmi.localAddress = localAddress;
        }
    }

    static boolean isInitialized() {
        return localAddress != null;
    }
}
