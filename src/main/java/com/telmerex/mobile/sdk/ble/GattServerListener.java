package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/**
 * Callbacks from GattServerController. For a long read, isReadAllowed is asked only on the first
 * chunk and onCharacteristicRead fires only after the last, both with the starting offset. After a
 * prepared write, onCharacteristicWritten receives offset 0. onServiceAdded means the service is
 * Enabling; onServiceEnabled follows commitEnablingServices. onConnectionStateChanged may repeat
 * the previous state.
 */
public interface GattServerListener {

    /**
     * A characteristic has been read by a device.
     *
     * @param service The service containing the characteristic.
     * @param characteristic  The characteristic that has been read.
     * @param deviceUuid      The device that has read the service
     * @param offset          The offset at which the read started
     */
    public void onCharacteristicRead(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    /**
     * A device tries to read a characteristic of a service.
     * This method is called before onCharacteristicRead() in order to give the
     * server the possibility to react before the characteristic is read.
     *
     * @param service the service containing the characteristic.
     * @param characteristic  the characteristic that is trying to be read.
     * @param deviceUuid      the UUID of the remote device that is trying to read
     * @param offset  the current offset of the read operation within
     *                        the characteristic.
     * @return true if the remote device is allowed to read the characteristic,
     *         false if the remote device is forbidden to read the
     *         characteristic
     */
    public boolean isReadAllowed(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    /**
     * A characteristic has been written by a device.
     * @param service          the service containing the characteristic.
     * @param characteristic           the characteristic that has been written.
     * @param deviceUuid               the device that has written the characteristic
     * @param offset                   the offset of the written value.
     */
    public void onCharacteristicWritten(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset);


    /**
     * A new service has been added on a device.
     *
     * @param service   the new added service.
     */
    public void onServiceAdded(BleServiceDefinition service);

    /**
     * A service has been removed from a device.
     *
     * @param service    the removed service.
     */
    public void onServiceRemoved(BleServiceDefinition service);

    /**
     * A service has been enabled and has become ready to be discovered.
     *
     * @param service   the enabled service.
     */
    public void onServiceEnabled(BleServiceDefinition service);

    /**
     * The connection state has changed.
     *
     *
     * @param state    the new connection state.
     */
    public void onConnectionStateChanged(BleConnectionState state);


}
