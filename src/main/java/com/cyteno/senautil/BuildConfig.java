package com.cyteno.senautil;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyteno.senautil";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "v2.11";
  public static final int VERSION_CODE = 35;
}
