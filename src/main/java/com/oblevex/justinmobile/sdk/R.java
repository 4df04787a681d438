package com.oblevex.justinmobile.sdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int
                ic_launcher_api = 0x7f070060;

        private drawable() {
        }
    }


    public static final class string {
        public static final int
                aiddescription = 0x7f0d001c,
                servicedesc = 0x7f0d0048;

        private string() {
        }
    }
}
