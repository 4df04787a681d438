package com.telmerex.mobile.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.ble.BleAdapterState;

/**
 * The local Bluetooth adapter as the BLE stack uses it: its state, its capabilities, and LE
 * scanning and advertising.
 */
public class BleAdapter {

    private final BluetoothAdapter adapter;

    public BleAdapter(BluetoothManager manager) {
        this.adapter = manager.getAdapter();
    }

    /**
     * The adapter state; Unknown without an adapter or for a state outside STATE_OFF..STATE_TURNING_OFF.
     */
    public BleAdapterState getAdapterState() {
        if (adapter == null) {
            return BleAdapterState.BleAdapterStateUnknown;
        }

        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                return BleAdapterState.BleAdapterStateOff;

            case BluetoothAdapter.STATE_TURNING_ON:
                return BleAdapterState.BleAdapterStateTurningOn;

            case BluetoothAdapter.STATE_ON:
                return BleAdapterState.BleAdapterStateOn;

            case BluetoothAdapter.STATE_TURNING_OFF:
                return BleAdapterState.BleAdapterStateTurningOff;

            default:
                return BleAdapterState.BleAdapterStateUnknown;
        }
    }

    /** The adapter state under the name GattServerController reads it by. */
    public BleAdapterState getState() {
        return getAdapterState();
    }

    /**
     * True when the device has Bluetooth LE, which the pre-Lollipop LE scan API needs.
     */
    public boolean checkLegacySupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isAdvertisingSupported() {
        return adapter != null && adapter.isMultipleAdvertisementSupported();
    }

    @SuppressWarnings("deprecation")
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return adapter != null && adapter.startLeScan(callback);
    }

    @SuppressWarnings("deprecation")
    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (adapter != null) {
            adapter.stopLeScan(callback);
        }
    }

    /**
     * Null while the adapter is off.
     */
    public BluetoothLeScanner getBluetoothLeScanner() {
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Null while the adapter is off or cannot advertise.
     */
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }
}
