package com.daldevan.pad;

/**
 * Build constants for the app.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.daldevan.pad";
    public static final int VERSION_CODE = 10103215;
    public static final String VERSION_NAME = "0.10.3215";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
