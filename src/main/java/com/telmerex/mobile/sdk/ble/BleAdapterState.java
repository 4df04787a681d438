/*
 * Mirrors the Android Bluetooth adapter states as an enum and turns each into a readable label. It
 * adds an Unknown member with code 0, which BleManager uses before any adapter state has been
 * read.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;

public enum BleAdapterState {
    BleAdapterStateUnknown(0),
    BleAdapterStateOff(BluetoothAdapter.STATE_OFF),
    BleAdapterStateTurningOn(BluetoothAdapter.STATE_TURNING_ON),
    BleAdapterStateOn(BluetoothAdapter.STATE_ON),
    BleAdapterStateTurningOff(BluetoothAdapter.STATE_TURNING_OFF);

    private int code;

    BleAdapterState(int code) {
        this.code = code;
    }

    public String toString() {
        // The case labels reuse the same BluetoothAdapter constants the members were built from,
        // so each member's code selects its own label; Unknown is matched by its code 0.
        switch (this.code) {
            case 0:
                return "BLE Adapter State Unknown";

            case BluetoothAdapter.STATE_OFF:
                return "BLE Adapter State Off";

            case BluetoothAdapter.STATE_ON:
                return "BLE Adapter State On";

            case BluetoothAdapter.STATE_TURNING_OFF:
                return "BLE Adapter Turning Off";

            case BluetoothAdapter.STATE_TURNING_ON:
                return "BLE Adapter Turning On";

            default:
                return "Unknown Ble Adapter State";
        }
    }
}
