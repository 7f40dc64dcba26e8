package com.example.tripforfun;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.tripforfun";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 12;

  public static final String VERSION_NAME = "0.0.12";

  public static final String REMOTE_TRIP_SHARE_BASE_URL = "";

  public static final Boolean TRIPFORFUN_ALLOW_MOBILE_OVERPASS = false;

  public static final String TRIPFORFUN_ANDROID_AUTO_TILE_URL_TEMPLATE = "";

  public static final String TRIPFORFUN_API_BASE_URL = "https://api.travelapp.example";

  public static final Boolean TRIPFORFUN_REQUIRE_SERVER = true;
}
