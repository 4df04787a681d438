/*
 * Wraps a primary GATT service built from a UUID and a list of characteristics, and tracks the
 * service's lifecycle state, which starts at Init. The constructor copies the characteristics and
 * builds the platform service, creating a new BluetoothGattCharacteristic with the same UUID,
 * properties and permissions for each one. Equality and hashing use only the service UUID, so two
 * definitions with the same UUID are treated as the same service in collections.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.core.BleGattException;
import com.telmerex.mobile.sdk.core.ServiceBuildException;

import java.util.ArrayList;
import java.util.UUID;

final class BleServiceDefinition {

    static {
        BleLibLoader.getInstance();
    }

    private BluetoothGattService gattService;

    /**
     * The definition's own list, filled from the caller's list; the capacity of 10 is only an
     * initial size.
     */
    private ArrayList<BleCharacteristic> characteristics = new ArrayList<BleCharacteristic>(10);

    private BleServiceState state;

    public BleServiceDefinition(UUID serviceUuid, ArrayList<BleCharacteristic> inGattCharacteristics, UUID caCertificate) throws ServiceBuildException {
        this.characteristics.addAll(inGattCharacteristics);
        this.state = BleServiceState.ServiceStateInit;

        // buildService refuses only when the state is Enabled, and that refusal becomes
        // ServiceBuildException.
        if (!buildService(serviceUuid)) {
            throw new ServiceBuildException("Error while create the Bluetooth Service");
        }
    }

    private boolean buildService(UUID serviceUuid) {
        // An enabled service is not rebuilt, so rebuild returns false while the state is Enabled
        // and the current service object is kept.
        if (this.state == BleServiceState.ServiceStateEnabled) {
            return (false);
        }

        // New Service
        this.gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Add Characteristics
        for (BleCharacteristic characteristic : characteristics) {
            // Fresh characteristics are created instead of reusing the caller's objects, so values
            // and descriptors on the originals are not carried over.
            BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic( characteristic.getGattCharacteristic().getUuid(),
                                                                                          characteristic.getGattCharacteristic().getProperties(),
                                                                                          characteristic.getGattCharacteristic().getPermissions());

            this.gattService.addCharacteristic(gattCharacteristic);
        }

        return (true);
    }

    public BluetoothGattService getGattService() {
        return this.gattService;
    }

    public void setUuid(UUID serviceUuid) {
    }

    public boolean rebuild(UUID serviceUuid) throws BleGattException {
        return (buildService(serviceUuid));
    }

    public final UUID getServiceUuid() {
        return this.gattService.getUuid();
    }

    @Override
    public boolean equals(final Object externService) {
        if (this == externService) {
            return true;
        }

        if (!(externService instanceof BleServiceDefinition)) {
            return false;
        }

        final BleServiceDefinition service = (BleServiceDefinition) externService;

        return (service.getServiceUuid().equals(getServiceUuid()));
    }

    /**
     * Hashes the same UUID that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return getServiceUuid().hashCode();
    }

    @Override
    public String toString() {
        return "Bluetooth Service with UUID" + getServiceUuid();
    }

    public BleServiceState getState() {
        return this.state;
    }

    public final ArrayList<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public void setState(BleServiceState state) {
        this.state = state;
    }
}
