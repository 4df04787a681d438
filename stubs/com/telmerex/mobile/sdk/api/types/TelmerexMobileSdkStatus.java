// Stand-in for the Telmerex mobile SDK's operation status (com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus).
package com.telmerex.mobile.sdk.api.types;

/**
 * The outcome of a backend operation. A failure's reason carries an error code: NOT_REGISTERED
 * when the backend does not know the registration, BACKEND_UNREACHABLE when no answer came,
 * REGISTRATION_NOT_INITIATED when register came before a successful initiateRegistration, and
 * otherwise the backend's HTTP status.
 */
public class TelmerexMobileSdkStatus {
    public static final int NOT_REGISTERED = 49001;
    public static final int BACKEND_UNREACHABLE = -1;
    public static final int REGISTRATION_NOT_INITIATED = -2;

    public static class Reason {
        private final int errorCode;
        private final String message;

        Reason(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final boolean success;
    private final Reason reason;

    private TelmerexMobileSdkStatus(boolean success, Reason reason) {
        this.success = success;
        this.reason = reason;
    }

    public static TelmerexMobileSdkStatus success() {
        return new TelmerexMobileSdkStatus(true, new Reason(0, "OK"));
    }

    public static TelmerexMobileSdkStatus failure(int errorCode, String message) {
        return new TelmerexMobileSdkStatus(false, new Reason(errorCode, message));
    }

    public boolean isSuccess() {
        return success;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return success ? "TelmerexMobileSdkStatus{success}"
                : "TelmerexMobileSdkStatus{failure, errorCode=" + reason.errorCode + ", message=" + reason.message + "}";
    }
}
