// Stand-in for the Telmerex mobile SDK's RF interfaces (com.telmerex.mobile.sdk.api.types.RfInterface).
package com.telmerex.mobile.sdk.api.types;

public enum RfInterface {
    BLE,
    NFC_HCE
}
