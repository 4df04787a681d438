// Stand-in for the Salto JustinBle SDK's opening parameters (com.oblevex.justinmobile.sdk.common.LockOpeningParams).
package com.oblevex.justinmobile.sdk.common;

public class LockOpeningParams {
    /** A normal opening. */
    public static final int OPENING_MODE_NORMAL = 0;
    /** An opening that toggles the lock's office mode. */
    public static final int OPENING_MODE_TOGGLE_OFFICE = 1;

    private final int openingMode;

    private LockOpeningParams(int openingMode) {
        this.openingMode = openingMode;
    }

    public int getOpeningMode() {
        return openingMode;
    }

    public static class Builder {
        private int openingMode = OPENING_MODE_NORMAL;

        public Builder() {
        }

        public Builder setOpeningMode(int openingMode) {
            this.openingMode = openingMode;
            return this;
        }

        public LockOpeningParams build() {
            return new LockOpeningParams(openingMode);
        }
    }
}
