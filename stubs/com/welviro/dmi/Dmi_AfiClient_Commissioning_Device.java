// Stand-in for the DMI SDK's commissioning calls (com.welviro.dmi.Dmi_AfiClient_Commissioning_Device):
// mechanical settings, calibration, DFU, software version, product info and timezone of the logged-in
// lock. The set calls answer null on success, else a message naming the AFI error.
package com.welviro.dmi;

import com.welviro.dmi.models.TimeZoneTransition;

import java.util.List;

public final class Dmi_AfiClient_Commissioning_Device {

    public interface ErrorCallback {
        void onResult(String error);
    }

    /** All null when the call fails. */
    public interface MechanicalSettingsCallback {
        void onMechanicalSettings(Integer protocolVersion, Integer lockSpeedInStepsPerSecond, Integer maxCloseSpeed,
                                  Integer openDirection, Integer expertAutoCloseEnabled, Integer expectedLockCycles,
                                  Integer usedLockCycles, Integer timezoneOffset);
    }

    /** Null when the call fails. */
    public interface SoftwareVersionCallback {
        void onSoftwareVersion(String softwareVersion);
    }

    /** Both null when the call fails. */
    public interface ProductInfoCallback {
        void onProductInfo(Integer productId, Integer buildNumber);
    }

    private Dmi_AfiClient_Commissioning_Device() {
    }

    public static void getMechanicalSettings(MechanicalSettingsCallback callback) {
        Integer[] values = new Integer[8];
        synchronized (DmiLockStandIn.LOCK) {
            if (DmiLockStandIn.check(DmiLockStandIn.LOGIN) == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn lock = DmiLockStandIn.linked;
                values = new Integer[] {lock.protocolVersion, lock.lockSpeedInStepsPerSecond, lock.maxCloseSpeed,
                        lock.openDirection, lock.expertAutoCloseEnabled, lock.expectedLockCycles, lock.usedLockCycles,
                        lock.timezoneOffset};
            }
        }
        callback.onMechanicalSettings(values[0], values[1], values[2], values[3], values[4], values[5], values[6],
                values[7]);
    }

    /** A null value leaves that setting as it is. */
    public static void setMechanicalSettings(Integer lockSpeedInStepsPerSecond, Integer maxCloseSpeed,
                                             Integer openDirection, Integer expertAutoCloseEnabled,
                                             Integer expectedLockCycles, Integer timezoneOffset,
                                             ErrorCallback callback) {
        int status;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.CONFIGURE);
            if (status == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn lock = DmiLockStandIn.linked;
                lock.lockSpeedInStepsPerSecond = lockSpeedInStepsPerSecond != null ? lockSpeedInStepsPerSecond : lock.lockSpeedInStepsPerSecond;
                lock.maxCloseSpeed = maxCloseSpeed != null ? maxCloseSpeed : lock.maxCloseSpeed;
                lock.openDirection = openDirection != null ? openDirection : lock.openDirection;
                lock.expertAutoCloseEnabled = expertAutoCloseEnabled != null ? expertAutoCloseEnabled : lock.expertAutoCloseEnabled;
                lock.expectedLockCycles = expectedLockCycles != null ? expectedLockCycles : lock.expectedLockCycles;
                lock.timezoneOffset = timezoneOffset != null ? timezoneOffset : lock.timezoneOffset;
            }
        }
        callback.onResult(error(status));
    }

    public static void setCalibrationPoint(Dmi_CalibrationPoint point, ErrorCallback callback) {
        callback.onResult(error(DmiLockStandIn.setCalibrationPoint(point == Dmi_CalibrationPoint.Locked)));
    }

    public static void setDfuUpgradeState(Dmi_DfuUpgradeState state, ErrorCallback callback) {
        callback.onResult(error(DmiLockStandIn.enableDfu()));
    }

    public static void getSoftwareVersion(SoftwareVersionCallback callback) {
        String softwareVersion = null;
        synchronized (DmiLockStandIn.LOCK) {
            if (DmiLockStandIn.check(DmiLockStandIn.LOGIN) == DmiLockStandIn.ERR_NONE) {
                softwareVersion = DmiLockStandIn.linked.getFirmwareVersion();
            }
        }
        callback.onSoftwareVersion(softwareVersion);
    }

    public static void getProductInfo(ProductInfoCallback callback) {
        Integer productId = null;
        Integer buildNumber = null;
        synchronized (DmiLockStandIn.LOCK) {
            if (DmiLockStandIn.check(DmiLockStandIn.LOGIN) == DmiLockStandIn.ERR_NONE) {
                productId = DmiLockStandIn.linked.productId;
                buildNumber = DmiLockStandIn.linked.buildNumber;
            }
        }
        callback.onProductInfo(productId, buildNumber);
    }

    public static void setTimeZone(int defaultOffset, List<TimeZoneTransition> transitions, ErrorCallback callback) {
        callback.onResult(error(DmiLockStandIn.setTimeZone(defaultOffset, transitions)));
    }

    private static String error(int status) {
        return status == DmiLockStandIn.ERR_NONE ? null : "AFI error " + status;
    }
}
