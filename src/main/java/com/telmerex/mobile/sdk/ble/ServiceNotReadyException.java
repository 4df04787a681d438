package com.telmerex.mobile.sdk.ble;

import com.telmerex.mobile.sdk.core.BleGattException;

/**
 * A service cannot be enabled yet because the adapter or the GATT server is not ready.
 */
public class ServiceNotReadyException extends BleGattException {

    public ServiceNotReadyException(String message) {
        super(message);
    }
}
