// Stand-in for a Salto lock device (Salto Space or Salto Nebula) that the JustinBle SDK talks to over BLE.
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.model.Result;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lock keeps the keys it accepts, its office mode, how often it opened and an audit trail of every
 * key presented to it. The host brings it into range and out of range; JustinBle finds it only while
 * it is in range.
 *
 * It is created with its keys as the backend hands them to the app (the Key of a PersonalKeyV2).
 * A Space lock compares the presented key string with them as they are; a Nebula lock holds the
 * Base64-decoded key bytes and compares them with the presented lowercase hex string.
 */
public class SaltoLock {
    public enum Type {
        SPACE((byte) 0x02),
        NEBULA((byte) 0x01);

        final byte advertisedType;

        Type(byte advertisedType) {
            this.advertisedType = advertisedType;
        }
    }

    private static final List<SaltoLock> IN_RANGE = new CopyOnWriteArrayList<>();

    private final Type type;
    private final String address;
    private final List<String> acceptedKeys = new ArrayList<>();
    private final List<String> auditTrail = new ArrayList<>();
    private boolean officeMode;
    private int openedCount;

    /**
     * @param address the BLE address, e.g. "C4:00:00:00:00:01"; the app knows the lock under it
     * @param keys    the keys the lock accepts, as the backend hands them to the app
     */
    public SaltoLock(Type type, String address, String... keys) {
        this.type = type;
        this.address = address;
        for (String key : keys) {
            acceptedKeys.add(type == Type.NEBULA ? toHex(Base64.getMimeDecoder().decode(key)) : key);
        }
    }

    public static List<SaltoLock> locksInRange() {
        return new ArrayList<>(IN_RANGE);
    }

    public void bringIntoRange() {
        if (!IN_RANGE.contains(this)) {
            IN_RANGE.add(this);
        }
    }

    public void takeOutOfRange() {
        IN_RANGE.remove(this);
    }

    public boolean isInRange() {
        return IN_RANGE.contains(this);
    }

    public Type getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The advertisement: flags AD (02 01 06), then a manufacturer-specific AD whose bytes 5, 6, 7
     * are 0x99 0x01 and the lock type (0x02 Space, 0x01 Nebula), followed by the 6 address bytes.
     */
    public byte[] getScanRecord() {
        String[] parts = address.split(":");
        byte[] record = new byte[8 + parts.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (4 + parts.length);
        record[4] = (byte) 0xFF;
        record[5] = (byte) 0x99;
        record[6] = 0x01;
        record[7] = type.advertisedType;
        for (int i = 0; i < parts.length; i++) {
            record[8 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return record;
    }

    public synchronized boolean isOfficeMode() {
        return officeMode;
    }

    public synchronized int getOpenedCount() {
        return openedCount;
    }

    /** The encoded events, oldest first, as they were handed to the app. */
    public synchronized List<String> getAuditTrail() {
        return Collections.unmodifiableList(new ArrayList<>(auditTrail));
    }

    synchronized boolean accepts(String mobileKey) {
        return acceptedKeys.contains(mobileKey);
    }

    /**
     * A key presented over BLE: a rejected key leaves the lock as it is; an accepted key opens the
     * door, or with the office opening mode sets office mode (opening) or removes it (closing).
     */
    synchronized Result present(String mobileKey, int openingMode) {
        int opResult;
        if (!accepts(mobileKey)) {
            opResult = OpResult.AUTH_SUCCESS_ACCESS_REJECTED;
        } else if (openingMode == LockOpeningParams.OPENING_MODE_TOGGLE_OFFICE) {
            officeMode = !officeMode;
            if (officeMode) {
                openedCount++;
                opResult = OpResult.AUTH_SUCCESS_DOOR_IN_OFFICE;
            } else {
                opResult = OpResult.AUTH_SUCCESS_END_OFFICE;
            }
        } else {
            openedCount++;
            opResult = OpResult.AUTH_SUCCESS_ACCESS_GRANTED;
        }
        String event = Base64.getEncoder().encodeToString(
                (address + ";" + System.currentTimeMillis() + ";" + opResult).getBytes(StandardCharsets.UTF_8));
        auditTrail.add(event);
        return new Result(opResult, event);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }
}
