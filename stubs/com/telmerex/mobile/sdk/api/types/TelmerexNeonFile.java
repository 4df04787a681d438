// Stand-in for the Telmerex mobile SDK's NEON file (com.telmerex.mobile.sdk.api.types.TelmerexNeonFile).
package com.telmerex.mobile.sdk.api.types;

/**
 * A NEON file the backend deployed for the registration, as the SDK held it when it was handed
 * out; the SDK hands out a new one when the file changes.
 */
public class TelmerexNeonFile {
    private final long lcProjectId;
    private final String description;
    private final TelmerexNeonFileState state;
    private final boolean activated;

    public TelmerexNeonFile(long lcProjectId, String description, TelmerexNeonFileState state, boolean activated) {
        this.lcProjectId = lcProjectId;
        this.description = description;
        this.state = state;
        this.activated = activated;
    }

    public long getLcProjectId() {
        return lcProjectId;
    }

    public String getDescription() {
        return description;
    }

    public TelmerexNeonFileState getState() {
        return state;
    }

    public boolean isActivated() {
        return activated;
    }

    @Override
    public String toString() {
        return "TelmerexNeonFile{lcProjectId=" + lcProjectId + ", description=" + description
                + ", state=" + state + ", activated=" + activated + "}";
    }
}
