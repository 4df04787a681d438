// Stand-in for the Telmerex mobile SDK's NEON file state (com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState).
package com.telmerex.mobile.sdk.api.types;

public enum TelmerexNeonFileState {
    DEPLOYED
}
