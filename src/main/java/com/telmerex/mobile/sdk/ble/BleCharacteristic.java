package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * A characteristic with a committed value and a write buffer. Writes, plain or prepared, land in
 * the buffer at their offset and become the value only on commitValue; reads are served from the
 * committed value, chunk by chunk from the requested offset.
 */
public class BleCharacteristic {

    static {
        BleLibLoader.getInstance();
    }

    private final BluetoothGattCharacteristic gattCharacteristic;

    private final int maxLength;

    // committed value, served to readers
    private byte[] value;

    // pending write, committed by commitValue
    private byte[] buffer;

    /**
     * @param uuid      the characteristic UUID
     * @param access    read and write access; gives the GATT properties and permissions
     * @param maxLength the largest value a writer may store
     */
    public BleCharacteristic(UUID uuid, BleAccess access, int maxLength) {
        int properties = 0;
        int permissions = 0;

        if (access == BleAccess.BleAccessReadOnly || access == BleAccess.BleAccessReadWrite) {
            properties |= BluetoothGattCharacteristic.PROPERTY_READ;
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if (access == BleAccess.BleAccessWriteOnly || access == BleAccess.BleAccessReadWrite) {
            properties |= BluetoothGattCharacteristic.PROPERTY_WRITE;
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }

        this.gattCharacteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        this.maxLength = maxLength;
        this.value = new byte[0];
        this.buffer = null;
    }

    public BluetoothGattCharacteristic getGattCharacteristic() {
        return this.gattCharacteristic;
    }

    public UUID getUuid() {
        return this.gattCharacteristic.getUuid();
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public synchronized int getValueLength() {
        return this.value.length;
    }

    /**
     * The committed value from offset to its end; empty when offset is at or beyond the end.
     */
    public synchronized byte[] getValue(int offset) {
        if (offset >= this.value.length) {
            return new byte[0];
        }

        return Arrays.copyOfRange(this.value, offset, this.value.length);
    }

    /**
     * Puts data into the write buffer at offset. The buffer grows to hold it; bytes already
     * buffered beyond the new data stay.
     */
    public synchronized void setValue(byte[] data, int offset) {
        int end = offset + data.length;

        if (this.buffer == null) {
            this.buffer = new byte[end];
        } else if (this.buffer.length < end) {
            this.buffer = Arrays.copyOf(this.buffer, end);
        }

        System.arraycopy(data, 0, this.buffer, offset, data.length);
    }

    /**
     * The buffer becomes the value. Without a buffered write the value stays.
     */
    public synchronized void commitValue() {
        if (this.buffer == null) {
            return;
        }

        this.value = this.buffer;
        this.buffer = null;
    }

    /**
     * Drops the write in progress; the committed value stays.
     */
    public void abortWrite() {
        resetBuffer();
    }

    public synchronized void resetBuffer() {
        this.buffer = null;
    }
}
