package com.gallanor.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tablet";
    public static final int VERSION_CODE = 512000;
    public static final String VERSION_NAME = "5.12.0";
    public static final String APP_URI_SCHEME = "tranehometablet";
    public static final String APPLICATION_ID = "com.valdanex.tablet";
}
