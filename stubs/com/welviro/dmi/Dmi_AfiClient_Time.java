// Stand-in for the DMI SDK's time calls (com.welviro.dmi.Dmi_AfiClient_Time): the lock's UTC clock and
// its timezone information.
package com.welviro.dmi;

import com.welviro.dmi.models.TimeZoneTransition;

import java.util.List;

public final class Dmi_AfiClient_Time {

    private Dmi_AfiClient_Time() {
    }

    public static void setUtcTime(int utcSeconds, Dmi_StatusCallback callback) {
        int status;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.LOGIN);
            if (status == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn.linked.utcTime = utcSeconds;
                DmiLockStandIn.linked.utcTimeSetAtMillis = System.currentTimeMillis();
            }
        }
        callback.onStatus(status);
    }

    /** The outcome is left in Dmi_AfiClient.lastAfiError(). */
    public static void setTimeZoneInformation(int defaultOffset, List<TimeZoneTransition> transitions) {
        DmiLockStandIn.setTimeZone(defaultOffset, transitions);
    }
}
