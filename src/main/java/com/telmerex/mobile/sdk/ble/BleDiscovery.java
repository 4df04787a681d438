/*
 * Runs device discovery for the current library mode: master mode scans for peripherals and slave
 * mode advertises the service UUIDs. The scanner is LollipopScanner on Android 5.0 and newer and
 * BleScanner otherwise. Scanner events come back through the BleScanListener methods, which move
 * the shared BleManager state with transitionTo or updateState. When a found device passes the
 * service and RSSI checks, scanning stops, the manager enters Connecting, the device is attached
 * to the registry and the GATT server controller connects to it. Mode and power level are local
 * copies, so BleManager must call setMode before startDiscovery for a mode change to take effect.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import com.telmerex.mobile.sdk.core.BleAdapter;
import com.telmerex.mobile.sdk.core.BleConnectionManager;
import com.telmerex.mobile.sdk.core.BleScanListener;
import com.telmerex.mobile.sdk.core.BleGattException;
import com.telmerex.mobile.sdk.core.ConnectedDevice;
import com.telmerex.mobile.sdk.core.GattException;

import java.util.ArrayList;
import java.util.UUID;

public final class BleDiscovery implements BleScanListener {
    static {
        // Touches the loader singleton so that it exists before any discovery object is built.
        BleLibLoader.getInstance();
    }

    private BleManager manager;

    private BleAdapter adapter;

    private BleConnectionManager deviceRegistry;

    private GattServerController controller;

    private BleLibMode mode;

    private BleLibPowerLevel powerLevel;

    /**
     * Minimum signal strength in dBm that a found device must reach. It starts at -70, so a device
     * reported at -75 is skipped and the scan is restarted.
     */
    private int rssiThreshold;

    private final BleScanControl impl;

    public BleDiscovery(BleManager manager, BleConnectionManager deviceRegistry, BleAdapter adapter, GattServerController controller, BleLibMode mode, BleLibPowerLevel powerLevel) {
        this.adapter = adapter;
        this.rssiThreshold = -70;
        this.controller = controller;
        this.manager = manager;
        this.deviceRegistry = deviceRegistry;
        this.mode = mode;
        this.powerLevel = powerLevel;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            impl = new LollipopScanner(this.adapter, this);
        } else {
            impl = new BleScanner(this.adapter, this);
        }
    }

    /**
     * Reports the scan outcome to the manager as Scanning on success and ErrorGeneral otherwise; a
     * failure of that transition surfaces as BleGattException.
     */
    private boolean startMasterScan(ArrayList<UUID> serviceUuids) throws BleGattException {
        final boolean isStarted;

        isStarted = impl.startScan(serviceUuids);

        if (isStarted) {
            this.manager.transitionTo(BleState.BleStateScanning);
        } else {
            this.manager.transitionTo(BleState.BleStateErrorGeneral);
        }

        return isStarted;
    }

    private void stopAdvertising() {
        impl.stopAdvertising();
    }

    private void stopScanning() {
        impl.stopScan();
    }

    public void setMode(BleLibMode mode) {
        this.mode = mode;
    }

    public BleLibPowerLevel getPowerLevel() {
        return this.powerLevel;
    }

    public int getRssiThreshold() {
        return this.rssiThreshold;
    }

    public void refresh() {
        applyMode();
    }

    public void pauseScanning() {
        if (this.mode == BleLibMode.BleLibModeMaster) {
            stopScanning();
        }
    }

    public void applyMode() {
        switch (this.mode) {
            case BleLibModeMaster:
                stopScanning();
                break;

            case BleLibModeSlave:
                stopAdvertising();
                break;

            default:
                break;
        }
    }

    public void setPowerLevel(BleLibPowerLevel powerLevel) {
        this.powerLevel = powerLevel;
    }

    public void setRssiThreshold(int threshold) {
        this.rssiThreshold = threshold;
    }

    /**
     * Converts an UnsupportedOperationException from the scanner into the library's checked
     * BleGattException, so callers handle a single exception type.
     */
    private boolean startAdvertising(ArrayList<UUID> serviceUuids) throws BleGattException {
        try {
            return impl.advertiseWithData(serviceUuids, this.powerLevel);
        } catch (UnsupportedOperationException e) {
            throw new BleGattException(e);
        }
    }

    /**
     * Returns false without acting when the mode is neither slave nor master. In master mode any
     * running scan is stopped first, so the new scan replaces it.
     */
    public boolean startDiscovery(ArrayList<UUID> serviceUuids) throws BleGattException {
        switch (this.mode) {
            case BleLibModeSlave:
                return startAdvertising(serviceUuids);

            case BleLibModeMaster:
                stopScanning();

                return startMasterScan(serviceUuids);

            default:
                break;
        }

        return false;
    }

    /**
     * Connects only when the registry holds a valid device and the GATT server is open. A
     * GattException from connect moves the manager to Disconnected, or to ErrorGeneral if that
     * transition fails, and the method then returns false.
     */
    private boolean connectDevice() {
        boolean result;

        ConnectedDevice device = deviceRegistry.getConnectedDevice();
        if (!device.isValid()) {
            return false;
        }

        if (!controller.isServerOpen()) {
            return false;
        }

        result = false;

        try {
            result = controller.connect(device);
        } catch (GattException e) {
            try {
                manager.transitionTo(BleState.BleStateDisconnected);
            } catch (BleGattException e1) {
                manager.updateState(BleState.BleStateErrorGeneral);
            }
        }

        return result;
    }

    /**
     * controller.reset runs in the finally block, so the controller is reset even when disconnect
     * throws; any failure is rethrown as GattException.
     */
    public void closeConnection() throws GattException {
        try {
            final ConnectedDevice device = deviceRegistry.getConnectedDevice();
            if (device != null && device.isValid()) {
                controller.disconnect();
            }
        } catch (Exception e) {
            throw new GattException(e);
        } finally {
            controller.reset();
        }
    }

    /**
     * A data-too-large or internal-error code, for example, ends in ErrorGeneral. If the
     * Advertising transition itself fails, the state also falls back to ErrorGeneral through
     * updateState.
     */
    @Override
    public void onAdvertiseResult(int statusCode) {
        // status codes 2, 3 and anything above 5 count as advertising
        if (statusCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED || statusCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
                || statusCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
            try {
                manager.transitionTo(BleState.BleStateAdvertising);
            } catch (BleGattException e) {
                manager.updateState(BleState.BleStateErrorGeneral);
            }
        } else {
            manager.updateState(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Only SCAN_FAILED_ALREADY_STARTED is treated as a running scan; every other status moves the
     * manager to ErrorGeneral.
     */
    @Override
    public void onScanStatus(int statusCode) {
        try {
            if (statusCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                manager.transitionTo(BleState.BleStateScanning);
            } else {
                manager.updateState(BleState.BleStateErrorGeneral);
            }
        } catch (BleGattException e) {
            manager.updateState(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Ignores results until the controller has an enabled service, and also while a connection
     * attempt is in progress. An exception from getState is swallowed, so the checks continue.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        if (!controller.hasEnabledService()) {
            return;
        }

        // already connecting
        try {
            if (manager.getState() == BleState.BleStateConnecting) {
                return;
            }
        } catch (BleGattException e) {}

        // A weak device, for example one at -80 against the default of -70, restarts the scan
        // instead of connecting.
        if (rssi < this.rssiThreshold) {
            impl.restartScan();
            return;
        }

        // Scanning stops before the Connecting transition. If that transition fails, the device is
        // not attached and no connection is attempted.
        impl.stopScan();
        try {
            manager.transitionTo(BleState.BleStateConnecting);
        } catch (BleGattException e) {
            return;
        }

        deviceRegistry.attachDevice(device);

        connectDevice();
    }

    /**
     * A successful start of advertising moves the manager to Advertising, falling back to
     * ErrorGeneral if that transition fails.
     */
    @Override
    public void onAdvertiseStarted(AdvertiseSettings settings) {
        try {
            manager.transitionTo(BleState.BleStateAdvertising);
        } catch (BleGattException e) {
            manager.updateState(BleState.BleStateErrorGeneral);
        }
    }
}
