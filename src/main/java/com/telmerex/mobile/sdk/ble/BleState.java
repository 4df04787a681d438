package com.telmerex.mobile.sdk.ble;

/**
 * States of the BleManager state machine. BleStateUnknown is also used as "no change" for the
 * next state.
 */
public enum BleState {
    BleStateUnknown,
    BleStateWaitForRadio,
    BleStateBleAdapterReady,
    BleStateInitDone,
    BleStateIdle,
    BleStateScanning,
    BleStateAdvertising,
    BleStateConnecting,
    BleStateConnected,
    BleStateDisconnected,
    BleStateDisabled,
    BleStateReset,
    BleStateTurningOff,
    BleStateTurningOffForced,
    BleStateErrorGeneral,
    BleStateErrorNotActivated,
    BleStateErrorNotSupported
}
