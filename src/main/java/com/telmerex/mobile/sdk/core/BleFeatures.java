package com.telmerex.mobile.sdk.core;

import android.os.Build;

/**
 * What the platform offers for BLE.
 */
public final class BleFeatures {

    private BleFeatures() {
    }

    /**
     * True from API 21, where the platform has the android.bluetooth.le scanner and advertiser.
     */
    public static boolean isPlatformSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
