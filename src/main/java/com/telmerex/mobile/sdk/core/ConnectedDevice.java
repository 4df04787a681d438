package com.telmerex.mobile.sdk.core;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A remote device with the UUID the stack reports it under, derived from its Bluetooth address,
 * so the same device always has the same UUID.
 */
public class ConnectedDevice {

    private final BluetoothDevice device;

    private final UUID uuid;

    public ConnectedDevice(BluetoothDevice device) {
        this.device = device;
        this.uuid = device == null ? null : UUID.nameUUIDFromBytes(device.getAddress().getBytes(StandardCharsets.UTF_8));
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public boolean isValid() {
        return this.device != null;
    }
}
