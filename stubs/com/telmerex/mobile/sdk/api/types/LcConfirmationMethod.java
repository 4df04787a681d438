// Stand-in for the Telmerex mobile SDK's registration confirmation method (com.telmerex.mobile.sdk.api.types.LcConfirmationMethod).
package com.telmerex.mobile.sdk.api.types;

public enum LcConfirmationMethod {
    NONE
}
