/*
 * Bundles one Bluetooth scan hit: the device, its vendor, identifier, parsed advertisement data
 * and signal strength.
 */
package com.siemens.samframework.model.sdk

import android.bluetooth.BluetoothDevice
import com.siemens.samframework.model.mas.LockVendor

data class ScannedLock(var lockVendor: LockVendor, var peripheral: BluetoothDevice, var id: String, var parsedAdvertisement: Any?, var rssi: Int)
