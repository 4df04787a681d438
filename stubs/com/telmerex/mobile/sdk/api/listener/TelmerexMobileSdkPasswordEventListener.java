// Stand-in for the Telmerex mobile SDK's password listener (com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

public interface TelmerexMobileSdkPasswordEventListener {
    void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface);
}
