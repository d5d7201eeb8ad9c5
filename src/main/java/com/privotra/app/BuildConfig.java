package com.privotra.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.privotra.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "2335405";
  public static final int VERSION_CODE = 102040;
  public static final String VERSION_NAME = "1.2.4";
}
