package com.telmerex.mobile.sdk.core;

/**
 * The GATT service could not be built.
 */
public class ServiceBuildException extends BleGattException {

    public ServiceBuildException(String message) {
        super(message);
    }
}
