// Stand-in for the DMI SDK's DFU upgrade state (com.welviro.dmi.Dmi_DfuUpgradeState).
package com.welviro.dmi;

public enum Dmi_DfuUpgradeState {
    enable
}
