package com.lanlavo.fastcontrol;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanlavo.fastcontrol";
    public static final String BUILD_TYPE          = "release";
    public static final boolean DEBUG              = false;
    public static final int VERSION_CODE           = 55;
    public static final String VERSION_NAME        = "1.30";
    public static final String VERSION_RELEASE_DATE = "03.11.2026";
}
