package com.telmerex.mobile.sdk.ble;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scanning and advertising as BleDiscovery drives them. BleScanner serves API levels below 21,
 * LollipopScanner 21 and later.
 */
public interface BleScanControl {

    public boolean startScan(ArrayList<UUID> uuids);

    public boolean stopScan();

    public boolean restartScan();

    public boolean startAdvertising();

    public boolean stopAdvertising();

    public boolean advertiseWithData(ArrayList<UUID> additionalUuids, BleLibPowerLevel powerLevel);
}
