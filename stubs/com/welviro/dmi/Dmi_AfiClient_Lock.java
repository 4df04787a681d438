// Stand-in for the DMI SDK's lock mechanism calls (com.welviro.dmi.Dmi_AfiClient_Lock): calibration
// points and mechanism settings of the logged-in lock.
package com.welviro.dmi;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class Dmi_AfiClient_Lock {

    public enum AFI_LOCK_MECHANISM_SETTING {
        SPEED,
        AUTO_LATCH,
        BRAKE_AND_GO_BACK,
        TWIST_ASSIST,
        BLOCKED_TO_BLOCKED
    }

    public interface SettingsCallback {
        void onSettings(int status, Map<AFI_LOCK_MECHANISM_SETTING, Integer> values);
    }

    private Dmi_AfiClient_Lock() {
    }

    /** Records the knob's current position as the locked position. */
    public static void setCalibrationPoint_LockedPosition(Dmi_StatusCallback callback) {
        callback.onStatus(DmiLockStandIn.setCalibrationPoint(true));
    }

    /** Records the knob's current position as the unlocked position. */
    public static void setCalibrationPoint_UnlockedPosition(Dmi_StatusCallback callback) {
        callback.onStatus(DmiLockStandIn.setCalibrationPoint(false));
    }

    public static void setSettings(Map<AFI_LOCK_MECHANISM_SETTING, Integer> values, Dmi_StatusCallback callback) {
        int status;
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.CONFIGURE);
            if (status == DmiLockStandIn.ERR_NONE) {
                DmiLockStandIn.linked.settings.putAll(values);
            }
        }
        callback.onStatus(status);
    }

    /** Answers the requested settings; none when the call fails. */
    public static void getSettings(Set<AFI_LOCK_MECHANISM_SETTING> requested, SettingsCallback callback) {
        int status;
        Map<AFI_LOCK_MECHANISM_SETTING, Integer> values = new EnumMap<>(AFI_LOCK_MECHANISM_SETTING.class);
        synchronized (DmiLockStandIn.LOCK) {
            status = DmiLockStandIn.check(DmiLockStandIn.LOGIN);
            if (status == DmiLockStandIn.ERR_NONE) {
                for (AFI_LOCK_MECHANISM_SETTING setting : requested) {
                    values.put(setting, DmiLockStandIn.linked.settings.get(setting));
                }
            }
        }
        callback.onSettings(status, values);
    }
}
