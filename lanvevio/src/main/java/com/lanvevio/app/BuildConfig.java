package com.lanvevio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean DEV = false;
    public static final String APPLICATION_ID = "com.elvaria.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "honda";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "0.27";
}
