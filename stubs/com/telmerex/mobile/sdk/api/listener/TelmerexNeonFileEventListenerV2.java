// Stand-in for the Telmerex mobile SDK's NEON file listener (com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;

public interface TelmerexNeonFileEventListenerV2 {
    void backendFileChangedEvent(TelmerexNeonFile file);

    void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus sdkStatus);
}
