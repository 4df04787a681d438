// Stand-in for the DMI SDK's calibration point (com.welviro.dmi.Dmi_CalibrationPoint).
package com.welviro.dmi;

public enum Dmi_CalibrationPoint {
    Unlocked,
    Locked
}
