/*
 * Scans and advertises through the android.bluetooth.le API. A scan installs platform filters for
 * the given service UUIDs. It then re-checks each result by parsing its raw record, so only wanted
 * records reach the listener with device, RSSI and bytes. The last scan UUIDs, and the last
 * advertisement's UUIDs and power level, are kept so restartScan and startAdvertising can repeat
 * them. Each callback is a single field, which lets stopScan and stopAdvertising name the
 * operation they end.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.telmerex.mobile.sdk.core.BleAdapter;
import com.telmerex.mobile.sdk.core.BleScanListener;
import com.telmerex.mobile.sdk.core.ScanRecordParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans through BluetoothLeScanner and advertises through BluetoothLeAdvertiser (API 21 and
 * later). Scan results, scan failures and advertising results go to the listener.
 */
public class LollipopScanner implements BleScanControl {

    static {
        // Runs BleLibLoader.getInstance when the class is first initialised, before any
        // constructor.
        BleLibLoader.getInstance();
    }

    // ble adapter
    private final BleAdapter adapter;

    // scan record parser
    private final ScanRecordParser parser;

    // scan and advertise result listener
    private final BleScanListener callback;

    // service uuids of the last scan; restartScan reuses them
    private ArrayList<UUID> uuidFilter;

    // service uuids and power level of the last advertisement; startAdvertising reuses them
    private ArrayList<UUID> advertiseUuids;

    private BleLibPowerLevel advertiseLevel;

    /**
     * stopScan must pass this same instance, since the scanner identifies a running scan by its
     * callback.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same check one by one.
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only a failure to start is reported; a running scan has no success callback.
            callback.onScanStatus(errorCode);
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            callback.onAdvertiseStarted(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            // A failure goes to onAdvertiseResult with the AdvertiseCallback error code; a success
            // goes to onAdvertiseStarted.
            callback.onAdvertiseResult(errorCode);
        }
    };

    public LollipopScanner(BleAdapter adapter, BleScanListener callback) {
        this.adapter = adapter;
        this.parser = new ScanRecordParser();
        this.callback = callback;
    }

    /**
     * Only records whose parsed service UUID is in the filter reach the listener.
     */
    private void handleResult(ScanResult result) {
        // Results arriving before any scan has set a filter are dropped.
        if (uuidFilter == null) {
            return;
        }

        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }

        byte[] bytes = record.getBytes();
        parser.parse(bytes);
        if (!parser.isValid()) {
            return;
        }

        // Each result is also checked here, on top of the platform filters: if its parsed service
        // UUID is not among the scan UUIDs, it is ignored.
        if (!uuidFilter.contains(parser.getServiceUuid())) {
            return;
        }

        callback.onDeviceFound(result.getDevice(), result.getRssi(), bytes);
    }

    @Override
    public boolean startScan(ArrayList<UUID> uuids) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Without a scanner this returns false and leaves the previous filter in place.
        if (scanner == null) {
            return false;
        }

        // Kept by reference for restartScan, so later changes the caller makes to the list also
        // change the filter.
        uuidFilter = uuids;

        // One filter per UUID; a result matching any of them passes. With an empty list the
        // platform reports everything and handleResult drops it all, since nothing is contained.
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>(uuids.size());
        for (UUID uuid : uuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // True means only that the scan was requested; a start failure arrives later through
        // onScanFailed.
        scanner.startScan(filters, settings, scanCallback);
        return true;
    }

    @Override
    public boolean stopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }

        scanner.stopScan(scanCallback);
        return true;
    }

    @Override
    public boolean restartScan() {
        // Nothing to repeat until a startScan has got past its scanner check.
        if (uuidFilter == null) {
            return false;
        }

        // stopScan's result is ignored; if the adapter went off, startScan then returns false too.
        stopScan();
        return startScan(uuidFilter);
    }

    @Override
    public boolean startAdvertising() {
        // Needs an earlier advertiseWithData; since that throws without an advertiser, this can
        // throw too.
        if (advertiseUuids == null) {
            return false;
        }

        return advertiseWithData(advertiseUuids, advertiseLevel);
    }

    @Override
    public boolean stopAdvertising() {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }

        // Stopped by the same callback instance that started the advertisement.
        advertiser.stopAdvertising(advertiseCallback);
        return true;
    }

    /**
     * Advertises the given service UUIDs, connectable and without timeout. Throws
     * UnsupportedOperationException when the adapter cannot advertise.
     */
    @Override
    public boolean advertiseWithData(ArrayList<UUID> additionalUuids, BleLibPowerLevel powerLevel) {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            // Throws here, where the scan methods return false.
            throw new UnsupportedOperationException("Advertisement not supported by this adapter");
        }

        // Saved only after the advertiser check, so startAdvertising repeats the last request that
        // got this far.
        advertiseUuids = additionalUuids;
        advertiseLevel = powerLevel;

        // A timeout of 0 keeps advertising until stopAdvertising; connectable lets a central open
        // a connection.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(powerLevel.getCode())
                .setConnectable(true)
                .setTimeout(0)
                .build();

        // A legacy advertising payload holds 31 bytes. Two 128-bit UUIDs need 2 + 2×16 = 34 bytes,
        // so the start fails through onStartFailure.
        AdvertiseData.Builder data = new AdvertiseData.Builder().setIncludeDeviceName(false);
        for (UUID uuid : additionalUuids) {
            data.addServiceUuid(new ParcelUuid(uuid));
        }

        // True means only that advertising was requested; the outcome arrives through
        // advertiseCallback.
        advertiser.startAdvertising(settings, data.build(), advertiseCallback);
        return true;
    }
}
