package com.dramero.app;

public final class BuildConfig {

    public static final String DEFAULT_SERVER_URL = "https://dramero.example/freshmart";

    public static final String VERSION_NAME = "2.7.0";

    public static final int VERSION_CODE = 10;

    public static final String APPLICATION_ID = "com.dramero.app";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;
}
