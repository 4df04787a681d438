// Stand-in for the Telmerex mobile SDK's LC message mode (com.telmerex.mobile.sdk.api.types.LcMessageMode).
package com.telmerex.mobile.sdk.api.types;

public enum LcMessageMode {
}
