// Stand-in for the Telmerex mobile SDK's SDK event listener (com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;

public interface TelmerexMobileSdkEventListener {
    void sdkActivatedEvent(long identifier, TelmerexMobileSdkFileAddressingMode mode, RfInterface rfInterface);

    void sdkDeactivatedEvent(long identifier, TelmerexMobileSdkFileAddressingMode mode, RfInterface rfInterface);

    void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState state);
}
