package com.QuanoTo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gigspot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gigspot";
  public static final int VERSION_CODE = 10130;
  public static final String VERSION_NAME = "1.1.30";
}
