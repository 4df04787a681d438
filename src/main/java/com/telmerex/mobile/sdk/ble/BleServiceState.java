package com.telmerex.mobile.sdk.ble;

/**
 * Life cycle of a BleServiceDefinition: Init when built, Added when listed by the controller,
 * Enabling once the stack reported it added, Enabled after commitEnablingServices, Disabled when
 * taken off the stack, Enabled_BLE_not_ready when it is to be enabled once the adapter and server
 * are ready.
 */
public enum BleServiceState {
    ServiceStateInit,
    ServiceStateAdded,
    ServiceStateEnabling,
    ServiceStateEnabled,
    ServiceStateDisabled,
    ServiceStateEnabled_BLE_not_ready
}
