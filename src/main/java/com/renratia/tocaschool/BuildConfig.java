package com.renratia.tocaschool;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renratia.tocaschool";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 45057;
    public static final String VERSION_NAME = "1.7.1-play";
}
