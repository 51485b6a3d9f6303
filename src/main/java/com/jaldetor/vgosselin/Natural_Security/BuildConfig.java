package com.jaldetor.vgosselin.Natural_Security;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.naturalsecurity.naturalsecurity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "natural";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "1.10.3";
}
