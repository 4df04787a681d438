// Stand-in for a NEON reader device that reads the NEON files a phone running the Telmerex mobile SDK holds.
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.ble.BleRfInterface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A reader of the LC projects it is set up for. Brought near a phone, it connects over BLE to the
 * phone's NEON service and, for each of its projects, writes its request to the request
 * characteristic and reads the file characteristic (see BleRfInterface for the format).
 */
public class NeonReader {
    /** The reader's BLE radio, connected to the phone in reach. */
    public interface BleLink {
        /** @return false when no phone in reach advertises the service */
        boolean connect(UUID service);

        void write(UUID characteristic, byte[] value);

        /** @return the whole value the phone answered, empty for none */
        byte[] read(UUID characteristic);

        void disconnect();
    }

    private final long identifier;
    private final int readerType;
    private final long[] lcProjectIds;

    public NeonReader(long identifier, int readerType, long... lcProjectIds) {
        this.identifier = identifier;
        this.readerType = readerType;
        this.lcProjectIds = lcProjectIds.clone();
    }

    /** @return the files read this time; empty when no phone was in reach or it gave out no file */
    public List<TelmerexNeonFile> bringNear(BleLink link) {
        List<TelmerexNeonFile> read = new ArrayList<>();
        if (link.connect(BleRfInterface.SERVICE)) {
            for (long lcProjectId : lcProjectIds) {
                link.write(BleRfInterface.REQUEST, ByteBuffer.allocate(BleRfInterface.REQUEST_LENGTH)
                        .putLong(identifier).putInt(readerType).putLong(lcProjectId).array());
                byte[] content = link.read(BleRfInterface.FILE);
                if (content.length >= 8 && ByteBuffer.wrap(content).getLong() == lcProjectId) {
                    read.add(new TelmerexNeonFile(lcProjectId, new String(content, 8, content.length - 8, StandardCharsets.UTF_8),
                            TelmerexNeonFileState.DEPLOYED, true));
                }
            }
            link.disconnect();
        }
        return read;
    }
}
