package com.obdalia.animedownloader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obdalia.animedownloader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "11100";
  public static final int VERSION_CODE = 11100;
}
