package com.telmerex.mobile.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Results of scanning and advertising.
 */
public interface BleScanListener {

    /**
     * A device advertising a wanted service was seen.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Advertising could not start; statusCode is the AdvertiseCallback error code.
     */
    public void onAdvertiseResult(int statusCode);

    /**
     * Scanning could not start; statusCode is the ScanCallback error code.
     */
    public void onScanStatus(int statusCode);

    /**
     * Advertising started with the given settings.
     */
    public void onAdvertiseStarted(AdvertiseSettings settings);
}
