package com.telmerex.mobile.sdk.core;

/**
 * Base of the checked BLE errors.
 */
public class BleGattException extends Exception {

    public BleGattException(String message) {
        super(message);
    }

    public BleGattException(Throwable cause) {
        super(cause);
    }
}
