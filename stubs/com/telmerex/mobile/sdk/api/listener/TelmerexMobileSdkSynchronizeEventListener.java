// Stand-in for the Telmerex mobile SDK's synchronisation listener (com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

public interface TelmerexMobileSdkSynchronizeEventListener {
    void backendSynchronizeStartEvent();

    void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus sdkStatus);
}
