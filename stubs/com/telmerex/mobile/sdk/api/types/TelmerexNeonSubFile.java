// Stand-in for the Telmerex mobile SDK's NEON sub-file (com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile).
package com.telmerex.mobile.sdk.api.types;

public class TelmerexNeonSubFile {
}
