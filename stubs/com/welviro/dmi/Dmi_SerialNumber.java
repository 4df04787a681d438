// Stand-in for the DMI SDK's serial number (com.welviro.dmi.Dmi_SerialNumber): a lock serial or a
// MAC-like address, as text.
package com.welviro.dmi;

public final class Dmi_SerialNumber {

    private final String value;

    public Dmi_SerialNumber(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dmi_SerialNumber && value.equalsIgnoreCase(((Dmi_SerialNumber) other).value);
    }

    @Override
    public int hashCode() {
        return value.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
