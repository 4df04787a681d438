// Stand-in for the Telmerex mobile SDK's file addressing mode (com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode).
package com.telmerex.mobile.sdk.api.types;

/** How a reader addresses the file it reads: by the file's LC project id. */
public enum TelmerexMobileSdkFileAddressingMode {
    LC_PROJECT_ID
}
