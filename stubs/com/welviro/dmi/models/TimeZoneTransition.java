// Stand-in for the DMI SDK's timezone transition (com.welviro.dmi.models.TimeZoneTransition): from the
// given Unix time on, the lock applies the given UTC offset in seconds.
package com.welviro.dmi.models;

public final class TimeZoneTransition {

    private final int unixTimestamp;
    private final int offset;

    public TimeZoneTransition(int unixTimestamp, int offset) {
        this.unixTimestamp = unixTimestamp;
        this.offset = offset;
    }

    public int getUnixTimestamp() {
        return unixTimestamp;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "TimeZoneTransition(" + unixTimestamp + ", " + offset + ")";
    }
}
