// Stand-in for the DMI SDK's authority calls (com.welviro.dmi.Dmi_AfiClient_Authority): login with a
// key's login token, enrolment and its confirmation, on the open DMI session.
package com.welviro.dmi;

public final class Dmi_AfiClient_Authority {

    public interface EnrollCallback {
        void onEnrolled(int status, byte[] enrollResultToken);
    }

    private Dmi_AfiClient_Authority() {
    }

    public static void login(byte[] loginToken, Dmi_StatusCallback callback) {
        int status;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.SESSION);
            if (status == DmiLockStandIn.ERR_NONE) {
                status = DmiLockStandIn.authenticate(loginToken);
            }
        }
        callback.onStatus(status);
    }

    public static void enroll(byte[] enrollmentToken, EnrollCallback callback) {
        byte[] enrollResultToken = DmiLockStandIn.enroll(enrollmentToken);
        callback.onEnrolled(enrollResultToken == null ? Dmi_AfiClient.lastAfiError() : 0, enrollResultToken);
    }

    public static void enrollConfirm(byte[] confirmationToken, Dmi_StatusCallback callback) {
        callback.onStatus(DmiLockStandIn.enrollConfirm(confirmationToken));
    }
}
