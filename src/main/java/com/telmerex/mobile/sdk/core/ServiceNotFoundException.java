package com.telmerex.mobile.sdk.core;

/**
 * The service is not known to the GATT server.
 */
public class ServiceNotFoundException extends BleGattException {

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
