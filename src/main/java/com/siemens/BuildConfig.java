package com.siemens;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.siemens.accessmobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1017001;
    public static final String VERSION_NAME = "1.17.1";
}
