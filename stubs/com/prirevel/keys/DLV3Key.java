// Stand-in for the BLE eKey SDK's V3 key (com.prirevel.keys.DLV3Key), built from the key JSON the backend
// hands out:
// {"serial_number":"...","advertisement_key":"<hex>","login_token":"<hex>","permissions":{"lock_configure":true}}
package com.prirevel.keys;

import org.json.JSONException;
import org.json.JSONObject;

public final class DLV3Key extends DLKey {

    private final String json;
    private final String serialNumber;
    private final byte[] advertisementDecryptionKey;
    private final byte[] loginToken;
    private final DLKeyPermissions permissions;

    private DLV3Key(String json, String serialNumber, byte[] advertisementDecryptionKey, byte[] loginToken,
                    DLKeyPermissions permissions) {
        this.json = json;
        this.serialNumber = serialNumber;
        this.advertisementDecryptionKey = advertisementDecryptionKey;
        this.loginToken = loginToken;
        this.permissions = permissions;
    }

    /** The key of the lock with this serial number; null when the JSON cannot be read. */
    public static DLKey getInstance(String json, String serialNumber, Object unused, DLKeyType type) {
        try {
            JSONObject object = new JSONObject(json);
            JSONObject permissions = object.optJSONObject("permissions");
            String advertisementKey = object.optString("advertisement_key", "");
            return new DLV3Key(json, serialNumber,
                    advertisementKey.isEmpty() ? null : hexToBytes(advertisementKey),
                    hexToBytes(object.optString("login_token", "")),
                    new DLKeyPermissions(permissions != null && permissions.optBoolean("lock_configure", false)));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getJsonObjectAsString() {
        return json;
    }

    /** Null when the key carries none. */
    public byte[] getAdvertisementDecryptionKey() {
        return advertisementDecryptionKey == null ? null : advertisementDecryptionKey.clone();
    }

    public byte[] getLoginTokenBytes() {
        return loginToken.clone();
    }

    public DLKeyPermissions getPermissions() {
        return permissions;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DLV3Key && json.equals(((DLV3Key) other).json)
                && serialNumber.equals(((DLV3Key) other).serialNumber);
    }

    @Override
    public int hashCode() {
        return 31 * json.hashCode() + serialNumber.hashCode();
    }

    @Override
    public String toString() {
        return "DLV3Key(" + serialNumber + ")";
    }
}
