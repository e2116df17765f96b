package com.elnevan.fernandesmaps;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnevan.fernandesmaps";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2";
  public static final String NASA_FIRMS_MAP_KEY = "YOUR_NASA_FIRMS_MAP_KEY";
}
