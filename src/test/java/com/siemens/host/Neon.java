package com.siemens.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.reader.NeonReader;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Brings a NEON reader near the phone: the reader talks BLE to the GATT server the app's Telmerex SDK
 * opened, through Robolectric's Bluetooth shadows. The phone's Bluetooth stack is BluetoothStack, a
 * shadow the class running the app lists in its {@code @Config(shadows = ...)}; without it the reader
 * coming near confirms the added service first, so the phone advertises it as it would have at once.
 */
public final class Neon {
    private static final int CHUNK = 22;
    private static BluetoothGattServer confirmed;

    private Neon() {
    }

    /**
     * The phone's Bluetooth stack confirms a service added to the GATT server on its own thread, as a
     * phone does; Robolectric's server never confirms one.
     */
    @Implements(BluetoothGattServer.class)
    public static class BluetoothStack extends ShadowBluetoothGattServer {
        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            new Thread(() -> getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service), "BluetoothStack").start();
            return added;
        }
    }

    /** A reader of these LC projects comes near the phone; gives the files it read over BLE. */
    public static List<TelmerexNeonFile> bringReaderNear(long... lcProjectIds) {
        return new NeonReader(0x4E454F4EL, 1, lcProjectIds).bringNear(new Link());
    }

    /** As bringReaderNear, but the reader stops reading the first file after its first part. */
    public static List<TelmerexNeonFile> bringReaderNearStoppingTheFirstRead(long... lcProjectIds) {
        Link link = new Link();
        link.stopFirstRead = true;
        return new NeonReader(0x4E454F4EL, 1, lcProjectIds).bringNear(link);
    }

    private static final class Link implements NeonReader.BleLink {
        private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        private final BluetoothDevice reader = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        private ShadowBluetoothGattServer server;
        private BluetoothGattService service;
        private int requestId;
        private boolean stopFirstRead;

        @Override
        public boolean connect(UUID serviceUuid) {
            Object ble = ReflectionHelpers.getField(TelmerexMobileSdkManagerFactory.getInstance(RuntimeEnvironment.getApplication()), "ble");
            Object manager = ReflectionHelpers.getField(ble, "manager");
            BluetoothGattServer gattServer = manager == null ? null
                    : ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "gattController"), "gattServer");
            if (gattServer == null || gattServer.getService(serviceUuid) == null) return false;
            server = shadowOf(gattServer);
            service = gattServer.getService(serviceUuid);
            if (!(server instanceof BluetoothStack) && confirmed != gattServer) {
                confirmed = gattServer;
                server.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            }
            AdvertiseData advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            if (server.isClosed() || advertised == null || !advertised.getServiceUuids().contains(new ParcelUuid(serviceUuid))) {
                return false;
            }
            server.notifyConnection(reader);
            return true;
        }

        @Override
        public void write(UUID characteristic, byte[] value) {
            if (!server.isClosed()) server.notifyOnCharacteristicWriteRequest(reader, requestId++, service.getCharacteristic(characteristic), false, true, 0, value);
        }

        @Override
        public byte[] read(UUID characteristic) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            int n;
            if (server.isClosed()) return value.toByteArray();
            do {
                server.clearResponses();
                server.getGattServerCallback().onCharacteristicReadRequest(reader, requestId++, value.size(), service.getCharacteristic(characteristic));
                byte[] chunk = server.getResponses().isEmpty() ? null : server.getResponses().get(0);
                n = chunk == null ? 0 : Math.min(CHUNK, chunk.length);
                value.write(chunk == null ? new byte[0] : chunk, 0, n);
            } while (n == CHUNK && !stopFirstRead);
            stopFirstRead = false;
            return value.toByteArray();
        }

        @Override
        public void disconnect() {
            if (!server.isClosed()) server.notifyDisconnection(reader);
        }
    }
}
