// Stand-in for a NEON reader device that reads the NEON files a phone running the Telmerex mobile SDK holds.
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader of the LC projects it is set up for. Brought near a phone, it connects over an RF
 * interface and reads the file of each of its projects; it keeps the files it read.
 * The phone is reached through the SDK's readerConnect and readerReadFile.
 */
public class NeonReader {
    private final long identifier;
    private final int readerType;
    private final long[] lcProjectIds;
    private final List<TelmerexNeonFile> readFiles = new ArrayList<>();

    public NeonReader(long identifier, int readerType, long... lcProjectIds) {
        this.identifier = identifier;
        this.readerType = readerType;
        this.lcProjectIds = lcProjectIds.clone();
    }

    /** @return the files read this time; empty when the phone did not connect or held no active file */
    public synchronized List<TelmerexNeonFile> bringNear(TelmerexMobileSdkManager phone, RfInterface rfInterface) {
        List<TelmerexNeonFile> read = new ArrayList<>();
        if (phone.readerConnect(identifier, readerType, rfInterface)) {
            for (long lcProjectId : lcProjectIds) {
                TelmerexNeonFile file = phone.readerReadFile(lcProjectId, rfInterface);
                if (file != null) {
                    read.add(file);
                }
            }
        }
        readFiles.addAll(read);
        return read;
    }

    public synchronized List<TelmerexNeonFile> getReadFiles() {
        return new ArrayList<>(readFiles);
    }
}
