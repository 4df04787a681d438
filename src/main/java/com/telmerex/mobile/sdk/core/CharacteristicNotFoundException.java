package com.telmerex.mobile.sdk.core;

/**
 * The characteristic is not part of the service.
 */
public class CharacteristicNotFoundException extends BleGattException {

    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
