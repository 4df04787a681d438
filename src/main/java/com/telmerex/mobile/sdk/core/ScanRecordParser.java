/*
 * Walks the length-type-data AD structures of a scan record and keeps the first service UUID it
 * meets, widening 16- and 32-bit values onto the Bluetooth base UUID. Each parse call clears the
 * previous result before reading, so isValid and getServiceUuid always describe the latest call
 * only. A truncated structure anywhere in the record discards the whole result, even a UUID
 * already found.
 */
package com.telmerex.mobile.sdk.core;

import java.util.UUID;

/**
 * Reads the first service UUID (16, 32 or 128 bit, complete or incomplete list) from the AD
 * structures of a BLE scan record. The result of the last parse is kept.
 */
public class ScanRecordParser {

    private static final int AD_UUID16_INCOMPLETE = 0x02;
    private static final int AD_UUID16_COMPLETE = 0x03;
    private static final int AD_UUID32_INCOMPLETE = 0x04;
    private static final int AD_UUID32_COMPLETE = 0x05;
    private static final int AD_UUID128_INCOMPLETE = 0x06;
    private static final int AD_UUID128_COMPLETE = 0x07;

    // Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * True only when the last parse walked the record to its end or to zero padding and found a
     * UUID; it always equals serviceUuid != null.
     */
    private boolean valid;

    private UUID serviceUuid;

    public ScanRecordParser() {
        this.valid = false;
        this.serviceUuid = null;
    }

    /**
     * Valid when the record is well formed and names a service UUID.
     */
    public void parse(byte[] scanRecord) {
        // Reset first so that a null or malformed record leaves no result from an earlier call.
        valid = false;
        serviceUuid = null;

        if (scanRecord == null) {
            return;
        }

        UUID found = null;
        int index = 0;
        while (index < scanRecord.length) {
            // Each structure is one length byte followed by length bytes, the first of which is
            // the AD type; the mask reads the length as 0 to 255.
            int length = scanRecord[index] & 0xFF;
            if (length == 0) {
                // zero padding ends the significant part
                break;
            }
            // The structure's last byte sits at index + length, so it must be below the array
            // length; otherwise the record is malformed and parse ends invalid.
            if (index + length >= scanRecord.length) {
                return;
            }

            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataLength = length - 1;

            if (found == null) {
                // Structures too short for their UUID size are skipped rather than rejected, and
                // later structures are still checked for length.
                if ((type == AD_UUID16_INCOMPLETE || type == AD_UUID16_COMPLETE) && dataLength >= 2) {
                    found = fromShort(readLittleEndian(scanRecord, dataStart, 2));
                } else if ((type == AD_UUID32_INCOMPLETE || type == AD_UUID32_COMPLETE) && dataLength >= 4) {
                    found = fromShort(readLittleEndian(scanRecord, dataStart, 4));
                } else if ((type == AD_UUID128_INCOMPLETE || type == AD_UUID128_COMPLETE) && dataLength >= 16) {
                    // 128-bit UUIDs are sent least significant byte first, so the upper eight
                    // bytes form the most significant half.
                    found = new UUID(readLittleEndian(scanRecord, dataStart + 8, 8), readLittleEndian(scanRecord, dataStart, 8));
                }
            }

            // Steps past the length byte plus the length bytes it counts.
            index += length + 1;
        }

        serviceUuid = found;
        valid = (found != null);
    }

    public boolean isValid() {
        return this.valid;
    }

    public UUID getServiceUuid() {
        return this.serviceUuid;
    }

    /**
     * Builds a value from count bytes, least significant first; for bytes 0D 18 with count 2 it
     * gives 0x180D.
     */
    private static long readLittleEndian(byte[] data, int start, int count) {
        long result = 0;
        for (int i = count - 1; i >= 0; i--) {
            result = (result << 8) | (data[start + i] & 0xFFL);
        }
        return result;
    }

    /**
     * Places the value in the top 32 bits of the base UUID: 0x180D gives
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID fromShort(long value) {
        return new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB);
    }
}
