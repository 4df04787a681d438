// Stand-in for the Telmerex mobile SDK's BLE RF interface, run through the SDK's own BLE package (BleManager).
package com.telmerex.mobile.sdk.ble;

import android.content.Context;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.core.BleGattException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The phone's side of the BLE RF interface: a GATT service, advertised, with a request
 * characteristic and a file characteristic. A reader writes its request (identifier, 8 bytes;
 * reader type, 4; LC project id, 8), which connects it to the SDK, then reads the file
 * characteristic: the LC project id (8 bytes) and description (UTF-8) of the file it asked for,
 * or nothing when the SDK does not give that file out.
 */
public class BleRfInterface implements BleCallback {
    public static final UUID SERVICE = UUID.fromString("6e7e0001-3c5a-4b1e-9d2f-0a4e5b6c7d8e");
    public static final UUID REQUEST = UUID.fromString("6e7e0002-3c5a-4b1e-9d2f-0a4e5b6c7d8e");
    public static final UUID FILE = UUID.fromString("6e7e0003-3c5a-4b1e-9d2f-0a4e5b6c7d8e");
    public static final int REQUEST_LENGTH = 20;

    private final Context context;
    private final TelmerexMobileSdkManager sdk;
    private BleManager manager;
    private volatile BleCharacteristic file;
    private volatile long requestedLcProjectId;

    public BleRfInterface(Context context, TelmerexMobileSdkManager sdk) {
        this.context = context;
        this.sdk = sdk;
    }

    /** Opens the GATT server with the service; advertising starts once the stack has added it. */
    public synchronized void start() throws BleGattException {
        if (manager != null) {
            return;
        }
        BleManager started = new BleManager(context, this);
        file = new BleCharacteristic(FILE, BleAccess.BleAccessReadOnly, 512);
        started.setServiceUuid(SERVICE);
        started.setMode(BleLibMode.BleLibModeSlave);
        started.addService(SERVICE, new ArrayList<>(Arrays.asList(
                new BleCharacteristic(REQUEST, BleAccess.BleAccessWriteOnly, REQUEST_LENGTH), file)), null);
        manager = started;
        started.enableService(SERVICE);
    }

    /** Stops advertising and closes the GATT server. */
    public synchronized void stop() throws BleGattException {
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }

    @Override
    public void onCharacteristicWrite(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
        byte[] written = characteristic.getValue(0);
        if (!REQUEST.equals(characteristic.getUuid()) || written.length != REQUEST_LENGTH) {
            return;
        }
        ByteBuffer request = ByteBuffer.wrap(written);
        long identifier = request.getLong();
        int readerType = request.getInt();
        requestedLcProjectId = request.getLong();
        byte[] content = new byte[0];
        for (TelmerexNeonFile held : sdk.getAllFiles()) {
            if (held.getLcProjectId() == requestedLcProjectId) {
                byte[] description = held.getDescription().getBytes(StandardCharsets.UTF_8);
                content = ByteBuffer.allocate(8 + description.length).putLong(held.getLcProjectId()).put(description).array();
            }
        }
        file.resetBuffer();
        file.setValue(content, 0);
        file.commitValue();
        sdk.readerConnect(identifier, readerType, RfInterface.BLE);
    }

    /** A read of the file characteristic is given only the file the SDK gives out. */
    @Override
    public boolean onCharacteristicAccess(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
        return FILE.equals(characteristic.getUuid()) && sdk.readerReadFile(requestedLcProjectId, RfInterface.BLE) != null;
    }

    @Override
    public void onStateChanged(BleState state) {
    }

    @Override
    public void onModeChanged(BleLibMode mode) {
    }

    @Override
    public void onServiceAdded(BleServiceDefinition service) {
    }

    @Override
    public void onServiceRemoved(BleServiceDefinition service) {
    }

    @Override
    public void onCharacteristicRead(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
    }
}
