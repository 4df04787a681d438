/*
 * Scans for BLE devices through the adapter's legacy LE scan callback and reports only devices
 * whose parsed scan record carries a service UUID from the caller's filter. startScan stores the
 * filter and posts the adapter start to the main thread, stopScan posts the stop, and restartScan
 * reuses the stored filter. The scanning flag changes only inside those posted tasks, so it lags
 * the calls that queue them. The advertising methods always throw.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.core.BleAdapter;
import com.telmerex.mobile.sdk.core.BleScanListener;
import com.telmerex.mobile.sdk.core.ScanRecordParser;

import java.util.ArrayList;
import java.util.UUID;

public class BleScanner implements BleScanControl, BluetoothAdapter.LeScanCallback {

    /**
     * Initialize the library loader
     */
    static {
        BleLibLoader.getInstance();
    }

    // ble adapter
    private final BleAdapter adapter;

    // scan record parser
    private final ScanRecordParser parser;

    // scan result listener / callback
    private final BleScanListener callback;

    // track scanning state
    private volatile boolean scanning = false;

    // optional uuid filter
    private ArrayList<UUID> uuidFilter;

    // handler to perform start / stop commands on the main thread
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BleScanner(BleAdapter adapter, BleScanListener callback) {
        this.adapter = adapter;
        this.parser = new ScanRecordParser();
        this.callback = callback;
    }

    @Override
    public boolean stopScan() {
        if (handler == null) {
            return false;
        }

        // Also returns false while a posted start has not yet run, because scanning becomes true
        // only inside that task.
        if (!scanning) {
            return false;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(BleScanner.this);
                scanning = false;
            }
        });

        // True means the stop was queued, not that scanning has already ended.
        return true;
    }

    @Override
    public boolean startAdvertising() {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public boolean stopAdvertising() {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // check uuids
        if (uuidFilter == null) {
            // Until startScan sets a filter, or if it was given null, every scan result is
            // dropped.
            return;
        }
        // check parser
        if (parser == null) {
            return;
        }
        // check callback
        if (callback == null) {
            return;
        }

        parser.parse(scanRecord);
        if (!parser.isValid()) {
            return;
        }

        // Matching uses UUID equality on the single parsed service UUID, so an empty filter list
        // drops every device.
        if(!uuidFilter.contains(parser.getServiceUuid())) {
            return;
        }

        // trigger callback
        callback.onDeviceFound(device, rssi, scanRecord);
    }

    @Override
    public boolean startScan(ArrayList<UUID> uuids) {
        if (handler == null) {
            return false;
        }

        uuidFilter = uuids;

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.startLeScan(BleScanner.this);
                scanning = true;
            }
        });

        return true;
    }

    @Override
    public boolean restartScan() {
        if (uuidFilter == null) {
            return false;
        }

        // The result of stopScan is ignored; both tasks go to the same main looper in order, so a
        // queued stop runs before the new start.
        stopScan();
        return startScan(uuidFilter);
    }

    @Override
    public boolean advertiseWithData(ArrayList<UUID> additionalUuids, BleLibPowerLevel powerLevel) {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }
}
