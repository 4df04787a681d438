// Stand-in for the Telmerex mobile SDK's registration listener (com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

public interface TelmerexMobileSdkRegistrationEventListener {
    void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendUnregisterDoneEvent(TelmerexMobileSdkStatus sdkStatus);
}
