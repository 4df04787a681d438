package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.ble.AttError;

/**
 * A GATT server error. One built from an AttError carries the ATT code to answer the peer with.
 */
public class GattException extends BleGattException {

    private AttError error;

    public GattException(String message) {
        super(message);
    }

    public GattException(Exception cause) {
        super(cause);
    }

    public GattException(AttError error) {
        super("ATT error " + error.getCode());
        this.error = error;
    }

    public AttError getError() {
        return this.error;
    }
}
