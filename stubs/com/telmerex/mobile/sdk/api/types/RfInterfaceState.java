// Stand-in for the Telmerex mobile SDK's RF interface state (com.telmerex.mobile.sdk.api.types.RfInterfaceState).
package com.telmerex.mobile.sdk.api.types;

public enum RfInterfaceState {
    ACTIVATED,
    DEACTIVATED
}
