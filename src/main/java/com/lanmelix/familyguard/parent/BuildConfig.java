package com.lanmelix.familyguard.parent;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanmelix.esparent";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.3.2";

    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.host.example/v1");
}
