/*
 * Names the four access modes a BLE characteristic can have, and gives each one a readable label.
 */
package com.telmerex.mobile.sdk.ble;

public enum BleAccess {
    BleAccessNotSet(0), BleAccessReadOnly(1), BleAccessWriteOnly(2), BleAccessReadWrite(
            3);

	private int code;
	
	BleAccess(int code) {
		this.code = code;
	}

    public String toString() {
        String result;

        // The label is chosen by the stored numeric code rather than by the constant, so
        // BleAccessReadWrite, with code 3, yields the read/write label.
        switch (this.code) {
            case 0:
                result = "BLE Access Not Set";
                break;

            case 1:
                result = "BLE Access Read Only";
                break;

            case 2:
                result = "BLE Access Write Only";
                break;

            case 3:
                result = "BLE Access Read/Write";
                break;

            default:
                result = "Unknown State";
                break;
        }

        return result;
    }
}
