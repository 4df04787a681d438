package com.telmerex.mobile.sdk.core;

/**
 * A service with the same UUID is already added.
 */
public class ServiceAlreadyExistsException extends BleGattException {

    public ServiceAlreadyExistsException(String message) {
        super(message);
    }
}
