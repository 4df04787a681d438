// Stand-in for the BLE eKey SDK's key permissions (com.prirevel.keys): the "permissions" object of a
// key's JSON.
package com.prirevel.keys;

public final class DLKeyPermissions {

    private final boolean lockConfigure;

    DLKeyPermissions(boolean lockConfigure) {
        this.lockConfigure = lockConfigure;
    }

    public boolean canLockConfigure() {
        return lockConfigure;
    }
}
