/*
 * The two link states of a peer: connected or disconnected.
 */
package com.telmerex.mobile.sdk.ble;

public enum BleConnectionState {
    BleConnectionStateConnected,
    BleConnectionStateDisconnected
}
