// Stand-in for the Salto JustinBle SDK's exception (com.oblevex.justinmobile.sdk.exceptions.JustinException).
package com.oblevex.justinmobile.sdk.exceptions;

public class JustinException extends Exception {
    /** Another opening is still running. */
    public static final int ERROR_BUSY = 1;
    /** No lock was found in range before the scan timed out. */
    public static final int ERROR_NO_LOCK_FOUND = 2;

    private final int errorCode;

    public JustinException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
