// Stand-in for the Telmerex mobile SDK's reader listener (com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2).
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;

public interface TelmerexReaderEventListenerV2 {
    void readerLcMessageEvent(byte[] data, LcMessageMode lcMessageMode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode lcMessageMode, RfInterface rfInterface);

    void readerConnectEvent(long identifier, TelmerexMobileSdkFileAddressingMode mode, int readerType, RfInterface rfInterface);

    void readerAddedLcMessageEvent(int messageCount, RfInterface rfInterface);

    void readerReadFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    void readerWriteFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    void readerReadSubFileEvent(TelmerexNeonSubFile subfile, TelmerexNeonFile mainfile, RfInterface rfInterface);

    void readerWriteSubFileEvent(TelmerexNeonSubFile subfile, TelmerexNeonFile mainfile, RfInterface rfInterface);
}
