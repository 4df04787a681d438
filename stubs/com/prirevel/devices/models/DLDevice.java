// Stand-in for the BLE eKey SDK's device model (com.prirevel.devices.models.DLDevice): the device a key
// opens.
package com.prirevel.devices.models;

import com.prirevel.keys.DLKey;
import com.prirevel.keys.DLV3Key;

public abstract class DLDevice {

    /** A V3 key opens a DMI lock; null for any other key. */
    public static DLDevice getDevice(DLKey key) {
        return key instanceof DLV3Key ? new DMILock((DLV3Key) key) : null;
    }
}
