package com.telmerex.mobile.sdk.core;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Holds the one remote device the GATT server works with; null while there is none.
 */
public class BleConnectionManager {

    private ConnectedDevice connectedDevice;

    public BleConnectionManager() {
        this.connectedDevice = null;
    }

    public synchronized ConnectedDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    public synchronized void setConnectedDevice(ConnectedDevice device) {
        this.connectedDevice = device;
    }

    public synchronized void attachDevice(BluetoothDevice device) {
        this.connectedDevice = new ConnectedDevice(device);
    }

    public synchronized void releaseDevice() {
        this.connectedDevice = null;
    }

    /**
     * The UUID of the held device, null without one.
     */
    public synchronized UUID getDeviceUuid() {
        return this.connectedDevice == null ? null : this.connectedDevice.getUuid();
    }
}
