// Stand-in for the BLE eKey SDK's DMI scan data (com.prirevel.blescans.DMIBleScanData): a DMI lock's
// advertisement; its state part opens with the lock's advertisement key.
package com.prirevel.blescans;

import com.welviro.dmi.DmiLockStandIn;
import com.welviro.dmi.Dmi_BroadcastContent;

public class DMIBleScanData extends DLBleScanData {

    private final String deviceId;
    private final byte[] encryptedState;
    private byte[] decryptionKey;

    DMIBleScanData(String deviceId, byte[] encryptedState) {
        this.deviceId = deviceId;
        this.encryptedState = encryptedState;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public byte[] getDecryptionKey() {
        return decryptionKey;
    }

    public void setDecryptionKey(byte[] decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    /** The decrypted state, or null without the right decryption key. */
    public Dmi_BroadcastContent.Dmi_BroadcastContent_Generic getAsGenericV3BleScanData() {
        byte[] state = decryptState();
        if (state == null) {
            return null;
        }
        return new Dmi_BroadcastContent.Dmi_BroadcastContent_Generic(state[1] & 0xFF, (state[2] & 1) != 0,
                state[3] & 0xFF, (state[4] & 0xFF) | (state[5] & 0xFF) << 8);
    }

    /** Battery level in percent, or -1 without the right decryption key. */
    public int getBatteryLevel() {
        byte[] state = decryptState();
        return state == null ? -1 : state[3] & 0xFF;
    }

    private byte[] decryptState() {
        if (decryptionKey == null || decryptionKey.length == 0) {
            return null;
        }
        byte[] state = new byte[encryptedState.length];
        int check = DmiLockStandIn.ADV_STATE_CHECK;
        for (int i = 0; i < state.length; i++) {
            state[i] = (byte) (encryptedState[i] ^ decryptionKey[i % decryptionKey.length]);
            if (i < state.length - 1) {
                check ^= state[i] & 0xFF;
            }
        }
        if ((state[0] & 0xFF) != DmiLockStandIn.ADV_STATE_MAGIC || (state[state.length - 1] & 0xFF) != check) {
            return null;
        }
        return state;
    }
}
