package com.telmerex.mobile.sdk.ble;

/**
 * Codes 10 to 13 equal the BluetoothAdapter STATE_OFF, STATE_TURNING_ON, STATE_ON and
 * STATE_TURNING_OFF values. 0 lies outside that range and marks an unknown state.
 */
public enum BleAdapterState {
    BleAdapterStateUnknown(0),
    BleAdapterStateOff(10),
    BleAdapterStateTurningOn(11),
    BleAdapterStateOn(12),
    BleAdapterStateTurningOff(13);

    private int code;

    BleAdapterState(int code) {
        this.code = code;
    }

    public String toString() {
        switch (this.code) {
            case 0:
                return "BLE Adapter State Unknown";

            case 10:
                return "BLE Adapter State Off";

            case 12:
                return "BLE Adapter State On";

            case 13:
                return "BLE Adapter Turning Off";

            case 11:
                return "BLE Adapter Turning On";

            default:
                return "Unknown Ble Adapter State";
        }
    }
}
