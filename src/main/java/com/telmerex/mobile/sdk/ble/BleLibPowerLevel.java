package com.telmerex.mobile.sdk.ble;

import android.bluetooth.le.AdvertiseSettings;

/**
 * Advertising power level. getCode returns the matching AdvertiseSettings TX power value.
 */
public enum BleLibPowerLevel {
    BleLibPowerLevelHigh(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

    private int code;

    BleLibPowerLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
