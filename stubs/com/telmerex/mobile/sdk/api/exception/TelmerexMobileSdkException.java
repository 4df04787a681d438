// Stand-in for the Telmerex mobile SDK's exception (com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException).
package com.telmerex.mobile.sdk.api.exception;

public class TelmerexMobileSdkException extends Exception {
    public TelmerexMobileSdkException(String message) {
        super(message);
    }
}
