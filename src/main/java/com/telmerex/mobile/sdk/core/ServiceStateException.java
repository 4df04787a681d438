package com.telmerex.mobile.sdk.core;

/**
 * The service is not in a state that allows the operation.
 */
public class ServiceStateException extends BleGattException {

    public ServiceStateException(String message) {
        super(message);
    }
}
