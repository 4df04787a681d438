/*
 * Defines the events the library reports to the app: state and mode changes, services becoming
 * enabled or removed, and reads and writes of characteristics by a remote device.
 */
package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

public interface BleCallback
{
	public void onStateChanged( BleState inStateNew);
	public void onModeChanged( BleLibMode inMode );
	public void onServiceAdded( final BleServiceDefinition inGattService );
	/**
	 * BleManager returns this answer from its read-permission check, so returning false denies the
	 * access.
	 */
	public boolean onCharacteristicAccess( BleServiceDefinition inService, BleCharacteristic inGattCharacteristic, UUID inDeviceUuid, int inOffset );
	public void onServiceRemoved( final BleServiceDefinition inGattService );
	public void onCharacteristicRead( BleServiceDefinition inService, BleCharacteristic inGattCharacteristic, UUID inDeviceUuid, int inOffset );
	public void onCharacteristicWrite( BleServiceDefinition inService, BleCharacteristic inGattCharacteristic, UUID inDeviceUuid, int inOffset );
}
