package com.telmerex.mobile.sdk.ble;

/**
 * Master scans for a peer and connects to it; slave advertises and waits for a peer to connect.
 */
public enum BleLibMode {
    BleLibModeMaster,
    BleLibModeSlave
}
