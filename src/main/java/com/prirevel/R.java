package com.prirevel;

/** Resource class for accessing string resources. */
public final class R {
    /** Resource class for accessing string resources. */
    public static final class string {
        /** This class cannot be instantiated. */
        private string() {
        }

        /** The name of the application. */
        public static final int app_name = 0x7f0d001d;
    }

    /** This class cannot be instantiated. */
    private R() {
    }
}
