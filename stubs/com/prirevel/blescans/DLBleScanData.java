// Stand-in for the BLE eKey SDK's scan data (com.prirevel.blescans.DLBleScanData): reads a lock's
// advertisement out of a scan record.
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;

import com.welviro.dmi.DmiLockStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class DLBleScanData {

    /**
     * The lock advertisement in this scan record (a manufacturer-specific AD with the lock company id and
     * frame format V3: id length, device id, encrypted state), or null when the record holds none.
     */
    public static DLBleScanData parseData(byte[] scanRecord, BluetoothDevice device) {
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                return null;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            int end = i + 1 + length;
            if (type == 0xFF && end - start >= 4
                    && ((scanRecord[start] & 0xFF) | (scanRecord[start + 1] & 0xFF) << 8) == DmiLockStandIn.ADV_COMPANY_ID
                    && (scanRecord[start + 2] & 0xFF) == DmiLockStandIn.ADV_FRAME_FORMAT_V3) {
                int idLength = scanRecord[start + 3] & 0xFF;
                int idStart = start + 4;
                if (idStart + idLength + DmiLockStandIn.ADV_STATE_LENGTH != end) {
                    return null;
                }
                String deviceId = new String(scanRecord, idStart, idLength, StandardCharsets.US_ASCII);
                byte[] encryptedState = Arrays.copyOfRange(scanRecord, idStart + idLength, end);
                return new DMIBleScanData(deviceId, encryptedState);
            }
            i = end;
        }
        return null;
    }
}
