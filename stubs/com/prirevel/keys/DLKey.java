// Stand-in for the BLE eKey SDK's key base type (com.prirevel.keys.DLKey).
package com.prirevel.keys;

public abstract class DLKey {

    public enum DLKeyType {
        V3
    }
}
