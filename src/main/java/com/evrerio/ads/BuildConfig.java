package com.evrerio.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.evrerio.ads";
    @Deprecated
    public static final String APPLICATION_ID = "com.evrerio.ads";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "productionNormal";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "v5.4.4";

    public static final String FLAVOR_environment = "production";
    public static final String FLAVOR_sdk = "normal";
    public static final long DAY_IN_MILLIS = 86400000L;
    public static final long HALF_HOUR_IN_MILLIS = 1800000L;
    public static final int INTERVAL_VISIBILITY_CHECK = 76;
    public static final String LAST_BUILD_DATE = "20221212";
    public static final int MINIMUM_EXPOSURE_CHECK_COUNTS = 13;
    public static final int MINIMUM_EXPOSURE_PERCENT = 50;
    public static final String NAME_PARTNER = "Adnet";
    public static final String PRE_FIX = "pelvarix-sdk-a-";
    public static final int TIMEOUT_WEBVIEW = 3000;
    public static final String URL_MRAID_SERVICE = "https://m.adsdk.example/sdk/a-mraid3.js";
    public static final String URL_OM_SERVICE = "https://m.adsdk.example/om/omsdk-latest.js";
    public static final String REQUEST_URL_PATH = "tw-api.adsdk.example";
    public static final String URL_NATIVE_VIDEO_HTML = "https://m.adsdk.example/tpl/nativead-video-tpl-v2.html";
    public static final String BUILD_FLAVOR_TYPE = "normal";
}
